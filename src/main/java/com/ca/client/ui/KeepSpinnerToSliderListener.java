/*
 * Copies the keep-count spinner's value onto the slider; both share the range 0 to 30.
 */
package com.ca.client.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class KeepSpinnerToSliderListener implements ChangeListener {
    final CacheSettingsPanel settingsPanel;

    KeepSpinnerToSliderListener(CacheSettingsPanel settingsPanel) {
        this.settingsPanel = settingsPanel;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // Runs unconditionally. Setting an equal value causes no further change event on the
        // slider's default model.
        this.settingsPanel.keepCountSlider.setValue((Integer) this.settingsPanel.keepCountSpinner.getModel().getValue());
    }
}
