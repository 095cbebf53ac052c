/*
 * Opens the cache manager dialog for the panel's cache manager.
 */
package com.ca.client.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ManageCacheListener implements ActionListener {
    final CacheSettingsPanel settingsPanel;

    ManageCacheListener(CacheSettingsPanel settingsPanel) {
        this.settingsPanel = settingsPanel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        CacheManagerDialog dialog = new CacheManagerDialog(this.settingsPanel.getParentWindow(), settingsPanel.cacheManager);

        dialog.showDialog();

        // Runs after showDialog returns, so the labels reflect any entries removed in the dialog.
        settingsPanel.refreshCacheInfo();
    }
}
