/*
 * Declares what an updater implementation offers beyond the environment queries it inherits:
 * installing and caching files, applying permissions, loading and saving cached structures,
 * tracking deferred operations, locking the installation to a port and managing instance
 * directories. Only signatures are declared here, so results and failure behavior come from the
 * implementing class.
 */
package com.ca.client.updater;

import com.ca.client.updater.connectors.PortException;
import com.ca.client.updater.model.ClientFile;
import com.ca.client.updater.xml.StructureException;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;

interface ClientUpdaterApi extends UpdaterEnvironment {

    static final String RUNTIME_PREFIX = "runtime-";

    String installFile(ClientFile clientFile, InputStream stream,
            IterableActionListener listener);

    void applyPermissions(ClientFile clientFile);

    void applyPermissions(ClientFile clientFile, File folder);

    String moveToCache(CachedFile cachedFile);

    String moveFromCache(CachedFile cachedFile);

    void copyCachedFile(CachedFile cachedFile, File toDir);

    Collection listFiles();

    List loadCachedStructures() throws StructureException;

    void saveCachedStructures(List entries) throws StructureException;

    boolean deleteFile(String path);

    long getFreeSpace();

    boolean hasDeferredOperations();

    void clearDeferredOperations();

    void saveDeferredOperations();

    boolean hasSavedDeferredOperations();

    /**
     * Unlike most methods here, this one declares a checked PortException, so callers must handle
     * a failure to lock the installation to the port.
     */
    void lockInstallation(int port) throws PortException;

    void unlockInstallation();

    boolean isInstallationLocked();

    File createInstanceDir();

    void cleanupInstances(CacheConfiguration cacheConfiguration);

    void replaceJreReferences(String channel);

    boolean isUpdatesEnabled();

}
