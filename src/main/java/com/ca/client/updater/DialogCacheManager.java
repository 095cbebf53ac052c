package com.ca.client.updater;

import com.ca.client.updater.model.ClientStructure;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p/>
 * Cache manager used by the launcher dialog.
 * <p/>
 * Read operations delegate to the updater's cache manager. Modifying operations are run through the instance manager only while the cache is unlocked.
 */
public class DialogCacheManager extends UnicastRemoteObject implements CacheManager {
    static final transient Logger LOG = LoggerFactory.getLogger(DialogCacheManager.class);

    private final InstanceManager instanceManager;
    final ClientUpdater updater;

    /**
     * Keeps the updater rather than its cache manager, so each read calls getCacheManager() again.
     */
    public DialogCacheManager(InstanceManager instanceManager, ClientUpdater updater) throws RemoteException {
        this.instanceManager = instanceManager;
        this.updater = updater;
    }

    /**
     * Get cached client structures from the updater's cache manager.
     *
     * @return list of client structures
     */
    @Override
    public List getCachedClientStructures() throws RemoteException {
        // Read calls skip doInUnlockedCache, so they can run while an update process holds the
        // lock.
        return this.updater.getCacheManager().getCachedClientStructures();
    }

    /**
     * Get cache size from the updater's cache manager.
     *
     * @return cache size
     */
    @Override
    public long getCacheSize() throws RemoteException {
        return this.updater.getCacheManager().getCacheSize();
    }

    /**
     * Get cached file set from the updater's cache manager.
     *
     * @param cachedClientStructure client structure to look up
     * @return cached file set
     */
    @Override
    public CachedFileSet getCacheSetForClientStructure(final ClientStructure cachedClientStructure) throws RemoteException {
        return this.updater.getCacheManager().getCacheSetForClientStructure(cachedClientStructure);
    }

    /**
     * Get cached file set path from the updater's cache manager.
     *
     * @param cachedClientStructure client structure to look up
     * @return cached file set path
     */
    @Override
    public String findPathForClientStructure(final ClientStructure cachedClientStructure) throws RemoteException {
        return this.updater.getCacheManager().findPathForClientStructure(cachedClientStructure);
    }

    /**
     * Clear client structures from the cache while it is unlocked.
     *
     * @param cachedClientStructures collection of client structures to clean
     */
    @Override
    public void cleanupClientStructures(final Collection cachedClientStructures) throws UpdateException, RemoteException {
        // With InstanceManagerImpl the action runs while LOCK is held. It is refused with
        // UpdateException while an update process owns the lock or the installation is paused.
        this.instanceManager.doInUnlockedCache(new CleanupStructuresAction(this, cachedClientStructures));
    }

    @Override
    public void cleanupAll() throws UpdateException, RemoteException {
        // The same guard applies: it fails rather than waits if an update owns the lock.
        this.instanceManager.doInUnlockedCache(new CleanupAllAction(this));
    }

    @Override
    public void applyCacheConfiguration(CacheConfiguration configuration) throws UpdateException, RemoteException {
        // The same guard applies. The manager also applies the stored configuration at start
        // without this guard.
        this.instanceManager.doInUnlockedCache(new ApplyCacheConfigAction(this, configuration));
    }

}
