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
        // A RemoteException is logged and rethrown as UpdateException, so the caller does not take
        // the configuration as applied. The configuration object is passed on as given, not copied.
        try {
            cacheManager.updater.getCacheManager().applyCacheConfiguration(configuration);
        } catch (RemoteException ex) {
            DialogCacheManager.LOG.error("Error getting cache manager", ex);
            throw new UpdateException(ex);
        }
    }

}
