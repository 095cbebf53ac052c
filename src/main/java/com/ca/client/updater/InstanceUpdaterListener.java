/*
 * Remote callback object that receives update events and hands each one to the listener of the
 * instance's dialog. Most events are passed on unchanged. Restart request, version copied,
 * cancellation and incompatibility also release the instance through the instance manager, and
 * version copied additionally starts a second process from the copied location before the dialog
 * hears of it. If the manager cannot be reached while releasing after cancellation or
 * incompatibility, the user sees a warning box and the dialog is still notified. Being a
 * UnicastRemoteObject, it is exported when constructed, which is why the constructor can throw
 * RemoteException.
 */
package com.ca.client.updater;

import com.ca.LaunchArguments;
import com.ca.client.ui.Messages;
import com.ca.client.ui.MessageBox;
import com.ca.client.ui.UrlUtil;
import com.ca.client.updater.model.Version;

import java.io.File;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstanceUpdaterListener extends UnicastRemoteObject implements ConcurrentUpdaterListener {

    private static final transient Logger LOG = LoggerFactory.getLogger(InstanceUpdaterListener.class);

    private final InstanceImpl instance;
    private final InstanceManager instanceManager;

    /**
     * The instance is cast to InstanceImpl because its dialog, arguments and server connector are
     * used; any other Instance implementation fails here with ClassCastException.
     */
    public InstanceUpdaterListener(  Instance instance, InstanceManager instanceManager) throws RemoteException {
        this.instance = (InstanceImpl) instance;
        this.instanceManager = instanceManager;
    }


    @Override
    public void startCheckForUpdate() throws RemoteException {
        instance.getDialog().getListener().startCheckForUpdate();
    }

    @Override
    public void newVersionAvailable(UpdateDiff diff) throws RemoteException {
        instance.getDialog().getListener().newVersionAvailable(diff);
    }

    @Override
    public void validationOfClientFiles() throws RemoteException {
        instance.getDialog().getListener().validationOfClientFiles();
    }

    @Override
    public void switchFromCacheRequest() throws RemoteException {
        instance.getDialog().getListener().switchFromCacheRequest();
    }

    @Override
    public void restartRequest(Version oldVersion, Version newVersion) throws RemoteException {
        // The folder lock must be obtainable before the restart goes on; if it is not, the call
        // fails and the dialog never sees the request.
        if (!instanceManager.tryLockFolder(instance)) {
            throw new IllegalStateException("Incorrect instance state");
        }
        // The lock is released again before the dialog handles the restart.
        instanceManager.release(instance);
        instance.getDialog().getListener().restartRequest(oldVersion, newVersion);
    }

    @Override
    public void restartInitiated(String[] args, File tmpLocation) throws RemoteException {
         instance.getDialog().getListener().restartInitiated( args,  tmpLocation);
    }

    @Override
    public void versionIsActual() throws RemoteException {
        instance.getDialog().getListener().versionIsActual();
    }

    @Override
    public void updatingProgress(String file, long current, long max) throws RemoteException {
        instance.getDialog().getListener().updatingProgress(file, current, max);
    }

    @Override
    public void fileCopyStarted() throws RemoteException {
        instance.getDialog().getListener().fileCopyStarted();
    }

    @Override
    public void filesCopyProgress(String file, long current, long max) throws RemoteException {
         instance.getDialog().getListener().filesCopyProgress(file, current, max);
    }

    @Override
    public void notEnoughSpace(long required, long available) throws RemoteException {
        instance.getDialog().getListener().notEnoughSpace(required, available);
    }

    @Override
    public void error(String error, int category) throws RemoteException {
        instance.getDialog().getListener().error(error, category);
    }

    @Override
    public void cancelled(String reason) throws RemoteException {
        // The dialog is told first, so it learns of the cancellation even if releasing the
        // instance fails below.
        instance.getDialog().getListener().cancelled( reason);
        try {
            instanceManager.release(instance);
        } catch (RemoteException e) {
            MessageBox.showMessage(instance.getDialog(), 
                                   Messages.getInstance().getMessage("REMOTE_INSTANCE_MANAGER_DOWN"),
                                   Messages.getInstance().getMessage("INFO"),
                                   JOptionPane.WARNING_MESSAGE);
            LOG.error("Failed to connect to instance manager", e);
        }
    }

    @Override
    public void blocked() throws RemoteException {
        instance.getDialog().getListener().blocked();
    }

    @Override
    public void updatingStarted() throws RemoteException {
        instance.getDialog().getListener().updatingStarted();
    }

    @Override
    public void versionCopied(File location) throws RemoteException {
        // The arguments are copied so the running instance's own arguments stay unchanged. The
        // main argument keeps only its file name under the new location, e.g. main
        // /old/app/client.jar with location /new becomes /new/client.jar, and the app id becomes
        // the host and port of the server URL.
        LaunchArguments launchArguments = instance.getArgs().copy();
        File mainPath = new File(launchArguments.getMainArg());
        launchArguments.setMainArg(new File(location, mainPath.getName()).getAbsolutePath());
        launchArguments.setAppId(UrlUtil.getHostAndPort(instance.getServerConnector().getServerURL()));
        try {
            // Start failures are only logged; the instance is still released and the dialog still
            // told the version was copied.
            ProcessLauncher.startDetached(launchArguments.toArgs(), location);
        } catch (Exception e) {
            LOG.error("Error starting secondary instance", e);
        }
        instanceManager.release(instance);
        instance.getDialog().getListener().versionCopied( location);
    }

    @Override
    public void incompatible(String clientVersion, List list) throws RemoteException {
        try {
            // Release comes before the dialog is notified, and a failed release only shows a
            // warning, so the dialog is told in either case.
            instanceManager.release(instance);
        } catch (RemoteException e) {
            LOG.error("Failed to connect to instance Manager", e);
            MessageBox.showMessage(instance.getDialog(), 
                                   Messages.getInstance().getMessage("REMOTE_INSTANCE_MANAGER_DOWN"),
                                   Messages.getInstance().getMessage("INFO"),
                                   JOptionPane.WARNING_MESSAGE);
        }
        instance.getDialog().getListener().incompatible(clientVersion, list);
    }

    @Override
    public void entryPointReady(List entryPoints) throws RemoteException {
        instance.getDialog().getListener().entryPointReady(entryPoints);
    }

    @Override
    public void restartApproved(boolean withTempLocation) throws RemoteException {
        instance.getDialog().getListener().restartApproved(withTempLocation);
    }

    @Override
    public boolean acceptLicense(String host) throws RemoteException {
        return instance.getDialog().getListener().acceptLicense(host);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is identity of this object, not the remote-reference comparison inherited from
        // UnicastRemoteObject.
        return this == obj;
    }
}
