/*
 * Bridges the configuration dialog's proxy page to the launcher's client settings. It reads the
 * current ProxyInfo and saves a new one, and its Object overloads cast to ProxyInfo.
 */
package com.ca.client.ui;

// adapter to the proxy settings of the configuration dialog
class ProxyConfigAdapter implements com.ca.client.ui.SettingsHolder {
		final SettingsListener owner;

		ProxyConfigAdapter(SettingsListener settingsListener) {
			this.owner = settingsListener;
		}
		
		public boolean apply(ProxyInfo si) {
			// The save result is returned as is, with no message shown on failure.
			return owner.dialog.clientSettings.saveProxySettings(si);
		}

		public ProxyInfo currentSettings() {
			return owner.dialog.clientSettings.getProxySettings();
		}

		@Override
		public Object getSettings() {
			return currentSettings();
		}

		@Override
		public boolean apply(Object s) {
			return apply((ProxyInfo) s);
		}
}
