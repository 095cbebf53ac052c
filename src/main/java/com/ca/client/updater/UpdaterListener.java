/*
 * Remote callback contract through which the update process reports its stages to a client:
 * checking, a found difference, validation, download and copy progress, lack of space, errors,
 * cancellation, incompatible versions, restart negotiation, ready entry points and license
 * acceptance. Every method is a remote call and can fail with RemoteException, so callers shown
 * here catch it and log instead of stopping.
 */
package com.ca.client.updater;

import com.ca.client.updater.model.Version;

import java.io.File;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

public interface UpdaterListener extends Remote {
    
    public void startCheckForUpdate() throws RemoteException;
    
    public void newVersionAvailable(UpdateDiff clientDiff) throws RemoteException ;    
    
    public void validationOfClientFiles() throws RemoteException;
    
    public void switchFromCacheRequest() throws RemoteException;
    
    public void restartRequest(Version client, Version server) throws RemoteException ;
    
    public void restartInitiated(String[] args, File location) throws RemoteException;

    public void versionIsActual() throws RemoteException;
    
    public void versionCopied(File location) throws RemoteException ;
    
    public void updatingStarted() throws RemoteException;
    
    /**
     * In the download code shown, current is the running byte count and total the planned download
     * size, both in bytes.
     */
    public void updatingProgress(String file, long current, long total) throws RemoteException;
    
    public void fileCopyStarted() throws RemoteException;
    
    public void filesCopyProgress(String file, long current, long total) throws RemoteException ;
    
    public void notEnoughSpace(long required, long available) throws RemoteException;

    /**
     * Callers shown here always pass category 0.
     */
    public void error(String error, int category) throws RemoteException;

    public void cancelled(String reason) throws RemoteException;

    public void incompatible(String clientVersion, List list) throws RemoteException;
    
    public void entryPointReady(List entryPoints) throws RemoteException;
    
    public void restartApproved(boolean withTemp) throws RemoteException;
    
    /**
     * The only method returning a value: whether the license for the given host is accepted.
     */
    public boolean acceptLicense(String host) throws RemoteException;

}
