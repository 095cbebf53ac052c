/*
 * Detects the host operating system and CPU width by substring tests on the "os.name" and
 * "os.arch" system properties, read and lowercased once when the class loads. The checks are
 * independent and can overlap: a Linux host passes both isUnix and isLinux.
 */
package com.ca.client.ui;

/**
 * Operating system detection.
 */
public class Platform {
    /**
     * Lowercased once, so the contains checks below are case-insensitive: "Windows 10" becomes
     * "windows 10", which contains "win".
     */
    public static final String OS_NAME = System.getProperty("os.name").toLowerCase();
    public static final String OS_ARCH = System.getProperty("os.arch").toLowerCase();

    public static boolean isWindows() {
        return (OS_NAME.contains("win"));
    }

    public static boolean isMac() {
        return (OS_NAME.contains("mac"));
    }

    public static boolean isUnix() {
        return (OS_NAME.contains("nix") || OS_NAME.contains("nux") || OS_NAME.contains("aix"));
    }

    public static boolean isLinux() {
        return (OS_NAME.contains("linux"));
    }

    public static boolean isSolaris() {
        return (OS_NAME.contains("sunos"));
    }
    
    public static boolean is32Bit() {
        // "x86_64" is 64-bit, not 32-bit.
        return (OS_ARCH.contains("86") && !is64Bit());
    }

    /**
     * Any arch with "64" counts, e.g. "amd64", "x86_64" and "aarch64". "arm" is neither 32- nor
     * 64-bit here.
     */
    public static boolean is64Bit() {
        return (OS_ARCH.contains("64"));
    }
}
