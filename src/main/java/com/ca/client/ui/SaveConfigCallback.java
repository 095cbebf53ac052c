/*
 * Bridges the general configuration page to the launcher's client settings. It reads the current
 * GeneralConfiguration and saves a new one, and its Object overloads cast to that type.
 */
package com.ca.client.ui;

import com.ca.client.ui.config.GeneralConfiguration;

import javax.swing.JOptionPane;

// provides save callback for configuration panel
class SaveConfigCallback implements com.ca.client.ui.SettingsHolder {
	final SettingsListener owner;

	SaveConfigCallback(SettingsListener settingsListener) {
		this.owner = settingsListener;
	}

	public boolean apply(GeneralConfiguration s) {
		// A failed save shows a localized error over the launcher dialog and returns false.
		// Success returns true silently.
		if (!owner.dialog.clientSettings.saveGeneralConfiguration(s)) {
			MessageBox
					.showMessage(
							owner.dialog,
							Messages.getInstance().getMessage(
									"GENERAL_SAVE_ERROR"),
							Messages.getInstance().getMessage("ERROR"),
							JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	public GeneralConfiguration currentSettings() {
		return owner.dialog.clientSettings.getGeneralConfiguration();
	}

	@Override
	public Object getSettings() {
		return currentSettings();
	}

	@Override
	public boolean apply(Object s) {
		return apply((GeneralConfiguration) s);
	}
}
