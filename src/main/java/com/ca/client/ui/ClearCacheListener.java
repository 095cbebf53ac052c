/*
 * Asks the user to confirm, then clears the whole cache through the remote cache manager and
 * refreshes the size and count labels.
 */
package com.ca.client.ui;

import com.ca.client.updater.UpdateException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;

import javax.swing.JOptionPane;

class ClearCacheListener implements ActionListener {
    final CacheSettingsPanel settingsPanel;

    ClearCacheListener(CacheSettingsPanel settingsPanel) {
        this.settingsPanel = settingsPanel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Cancel or closing the prompt leaves the cache untouched and skips the refresh.
        if (MessageBox.showConfirm(this.settingsPanel.getParentWindow(),
                Messages.getInstance().getMessage(
                        "CONFIRM_CLEAR_CACHE_QUESTION"),
                Messages.getInstance().getMessage("CLEAR_CACHE"),
                JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
            try {
                settingsPanel.cacheManager.cleanupAll();
            } catch (UpdateException ex) {
                MessageBox.showMessage(this.settingsPanel.getParentWindow(),
                        Messages.getInstance().getMessage("CACHE_BLOCKED"),
                        Messages.getInstance().getMessage("INFO"),
                        JOptionPane.INFORMATION_MESSAGE);
            } catch (RemoteException ex) {
                CacheSettingsPanel.logger.error(
                        "Error occurred during calling remote InstanceManager",
                        ex);
                MessageBox.showMessage(this.settingsPanel.getParentWindow(),
                        Messages.getInstance().getMessage(
                                "REMOTE_INSTANCE_MANAGER_DOWN"),
                        Messages.getInstance().getMessage("INFO"),
                        JOptionPane.WARNING_MESSAGE);
            }

            // Still inside the confirmed branch, so it runs after success and after either
            // failure.
            this.settingsPanel.refreshCacheInfo();
        }
    }
}
