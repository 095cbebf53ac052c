/*
 * Confirmation callback that asks the instance manager to restart the instance, passing the
 * confirmed boolean through. An IOException from the restart is reported to the dialog's listener
 * as a localized RESTART_FAILED error. If that remote call also fails, the failure is only logged.
 */
package com.ca.client.updater;

import com.ca.client.ui.Messages;

import java.io.IOException;
import java.rmi.RemoteException;

class RestartListener implements ConfirmationCallback {
    final InstanceImpl instance;

    RestartListener(InstanceImpl instance) {
        this.instance = instance;
    }

    @Override
    public void confirm(boolean value) throws UpdateException {
        try {
            instance.instanceManager.restart(instance, value);
        } catch (IOException e) {
            try {
                instance.dialog.getListener().error(Messages.getInstance().getMessage("RESTART_FAILED", e.getMessage()), 0);
            } catch (RemoteException e1) {
                InstanceImpl.LOG.error("Error getting update listener", e1);
            }
        }
    }
}
