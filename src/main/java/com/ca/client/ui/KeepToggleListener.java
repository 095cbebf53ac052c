/*
 * Re-enables or disables the keep-count slider and spinner when the keep-instances box changes.
 */
package com.ca.client.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class KeepToggleListener implements ChangeListener {
    final CacheSettingsPanel settingsPanel;

    KeepToggleListener(CacheSettingsPanel settingsPanel) {
        this.settingsPanel = settingsPanel;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // Looks only at the keep-instances box, not at the caching box.
        this.settingsPanel.updateKeepControlsEnabled();
    }
}
