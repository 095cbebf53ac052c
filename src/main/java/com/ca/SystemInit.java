package com.ca;

import java.io.File;

/**
 * Sets the system properties the launcher reads, where the command line has not set them.
 */
public class SystemInit {

    /**
     * The keystore of trusted certificates, relative to the installation root.
     */
    static final String KEYSTORE_FILE = "keystore";

    public static void init() {
        setDefault("jvm.bin.path", System.getProperty("java.home") + File.separator + "bin");
        setDefault("keystoreLocation", KEYSTORE_FILE);
    }

    private static void setDefault(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }
}
