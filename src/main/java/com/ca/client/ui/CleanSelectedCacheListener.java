/*
 * Deletes the cache of the structures selected in the cache manager's version table, then reloads
 * the dialog's structure list whether or not the cleanup succeeded. A cache in use, signalled by
 * UpdateException, or an unreachable remote manager is reported in a message box instead of being
 * thrown.
 */
package com.ca.client.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;

import com.ca.client.updater.UpdateException;

class CleanSelectedCacheListener implements ActionListener {

    final CacheManagerDialog dialog;

    CleanSelectedCacheListener(CacheManagerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        final ListSelectionModel selectionModel = dialog.versionTable.getSelectionModel();
        final List structuresToClean = new ArrayList<>();
        // Testing each index from the minimum to the maximum handles gaps in the selection. With
        // nothing selected both bounds are -1, and isSelectedIndex(-1) is false, so the list stays
        // empty.
        final int from = selectionModel.getMinSelectionIndex();
        final int to = selectionModel.getMaxSelectionIndex();
        for (int i = from; i <= to; i++) {
            if (selectionModel.isSelectedIndex(i)) {
                // table row i corresponds to entry i + 1 of the structure list
                structuresToClean.add(dialog.clientStructures.get(i + 1));
            }
        }
        try {
            dialog.cacheManager.cleanupClientStructures(structuresToClean);
        } catch (UpdateException e) {
            MessageBox.showMessage(dialog, Messages.getInstance().getMessage("CACHE_BLOCKED"),
                Messages.getInstance().getMessage("INFO"), JOptionPane.INFORMATION_MESSAGE);
        } catch (RemoteException e) {
            CacheManagerDialog.LOGGER.error("Error occurred during calling remote InstanceManager", e);
            MessageBox.showMessage(dialog, Messages.getInstance().getMessage("REMOTE_INSTANCE_MANAGER_DOWN"),
                Messages.getInstance().getMessage("INFO"), JOptionPane.INFORMATION_MESSAGE);
        }
        // Reloading runs even after a failure, so the table shows what the cache actually holds
        // now.
        dialog.reloadClientStructures();
    }

}
