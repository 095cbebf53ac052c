package com.ca.client.updater;

import java.rmi.RemoteException;

class CleanupAllAction implements UpdateTask {

    final DialogCacheManager cacheManager;

    CleanupAllAction(DialogCacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    @Override
    public void execute() throws UpdateException {
        // A RemoteException is logged and rethrown as UpdateException, so the cache is not taken as
        // cleared.
        try {
            cacheManager.updater.getCacheManager().cleanupAll();
        } catch (RemoteException ex) {
            DialogCacheManager.LOG.error("Error getting cache manager", ex);
            throw new UpdateException(ex);
        }
    }

}
