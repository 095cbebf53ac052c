package com.ca.client.updater;

import java.rmi.RemoteException;
import java.util.Collection;

class CleanupStructuresAction implements UpdateTask {

    final Collection structures;
    final DialogCacheManager cacheManager;

    CleanupStructuresAction(DialogCacheManager cacheManager, Collection structures) {
        this.cacheManager = cacheManager;
        this.structures = structures;
    }

    @Override
    public void execute() throws UpdateException {
        // A RemoteException is logged and rethrown as UpdateException, so the structures are not
        // taken as removed. The structures collection is passed on as given, not copied.
        try {
            cacheManager.updater.getCacheManager().cleanupClientStructures(structures);
        } catch (RemoteException ex) {
            DialogCacheManager.LOG.error("Error getting cache manager", ex);
            throw new UpdateException(ex);
        }
    }

}
