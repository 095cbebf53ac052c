/*
 * Package-local extension of the remote cache contract. It adds operations without RemoteException
 * for switching and recording structures, registering and invalidating files, and size truncation.
 * findPathForClientStructure is redeclared without RemoteException.
 */
package com.ca.client.updater;

import com.ca.client.updater.model.ClientStructure;

interface CacheOperator extends CacheManager {
    Boolean switchToClientStructure(ClientStructure clientStructure, String sourcePath);

    void saveClientStructure(ClientStructure clientStructure, String sourcePath, String targetPath);

    ClientStructure getActualClientStructure();

    CachedFile addFile(FileEntry fileEntry, String targetPath);

    void cleanupUnmanagedFiles();

    boolean isOnRealPath(CachedFile cachedFile);

    void truncateToSize(CachedFileSet cacheSet);

    void truncateToSize();

    void invalidateFile(CachedFile file);

    @Override
    String findPathForClientStructure(ClientStructure clientStructure);
}
