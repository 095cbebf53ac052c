/*
 * Recomputes, on each selection change in the cache manager's table, how much cache the selected
 * structures would free and how much of their cache other structures still use, and writes both
 * sizes into the dialog's labels. The clear-selected button is enabled only while something is
 * selected. Each structure's file set is fetched from the dialog's cache manager. A remote failure
 * is logged and reported, and that structure is then counted as an empty set.
 */
package com.ca.client.ui;

import java.rmi.RemoteException;

import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import com.ca.client.updater.CachedFileSet;
import com.ca.client.updater.CachedStructure;
import com.ca.client.updater.model.ClientStructure;

class CacheSizeUpdateListener implements ListSelectionListener {

    final CacheManagerDialog dialog;

    CacheSizeUpdateListener(CacheManagerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void valueChanged(ListSelectionEvent event) {
        final ListSelectionModel selectionModel = (ListSelectionModel) event.getSource();
        boolean isSelectionEmpty = selectionModel.isSelectionEmpty();
        // The button state is set before any sizes are computed, so it follows the selection even
        // if a remote call fails below.
        dialog.clearSelectedButton.setEnabled(!isSelectionEmpty);
        if (!isSelectionEmpty) {
            // Selected structures collect into one set and all others into the other, including
            // entry 0, which has no table row and so is always kept.
            CachedFileSet selectedCachedFiles = CachedFileSet.empty();
            CachedFileSet keptCachedFiles = CachedFileSet.empty();
            for (int i = 0; i < dialog.clientStructures.size(); i++) {
                ClientStructure structure = ((CachedStructure) dialog.clientStructures.get(i)).getStructure();
                CachedFileSet cachedStructure;
                try {
                    cachedStructure = dialog.cacheManager.getCacheSetForClientStructure(structure);
                } catch (RemoteException e) {
                    CacheManagerDialog.LOGGER.error("Error occurred during calling remote InstanceManager", e);
                    MessageBox.showMessage(dialog, Messages.getInstance().getMessage("REMOTE_INSTANCE_MANAGER_DOWN"),
                        Messages.getInstance().getMessage("INFO"), JOptionPane.WARNING_MESSAGE);
                    cachedStructure = CachedFileSet.empty();
                }
                // entry i is shown in table row i - 1
                if (i > 0 && selectionModel.isSelectedIndex(i - 1)) {
                    selectedCachedFiles = selectedCachedFiles.union(cachedStructure);
                } else {
                    keptCachedFiles = keptCachedFiles.union(cachedStructure);
                }
            }

            // Only files that no unselected structure uses can be freed. For example, selected
            // sets {a=10, b=4} with b also kept give 10 to clean and 14 - 10 = 4 shared.
            CachedFileSet toClean = selectedCachedFiles.difference(keptCachedFiles);
            long cacheSizeToClean = toClean.getCachedSize();
            long sharedCacheSize = selectedCachedFiles.getCachedSize() - cacheSizeToClean;

            dialog.summaryLabel.setText(Messages.getInstance().getMessage("CACHE_SIZE_TO_DELETE", BaseDialog
                .formatSize(cacheSizeToClean)));
            dialog.detailLabel.setText(Messages.getInstance().getMessage("CACHE_SIZE_SHARED", BaseDialog
                .formatSize(sharedCacheSize)));
        } else {
            dialog.summaryLabel.setText(" ");
            dialog.detailLabel.setText(" ");
        }
    }
}
