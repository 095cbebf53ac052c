/*
 * Copies the keep-count slider's value into the keep-count spinner.
 */
package com.ca.client.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class KeepSliderToSpinnerListener implements ChangeListener {
    final CacheSettingsPanel settingsPanel;

    KeepSliderToSpinnerListener(CacheSettingsPanel settingsPanel) {
        this.settingsPanel = settingsPanel;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // The inequality check stops an echo loop with KeepSpinnerToSliderListener. Slider changes
        // made while the spinner is disabled are not copied.
        if (settingsPanel.keepCountSpinner.isEnabled() && this.settingsPanel.keepCountSlider.getValue() != (Integer) this.settingsPanel.keepCountSpinner.getModel().getValue()) {
            this.settingsPanel.keepCountSpinner.getModel().setValue(this.settingsPanel.keepCountSlider.getValue());
        }
    }
}
