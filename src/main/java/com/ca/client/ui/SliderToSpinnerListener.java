/*
 * Copies the size slider's value into the size spinner.
 */
package com.ca.client.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class SliderToSpinnerListener implements ChangeListener {
    final CacheSettingsPanel settingsPanel;

    SliderToSpinnerListener(CacheSettingsPanel settingsPanel) {
        this.settingsPanel = settingsPanel;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // Only copies when the spinner is enabled and the values differ, which prevents an echo
        // loop with SpinnerToSliderListener.
        if (settingsPanel.maxSizeSpinner.isEnabled() && this.settingsPanel.maxSizeSlider.getValue() != (Integer) this.settingsPanel.maxSizeSpinner.getModel().getValue()) {
            this.settingsPanel.maxSizeSpinner.getModel().setValue(this.settingsPanel.maxSizeSlider.getValue());
        }
    }
}
