package com.ca.client.updater;

import java.rmi.RemoteException;

class CleanupAllAction implements UpdateTask {

    final DialogCacheManager cacheManager;

    CleanupAllAction(DialogCacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    @Override
    public void execute() throws UpdateException {
        // A RemoteException is only logged, so execute returns normally without UpdateException.
        try {
            cacheManager.updater.getCacheManager().cleanupAll();
        } catch (RemoteException ex) {
            DialogCacheManager.LOG.error("Error getting cache manager", ex);
        }
    }

}
