package com.ca.client.updater;

import java.rmi.RemoteException;

/**
 * Listener extended by callback to block current updater
 */
public interface ConcurrentUpdaterListener extends UpdaterListener {
    /**
     * This method must be called by concurrent updater to block execution until not interrupted
     * @throws java.rmi.RemoteException techical error
     */
    void blocked() throws RemoteException;
}
