/*
 * Runnable that asks the wrapper to check for an update through the given connector. A
 * RemoteException from that call is only logged and swallowed, so run never throws it to the
 * executing thread.
 */
package com.ca.client.updater;

import com.ca.client.updater.connectors.ServerConnector;

import java.rmi.RemoteException;

class CheckForUpdateTask implements Runnable {

    final ServerConnector connector;
    final ClientUpdaterWrapper wrapper;

    CheckForUpdateTask(ClientUpdaterWrapper wrapper, ServerConnector connector) {
        this.wrapper = wrapper;
        this.connector = connector;
    }

    @Override
    public void run() {
        try {
            wrapper.checkForUpdate(connector);
        } catch (RemoteException ex) {
            ClientUpdaterWrapper.LOG.error("Error calling updater", ex);
        }
    }

}
