package com.ca.client.updater;

import java.rmi.RemoteException;

class ApplyCacheConfigAction implements UpdateTask {

    final CacheConfiguration configuration;
    final DialogCacheManager cacheManager;

    ApplyCacheConfigAction(DialogCacheManager cacheManager, CacheConfiguration configuration) {
        this.cacheManager = cacheManager;
        this.configuration = configuration;
    }

    @Override
    public void execute() throws UpdateException {
        // A RemoteException is only logged, so execute returns normally. The configuration object
        // is passed on as given, not copied.
        try {
            cacheManager.updater.getCacheManager().applyCacheConfiguration(configuration);
        } catch (RemoteException ex) {
            DialogCacheManager.LOG.error("Error getting cache manager", ex);
        }
    }

}
