package com.ca;

import com.ca.client.ui.Messages;
import com.ca.client.updater.Instance;
import com.ca.client.updater.InstanceImpl;
import com.ca.client.updater.InstanceManager;
import com.ca.client.updater.InstanceManagerImpl;
import com.ca.client.updater.connectors.PortException;

import java.awt.Toolkit;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.swing.UIManager;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {
	private static final Logger LOG = LoggerFactory.getLogger(Main.class.getName());
	private static final String METAL_LAF = "MetalLookAndFeel";

	/**
	 * The main method that starts application.
	 */
	public static void main(String[] args) {
		File logUserProperties = new File("log.user.properties");
		// Configure to use system proxies
		LOG.info("Configuring Java to use system proxies");
		System.setProperty("java.net.useSystemProxies", "true");

		if (logUserProperties.exists()) {
			System.setProperty("jxbrowser.logging.level", "ALL");

			if (logUserProperties.length() > 0) {
				System.setProperty("log4j.configuration", "log.user.properties");
				PropertyConfigurator.configure(logUserProperties.getAbsolutePath());
			}
		}
		SystemInit.init();

		try {
			LOG.info("Application started with parameters " + Arrays.toString(args));

			try {
				String laf = UIManager.getSystemLookAndFeelClassName();
				if (laf.contains(METAL_LAF)) {
					laf = "com.sun.java.swing.plaf.gtk.GTKLookAndFeel";
				}
				UIManager.setLookAndFeel(laf);
			} catch (Exception e) {
				LOG.error("Look and Feel configuration failed", e);
			}
			try {
				Toolkit xToolkit = Toolkit.getDefaultToolkit();
				Field awtAppClassName = xToolkit.getClass().getDeclaredField("awtAppClassName"); //$NON-NLS-1$
				try {
					awtAppClassName.setAccessible(true);
					awtAppClassName.set(xToolkit, Messages.getInstance().getMessage("APP_TITLE") + '\u0000'); //$NON-NLS-1$
				} catch (Exception e) {
					LOG.warn("Can't update awtAppClassName, " + e.getMessage());
				}
			} catch (NoSuchFieldException | SecurityException e) {
				LOG.warn("Can't update awtAppClassName, " + e.getMessage());
			}

			LOG.info("Free memory: " + Runtime.getRuntime().freeMemory() + " bytes");
			LOG.info("Available memory: " + Runtime.getRuntime().totalMemory() + " bytes");
			LOG.info("Maximum memory: " + Runtime.getRuntime().maxMemory() + " bytes");

			InstanceManager instanceManager = new InstanceManagerImpl();

			Instance instance;
			try {
				int port = instanceManager.start();
				instance = new InstanceImpl(port, true);
			} catch (PortException e) {
				LOG.info("Starting second instance. Reason: " + e);
				instance = new InstanceImpl(e.getPort(), false);
			}
			instance.start(args);
		} catch (Exception e) {
			LOG.error("Starting application failed.", e);
			System.exit(1);
		}
	}
}
