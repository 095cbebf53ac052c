/*
 * Coordinates launcher instances through an RMI registry that accepts only loopback connections.
 * start must run first. It sets up the installation connector, picks a free port, locks the
 * installation when updates are enabled, binds this object, and prepares the cache manager that
 * manageInstance later passes to each new ClientUpdaterImpl. Two owner slots guarded by LOCK, the
 * update process owner and the folder owner, are compared by instance UUID. When the last instance
 * is unmanaged, the registry is torn down and the JVM exits.
 */
package com.ca.client.updater;

import com.ca.LaunchArguments;
import com.ca.client.proxy.pac.PacConfig;
import com.ca.client.security.SecurityContext;
import com.ca.client.ui.UrlUtil;
import com.ca.client.ui.config.LauncherPreferences;
import com.ca.client.updater.connectors.Md5ChecksumProvider;
import com.ca.client.updater.connectors.PortException;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RMISocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstanceManagerImpl implements InstanceManager {
    static final transient Logger LOG = LoggerFactory.getLogger(InstanceManager.class);
    FileSystemInstallationConnector installationConnector;
    private volatile Instance updateProcessOwner;
    private volatile Instance folderOwner;
    private CacheManagerImpl cacheManager;

    private final Object LOCK = new Object();
    /**
     * Registered instances in registration order; manageInstance and unmanageInstance change it
     * while holding this object's monitor.
     */
    List instances = new LinkedList();
    private Registry registry;
    private int port;

    public synchronized ClientUpdater manageInstance(Instance instance) {
        ClientUpdaterWrapper updaterWrapper = null;
        try {
            // The instance's updater listener must already exist. The updates-enabled flag is
            // read once here.
            ClientUpdaterImpl clientUpdater = new ClientUpdaterImpl(instance.getUpdaterListener(), installationConnector, cacheManager, new SecurityContext(), installationConnector.isUpdatesEnabled());
            updaterWrapper = new ClientUpdaterWrapper(clientUpdater, this, instance);
            // The instance is registered only if the updater was built; on a RemoteException it is
            // not added and null is returned.
            instances.add(instance);
        } catch (RemoteException e) {
            LOG.error("Error during instance registering - ", e);
        }
        return updaterWrapper;
    }

    public synchronized void unmanageInstance(Instance instance) throws RemoteException {
        LOG.debug("Unmanaging instance");
        for (Iterator iterator = instances.iterator(); iterator.hasNext(); ) {
            Instance existed = (Instance)iterator.next();
            if (existed.getUUID().equals(instance.getUUID())) {
                iterator.remove();
                // An instance that leaves also gives up the folder lock if it held it.
                if (folderOwner != null && folderOwner.getUUID().equals(instance.getUUID())) {
                    folderOwner = null;
                }
                break;
            }
        }
        LOG.debug("Active instances count - " + instances.size());
        // The exit code is 0, or 1 if stop throws; System.exit sits in finally, so the process
        // ends either way.
        if (instances.isEmpty()) {
            int exitCode = 0;
            try {
                stop();
                LOG.info("Correct application closing. All instances are closed");
            } catch (Throwable e) {
                LOG.error("Error closing application", e);
                exitCode = 1;
            } finally {
                System.exit(exitCode);
            }
        }
    }

    /**
     * The first caller takes the lock. Every later call, including one from the current owner,
     * runs onLockFail while LOCK is still held and returns false.
     */
    public boolean tryLock(Instance owner, Runnable onLockFail) {
        synchronized (LOCK) {
            if (updateProcessOwner != null) {
                onLockFail.run();
                return false;
            } else {
                updateProcessOwner = owner;
                return true;
            }
        }
    }

    public boolean isLocked(Instance owner) throws RemoteException {
        synchronized (LOCK) {
            return updateProcessOwner != null && updateProcessOwner.getUUID().equals(owner.getUUID());
        }
    }

    /**
     * The slot is cleared only when the caller is its owner.
     */
    public void release(Instance owner) {
        synchronized (LOCK) {
            try {
                if (updateProcessOwner != null && updateProcessOwner.getUUID().equals(owner.getUUID())) {
                    updateProcessOwner = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The continue pass starts on every call, even when nothing was released.
        Thread t = new Thread(new TryContinueTask(this));
        t.setDaemon(true);
        t.start();
    }

    public boolean tryLockFolder(Instance owner) throws RemoteException {
        synchronized (LOCK) {
            // Succeeds when the folder is free or already held by the same owner, so repeated
            // calls from the owner keep returning true.
            if (folderOwner == null || folderOwner.getUUID().equals(owner.getUUID())) {
                folderOwner = owner;
                return true;
            } else {
                return false;
            }
        }
    }

    public void doInUnlockedCache(UpdateTask onUnlockedCache) throws UpdateException {
        synchronized (LOCK) {
            // Saved deferred operations block the task before the update lock is checked.
            if (installationConnector.hasSavedDeferredOperations()) {
                throw new UpdaterException();
            }
            if (updateProcessOwner != null) {
                throw new UpdateException();
            } else {
                // The task runs while LOCK is held, so tryLock, release and tryLockFolder callers
                // wait until it finishes.
                onUnlockedCache.execute();
            }
        }
    }

    public void restart(final Instance owner, final boolean keepServer) throws IOException, UpdateException {
        // The main process cannot restart while other instances exist and updates are enabled.
        if ((owner.isMainProcess() && (instances.size() > 1) && installationConnector.isUpdatesEnabled())) {
            throw new UpdateException();
        }
        LOG.info("Restarting...");
        final LaunchArguments args = owner.getArgs().copy();
        // With keepServer set, the app id becomes the host and port of the current server URL;
        // otherwise it is cleared.
        args.setAppId(keepServer ? UrlUtil.getHostAndPort(owner.getServerConnector().getServerURL()) : null);
        String[] launchCommand = args.toArgs();
        LOG.info("Restart initiated with args: " + Arrays.toString(launchCommand));
        // The restart itself is performed by the owner's listener, given the command and the
        // installation home directory.
        owner.getUpdaterListener().restartInitiated(launchCommand, this.installationConnector.getHomeDir());
    }

    public int start() throws PortException, IOException, AlreadyBoundException {
        this.installationConnector = FileSystemInstallationConnector.initializeFromClass(new Md5ChecksumProvider(),
                new PacConfig());

        // Set before any object is exported, so the stubs created afterwards refer to localhost.
        System.setProperty("java.rmi.server.hostname", "localhost");

        // Port 0 lets the system choose a free port; the probe socket is closed so that the
        // registry can bind that port.
        final ServerSocket tempSocket = new ServerSocket(0);
        port = tempSocket.getLocalPort();
        tempSocket.close();

        RMISocketFactory factory = RMISocketFactory.getDefaultSocketFactory();
        RMIServerSocketFactory loopback = new LoopbackSocketFactory(this);
        if (installationConnector.isUpdatesEnabled()) {
            // The installation lock is taken with the chosen port before the registry exists.
            installationConnector.lockInstallation(port);
        }

        registry = LocateRegistry.createRegistry(port, factory, loopback);
        // Port 0 exports this object on an anonymous port; only the registry uses the probed port.
        final InstanceManager stub = (InstanceManager)UnicastRemoteObject.exportObject(this, 0);
        registry.bind(INSTANCE_MANAGER_RMI_NAME + port, stub);

        trackJREChangesOnStartup();

        this.cacheManager = new CacheManagerImpl(this.installationConnector,
                new PacConfig());
        // A single cached structure without a server gets its permissions actualized
        List cachedClientStructures = this.cacheManager.getCachedClientStructures();
        // Runs only when exactly one cached structure exists and its server is empty.
        if (cachedClientStructures.size() == 1 && ((CachedStructure)cachedClientStructures.get(0)).getServer().isEmpty()) {
            cacheManager.actualizePermissions();
        }
        CacheConfiguration cc = new LauncherPreferences().getCacheConfiguration();
        cacheManager.applyCacheConfiguration(cc);
        if (installationConnector.isUpdatesEnabled()) {
            // Cleanup of instances runs only when updates are enabled and uses the same cache
            // configuration just applied.
            installationConnector.cleanupInstances(cc);
        }
        return port;
    }

    private void trackJREChangesOnStartup() {
        File[] jres = this.installationConnector.getHomeDir().listFiles(new RuntimeDirFilter(this));
        if (jres.length > 0) {
            // Only the name of the first matching runtime directory is used.
            this.installationConnector.replaceJreReferences(jres[0].getName());
        }
    }

    public void stop() throws IOException {
        LOG.info("Stopping instance manager. Closing RMI server");
        try {
            registry.unbind(INSTANCE_MANAGER_RMI_NAME + port);
            // true forces unexport even while calls are still in progress.
            UnicastRemoteObject.unexportObject(this, true);
            UnicastRemoteObject.unexportObject(registry, true);
        } catch (NotBoundException e) {
            e.printStackTrace();
        }
        // The installation is unlocked even when unbind reports nothing bound.
        this.installationConnector.unlockInstallation();
    }
}
