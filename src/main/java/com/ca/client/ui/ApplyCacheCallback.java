/*
 * Adapts cache settings to the generic SettingsHolder contract, whose Object overloads cast and
 * delegate to typed methods. Applying first pushes the configuration to the live cache manager,
 * reached through the owning SettingsListener's updater. It then persists the configuration in the
 * launcher dialog's client settings.
 */
package com.ca.client.ui;

import java.rmi.RemoteException;

import javax.swing.JOptionPane;

import com.ca.client.updater.CacheConfiguration;
import com.ca.client.updater.UpdateException;
import com.ca.client.updater.UpdaterException;

// provides apply callback for the cache configuration panel
class ApplyCacheCallback implements com.ca.client.ui.SettingsHolder {
		final SettingsListener owner;

		ApplyCacheCallback(SettingsListener sl) {
			this.owner = sl;
		}

		public boolean apply(CacheConfiguration s) {
			try {
				try {
					owner.updater.getCacheManager().applyCacheConfiguration(s);
				} catch (RemoteException e) {
					LauncherXsuiteDialog.LOG.error("Error Connecting Instance Manager - ", e);
					MessageBox.showMessage(this.owner.dialog,
							Messages.getInstance().getMessage("REMOTE_INSTANCE_MANAGER_DOWN"),
							Messages.getInstance().getMessage("INFO"),
							JOptionPane.WARNING_MESSAGE);
				}
				// Returns the save result. An UpdaterException or UpdateException from either step
				// skips this return and ends in false after an error box.
				return owner.dialog.clientSettings.saveCacheConfiguration(s);
			} catch (UpdaterException e) {
				// UpdaterException and UpdateException map to two different localized messages,
				// both shown as errors.
				MessageBox.showMessage(
						this.owner.dialog,
						Messages.getInstance().getMessage(
								"CACHE_BLOCKED_BY_DEF_OPS"),
						Messages.getInstance().getMessage("ERROR"),
						JOptionPane.ERROR_MESSAGE);
			} catch (UpdateException e) {
				MessageBox.showMessage(
						this.owner.dialog,
						Messages.getInstance().getMessage("CACHE_BLOCKED"),
						Messages.getInstance().getMessage("ERROR"),
						JOptionPane.ERROR_MESSAGE);
			}
			return false;
		}

		public CacheConfiguration currentSettings() {
			return owner.dialog.clientSettings.getCacheConfiguration();
		}

		@Override
		public Object getSettings() {
			return currentSettings();
		}

		@Override
		public boolean apply(Object s) {
			// Any other type fails with ClassCastException. A null value passes the cast and
			// reaches the typed method.
			return apply((CacheConfiguration) s);
		}

	}
