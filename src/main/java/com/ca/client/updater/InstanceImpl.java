/*
 * One launcher instance, exported over RMI. The constructor looks up the instance manager in the
 * local registry on the given port, registers itself there, and receives its ClientUpdater. start
 * parses the arguments, begins certificate sync on a daemon thread, and shows the launcher dialog,
 * whose hide and close listeners call back into this object. stop waits for the updater and
 * unregisters from the manager. It then exits the JVM in a secondary process, or closes the dialog
 * in the main process.
 */
package com.ca.client.updater;

import com.ca.LaunchArguments;
import com.ca.client.ui.LauncherXsuiteDialog;
import com.ca.client.updater.connectors.ServerConnector;

import java.io.File;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstanceImpl extends UnicastRemoteObject implements Instance {
    static final transient Logger LOG = LoggerFactory.getLogger(Instance.class);
    private final ClientUpdater clientUpdater;
    private InstanceState state;
    LauncherXsuiteDialog dialog;
    private ConcurrentUpdaterListener updaterListener;
    InstanceManager instanceManager;
    private LaunchArguments args;
    private ServerConnector serverConnector;
    private boolean mainProcess;
    /**
     * Random for each object; the manager compares this value, not references, in
     * unmanageInstance, isLocked, release and tryLockFolder.
     */
    private UUID uuid = UUID.randomUUID();

    public InstanceImpl(final int registryPort, boolean mainProcess) throws RemoteException, NotBoundException, MalformedURLException {
        this.mainProcess = mainProcess;

        String registryURL = "rmi://127.0.0.1:" + registryPort + "/" + InstanceManager.INSTANCE_MANAGER_RMI_NAME + registryPort;
        instanceManager = (InstanceManager) Naming.lookup(registryURL);

        // The listener must exist before manageInstance, because the manager calls
        // getUpdaterListener() while building the updater.
        this.updaterListener = new InstanceUpdaterListener(this, instanceManager);
        this.clientUpdater = instanceManager.manageInstance(this);
    }

    @Override
    public UUID getUUID() {
        return uuid;
    }

    @Override
    public LaunchArguments getArgs() {
        return args;
    }

    @Override
    public InstanceState getState() {
        return state;
    }

    @Override
    public void setState(InstanceState state) {
        this.state = state;
    }

    public LauncherXsuiteDialog getDialog() {
        return dialog;
    }

    @Override
    public ServerConnector getServerConnector() {
        return serverConnector;
    }

    @Override
    public boolean isMainProcess() {
        return mainProcess;
    }

    @Override
    public void setServerConnector(ServerConnector serverConnector) {
        this.serverConnector = serverConnector;
    }

    final void onDialogClose() {
        // Closing the dialog stops the instance unless the browser has already been shown.
        if (!InstanceState.BROWSER_SHOWN.equals(this.state)) {
            stop();
        }
    }

    @Override
    public void start(String[] args) {
        this.args = new LaunchArguments(args);

        syncCertificates();

        this.dialog = new LauncherXsuiteDialog(this, new RestartListener(this), clientUpdater);
        LOG.trace("Displaying launcher dialog");
        dialog.addComponentListener(new DialogHiddenListener(this));
        dialog.addWindowListener(new DialogClosedListener(this));
        dialog.showDialog();
    }

    private void syncCertificates() {
        Thread syncCertsThread = new Thread(new CertificateSyncTask(this), "System Certificate Sync Thread");
        syncCertsThread.setDaemon(true);
        syncCertsThread.start();
    }

    @Override
    public void stop() {
        LOG.info("Stopping instance");
        // The state is set first, so it already reads STOPPED while the updater is still being
        // waited on.
        state = InstanceState.STOPPED;

        try {
            try {
                // The inner finally makes unmanageInstance run even when waitWhileBusy fails.
                clientUpdater.waitWhileBusy();
            } finally {
                try {
                    instanceManager.unmanageInstance(this);
                } catch (RemoteException e) {
                    // A RemoteException here is logged as the manager having shut itself down
                    // after the last instance left.
                    LOG.info("Instance manager stopped after calling unmanageInstance(). Details: " + e);
                }
            }
        } catch (RemoteException e) {
            LOG.error("Error calling remote clientUpdater", e);
        } finally {
            // A secondary process always exits with code 0, even after an error above; the main
            // process only closes its dialog, if one exists.
            if (!isMainProcess()) {
                System.exit(0);
            } else if (dialog != null) {
                dialog.closeDialog();
            }
        }
    }

    public void restart() {
        try {
            // keepServer is false, so the restart command carries no app id.
            instanceManager.restart(this, false);
        } catch (Exception e) {
            LOG.error("Error restarting instance. See stacktrace for details.");
            e.printStackTrace();
        }
    }

    @Override
    public void restart(final String[] command, final File currentDir) {
        LOG.info("Restarting with command " + Arrays.toString(command));
        // The new process is started before stop, because stop may end this JVM.
        ProcessLauncher.startDetached(command, currentDir);
        LOG.info("Restarting performed for instance. Closing current process");
        stop();
    }

    @Override
    public UpdaterListener getUpdaterListener() {
        return updaterListener;
    }

    @Override
    public void tryContinue() throws RemoteException {
        clientUpdater.tryContinue();
    }

}
