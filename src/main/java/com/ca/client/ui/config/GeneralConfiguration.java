/*
 * Immutable holder for the launcher's general settings: a maximum heap size in megabytes, a client
 * language tag and a flag for language auto-detection. The constants give a heap range and a
 * default that the launcher code can refer to.
 */
package com.ca.client.ui.config;

public class GeneralConfiguration {
    public static final int MIN_HEAP_SIZE_MB = 256;
    public static final int MAX_HEAP_SIZE_MB = 1460;
    public static final int DEFAULT_HEAP_SIZE_MB = 1024;

    /**
     * Megabytes; LauncherPreferences passes 0 when the heap was not read, and
     * saveGeneralConfiguration writes it to the settings file only when it is above 0.
     */
    private final int maxHeapSize;
    private final String clientLanguage;
    private final boolean autoDetectLanguage;

    public GeneralConfiguration(int maxHeapSize, String clientLanguage, boolean autoDetectLanguage) {
        this.maxHeapSize = maxHeapSize;
        this.clientLanguage = clientLanguage;
        this.autoDetectLanguage = autoDetectLanguage;
    }

    public int getMaxHeapSize() {
        return maxHeapSize;
    }

    public String getClientLanguage() {
        return clientLanguage;
    }

    public boolean isAutoDetectLanguage() {
        return autoDetectLanguage;
    }

    @Override
    public String toString() {
        return "GeneralConfiguration{" +
                "maxHeapSize=" + maxHeapSize +
                ", clientLanguage='" + clientLanguage + '\'' +
                ", autoDetectLanguage=" + autoDetectLanguage +
                '}';
    }
}
