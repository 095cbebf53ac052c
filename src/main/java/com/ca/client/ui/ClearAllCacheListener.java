/*
 * Asks the user to confirm, then clears the whole cache through the dialog's cache manager and
 * hides the dialog. Cancel, or closing the confirmation, returns without touching the cache. If
 * the cache is in use or the remote manager cannot be reached, a message is shown and the dialog
 * is still hidden afterwards.
 */
package com.ca.client.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;

import javax.swing.JOptionPane;

import com.ca.client.updater.UpdateException;

class ClearAllCacheListener implements ActionListener {

    final CacheManagerDialog dialog;

    ClearAllCacheListener(CacheManagerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        int index = MessageBox.showConfirm(dialog, Messages.getInstance().getMessage("CONFIRM_CLEAR_CACHE_QUESTION"),
            Messages.getInstance().getMessage("CLEAR_CACHE"), JOptionPane.OK_CANCEL_OPTION);
        if (index != JOptionPane.OK_OPTION) {
            return;
        }
        try {
            dialog.cacheManager.cleanupAll();
        } catch (UpdateException e) {
            MessageBox.showMessage(dialog, Messages.getInstance().getMessage("CACHE_BLOCKED"),
                Messages.getInstance().getMessage("INFO"), JOptionPane.INFORMATION_MESSAGE);
        } catch (RemoteException e) {
            CacheManagerDialog.LOGGER.error("Error occurred during calling remote InstanceManager", e);
            MessageBox.showMessage(dialog, Messages.getInstance().getMessage("REMOTE_INSTANCE_MANAGER_DOWN"),
                Messages.getInstance().getMessage("INFO"), JOptionPane.WARNING_MESSAGE);
        }
        dialog.setVisible(false);
    }
}
