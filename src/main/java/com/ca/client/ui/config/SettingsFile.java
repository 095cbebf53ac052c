package com.ca.client.ui.config;

import com.ca.client.updater.FileSystemInstallationConnector;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to load and save settings.properties
 */
public class SettingsFile {
    private static final Logger logger = LoggerFactory.getLogger(SettingsFile.class);

    private static final String SETTINGS_FILE_NAME = "settings.properties";

    /**
     * load the settings.properties file
     *
     * @return the Properties if file is loaded
     */
    public static Properties loadSettings() {
        // Returns null when the file is missing or unreadable, so callers must check before use.
        return loadSettingsOrCreate(false);
    }

    /**
     * load or create the settings.properties file
     *
     * @param create if true, create the settings file - if it not exists yet
     * @return the Properties if file is loaded
     */
    public static Properties loadSettingsOrCreate(boolean create) {
        Properties props = null;

        // The file sits in the installation root directory given by
        // FileSystemInstallationConnector.
        File file = new File(FileSystemInstallationConnector.getRootDirectory(),
                SETTINGS_FILE_NAME);

        try {
            // With create set, an empty file is made first, so a first read yields an empty
            // Properties instead of null.
            if (create && !file.exists())
                file.createNewFile();
            try (Reader reader = new FileReader(file)) {
                // Null is returned only when opening the file fails. If load itself fails, the
                // partly filled props is returned.
                props = new Properties();
                props.load(reader);
            }
        } catch (IOException e) {
            logger.error("Failed to parse " + SETTINGS_FILE_NAME + ": " + e);
            // file not found or not readable
        }

        return props;
    }

    /**
     * store the given Properties
     * @param props Properties to store
     */
    public static void storeSettings(Properties props) {
        File file = new File(FileSystemInstallationConnector.getRootDirectory(),
                SETTINGS_FILE_NAME);

        // FileWriter truncates the file, so every property must be in props. Failures are logged,
        // not thrown, and callers cannot detect them.
        try (Writer writer = new FileWriter(file)) {
            props.store(writer, null);
        } catch (IOException e) {
            logger.error("Failed to store settings to " + SETTINGS_FILE_NAME, e);
        }
    }
}
