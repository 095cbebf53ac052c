/*
 * Puts instance-level locking from InstanceManager in front of another ClientUpdater.
 * checkForUpdate starts a session only if it gets the instance lock. Otherwise a deferred task is
 * handed to the manager, and tryContinue can later run whatever Runnable sits in deferred. Most
 * later steps are forwarded only while the instance is locked, and a folder lock decides between
 * acting in place and reusing another folder. loadJars releases the instance lock.
 */
package com.ca.client.updater;

import com.ca.client.updater.model.ClientFile;
import com.ca.client.updater.model.ClientStructure;
import com.ca.client.updater.connectors.ServerConnector;

import java.io.File;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientUpdaterWrapper extends UnicastRemoteObject implements ClientUpdater {
    static final transient Logger LOG = LoggerFactory.getLogger(ClientUpdaterWrapper.class);
    private final ClientUpdater delegate;
    /**
     * Holds at most one pending task, run once by tryContinue. Both cancel and tryContinue clear
     * it.
     */
    transient volatile Runnable deferred;
    private final InstanceManager instanceManager;
    final Instance instance;

    public ClientUpdaterWrapper(ClientUpdater delegate, InstanceManager instanceManager, Instance instance) throws RemoteException {
        this.delegate = delegate;
        this.instanceManager = instanceManager;
        this.instance = instance;
    }

    public void checkForUpdate(final ServerConnector serverConnector) throws RemoteException{
        CheckForUpdateTask deferred = new CheckForUpdateTask(this, serverConnector);
        // When the lock is not obtained, nothing is requested now; the manager keeps the
        // DeferredBlockTask, which wraps a task that can repeat this check.
        if (instanceManager.tryLock(instance, new DeferredBlockTask(this, deferred))) {
            delegate.checkForUpdate(serverConnector);
        }
    }

    public void performUpdate() throws RemoteException {
        // Without the instance lock, the call is ignored without any error.
        if (instanceManager.isLocked(instance)) {
            delegate.performUpdate();
        }
    }

    public void switchFromCache() throws RemoteException {
        if (instanceManager.isLocked(instance)) {
            // Holding the folder lock allows switching in place; otherwise an already present
            // folder is reused or copied.
            if (instanceManager.tryLockFolder(instance)) {
                delegate.switchFromCache();
            } else {
                delegate.tryReuseFolder();
            }
        }
    }

    public void loadJars() throws RemoteException {
    	// Also allowed without the instance lock when updates are off. The release follows either
    	// branch, ending the locked session.
    	if(instanceManager.isLocked(instance) || !isUpdatesEnabled()) {
			if (instanceManager.tryLockFolder(instance)) {
				delegate.loadJars();
			} else {
				delegate.tryReuseFolder();
			}
			instanceManager.release(instance);
		}
    }

    public CacheManager getCacheManager() throws RemoteException {
        // A new DialogCacheManager is built for each call over the same manager and delegate.
        return new DialogCacheManager(instanceManager, delegate);
    }

    public UpdaterListener getUpdaterListener() throws RemoteException {
        return delegate.getUpdaterListener();
    }


    public void setStructure(ClientStructure structure) throws RemoteException {
        delegate.setStructure(structure);
    }

    public void validateClient(ClientStructure clientStructure) throws RemoteException {
        delegate.validateClient(clientStructure);
    }

    public String saveFileToCache(ClientFile file, FileSource fileSource, IterableActionListener actionListener) throws RemoteException {
        return delegate.saveFileToCache(file, fileSource, actionListener);
    }

    public File getRootLocation() throws RemoteException {
        return delegate.getRootLocation();
    }

    public boolean isUpdatesEnabled() throws RemoteException{
        return delegate.isUpdatesEnabled();
    }

    public void removeFile(String fileLocation) throws RemoteException {
        delegate.removeFile(fileLocation);
    }

    public void addFile(FileEntry fileEntry, String realPath) throws RemoteException {
        delegate.addFile(fileEntry, realPath);
    }

    public void cancel() throws RemoteException {
        // The pending task is dropped first, so a deferred check will not start after a cancel
        // even when the instance is not locked.
        deferred = null;
        if (instanceManager.isLocked(instance)) {
            delegate.cancel();
        }
    }

    public void fireCancelled(CancelledException e) throws RemoteException {
        delegate.fireCancelled(e);
    }

    public void checkCancelled() throws RemoteException, CancelledException {
        delegate.checkCancelled();
    }

	public void tryContinue() throws RemoteException {
		Runnable deferred;
		synchronized (this) {
            // The field is taken and cleared at once, so a task that defers again or re-enters, or
            // a second tryContinue, does not run it twice.
            deferred = this.deferred;
			this.deferred = null;
		}
		if (deferred != null) {
            deferred.run();
		}
	}

	public void waitWhileBusy() throws RemoteException{
		delegate.waitWhileBusy();
	}

	@Override
	public void tryReuseFolder() throws RemoteException {
		delegate.tryReuseFolder();
	}

	@Override
	public void copyFromCache() throws RemoteException {
		// Copying is forwarded only while this instance holds the lock.
		if (instanceManager.isLocked(instance)) {
            delegate.copyFromCache();
        }
	}
}
