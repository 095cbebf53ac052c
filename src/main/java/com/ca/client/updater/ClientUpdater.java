/*
 * Remote control surface of the updater. It covers checking a server for updates, performing,
 * cancelling and checking for cancellation of an update, and loading jars. It also handles
 * switching to or copying from the cache, setting and validating a client structure, and adding,
 * removing and saving files into the cache. It exposes the cache manager and updater listener,
 * along with the root location and whether updates are enabled. Every method declares
 * RemoteException, so any call may fail on the transport.
 */
package com.ca.client.updater;

import com.ca.client.updater.connectors.ServerConnector;
import com.ca.client.updater.model.ClientFile;
import com.ca.client.updater.model.ClientStructure;

import java.io.File;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ClientUpdater extends Remote {
    void checkForUpdate(ServerConnector serverConnector) throws RemoteException;

    void performUpdate() throws RemoteException;

    void loadJars() throws RemoteException;

    void switchFromCache() throws RemoteException;

    void cancel() throws RemoteException;

    void fireCancelled(CancelledException cancelledException) throws RemoteException;

    void checkCancelled() throws RemoteException;

    void copyFromCache() throws RemoteException;

    CacheManager getCacheManager() throws RemoteException;

    UpdaterListener getUpdaterListener() throws RemoteException;

    void setStructure(ClientStructure clientStructure) throws RemoteException;

    void validateClient(ClientStructure clientStructure) throws RemoteException;

    String saveFileToCache(ClientFile file, FileSource fileSource, IterableActionListener listener) throws RemoteException;

    File getRootLocation() throws RemoteException;

    boolean isUpdatesEnabled() throws RemoteException;

    void removeFile(String path) throws RemoteException;

    void addFile(FileEntry fe, String path) throws RemoteException;

    void tryContinue() throws RemoteException;

    void waitWhileBusy() throws RemoteException;

    void tryReuseFolder() throws RemoteException;
}
