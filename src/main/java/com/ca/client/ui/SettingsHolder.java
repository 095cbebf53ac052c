package com.ca.client.ui;

/**
 * The contract for tabs.
 */
public interface SettingsHolder {
    /**
     * Returns the settings of the tab it represents.
     * @return the settings of the tab it represents
     */
    Object getSettings();

    /**
     * Applies new settings.
     * @param newSettings the new settings
     * @return true if the settings were applied without errors
     */
    boolean apply(final Object newSettings);
}
