/*
 * Opens the configuration dialog with three settings holders for proxy, general and cache
 * settings. Each holder keeps this listener to reach the launcher dialog and the updater.
 */
package com.ca.client.ui;

import com.ca.client.updater.ClientUpdater;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;

import javax.swing.JOptionPane;

/**
 * Listener for settings button.
 *
 */
class SettingsListener implements ActionListener {

	/* The updater instance */
	final ClientUpdater updater;
	
    /* The parent dialog */
    final LauncherXsuiteDialog dialog;

    /**
     * SettingsListener constructor.
     * 
     * @param dialog PAM client launcher dialog.
     * @param updater The updater instance.
     */
    SettingsListener(LauncherXsuiteDialog dialog, ClientUpdater updater) {
		this.dialog = dialog;
		this.updater = updater;
	}

	@Override
    public void actionPerformed(ActionEvent e) {

		try {
			// getCacheManager is a remote call. A RemoteException from this block means no dialog
			// is shown, and a warning appears instead.
			ConfigurationDialog cd = new ConfigurationDialog(this.dialog,
				updater.getCacheManager(),
				new ProxyConfigAdapter(this),
				new SaveConfigCallback(this),		
				new ApplyCacheCallback(this) );
			cd.setIconImage(BaseDialog.loadIcon(UiResources.ICON_PATH).getImage());
			cd.setResizable(false);
			cd.showDialog();
		} catch (RemoteException re) {
			MessageBox.showMessage(
					this.dialog,
					Messages.getInstance().getMessage(
							"REMOTE_INSTANCE_MANAGER_DOWN"),
					Messages.getInstance().getMessage("INFO"),
					JOptionPane.WARNING_MESSAGE);
		}

	}
		
}
