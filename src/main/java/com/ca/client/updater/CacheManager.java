/*
 * Remote contract for managing the client file cache. Callers can clear all or chosen cached
 * structures, apply a size configuration and read the stored size. They can also list structures
 * and resolve a structure's cached files or launch path. Any call may fail with RemoteException.
 */
package com.ca.client.updater;

import com.ca.client.updater.model.ClientStructure;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;

public interface CacheManager extends Remote {
    void cleanupAll() throws UpdateException, RemoteException;

    long getCacheSize() throws RemoteException;

    void cleanupClientStructures(Collection clientStructureSnapshots) throws UpdateException, RemoteException;

    void applyCacheConfiguration(CacheConfiguration cacheConfiguration) throws UpdateException, RemoteException;

    List getCachedClientStructures() throws RemoteException;

    CachedFileSet getCacheSetForClientStructure(ClientStructure clientStructure) throws RemoteException;

    String findPathForClientStructure(ClientStructure clientStructure) throws RemoteException;
}
