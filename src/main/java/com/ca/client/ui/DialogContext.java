/*
 * Implements the update flow's UpdateState callbacks on top of the launcher dialog. It covers page
 * switching, the busy indicator, connecting, starting an update, restart confirmation and address
 * history. connect builds an HttpServerConnector with a certificate trust manager and runs
 * ConnectTask, and proceed runs UpdateTask. Both workers report failures through reportError. The
 * connector field is null until connect succeeds, and ConnectTask and getSecurity read it, so
 * connect must come first.
 */
package com.ca.client.ui;

import com.ca.LaunchArguments;
import com.ca.client.proxy.ProxyManager;
import com.ca.client.proxy.pac.PacConfig;
import com.ca.client.security.CertificateStore;
import com.ca.client.security.CertificateTrustManager;
import com.ca.client.updater.FileSystemInstallationConnector;
import com.ca.client.updater.InstanceState;
import com.ca.client.updater.ProcessLauncher;
import com.ca.client.updater.UpdateException;
import com.ca.client.updater.UpdateDiff;
import com.ca.client.updater.connectors.HttpServerConnector;
import com.ca.client.updater.model.Version;
import com.ca.client.ui.update.BasePage;
import com.ca.client.ui.update.UpdateState;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.swing.JOptionPane;

/**
 * Represents context of update dialog.
 *
 */
class DialogContext implements UpdateState {

    /* The Xsuite launcher dialog */
    final LauncherXsuiteDialog dialog;

    /* The connector to http server. Used to request client structure and
     * other commands. Used by client updater as well */
    HttpServerConnector connector;

    /**
     * DialogContext constructor.
     * 
     * @param dlg launcher dialog.
     */
    DialogContext(LauncherXsuiteDialog dlg) {
        this.dialog = dlg;
    }

    @Override
    public void showPage(BasePage currentState) {
        // currentState is set before switching, so the continue, back and window-open listeners
        // act on the page now shown.
        dialog.currentState = currentState;
        dialog.switchTo(currentState);
    }

    @Override
    public void setBusy(boolean busy) {
        dialog.setLoadingVisible(busy);
    }

    @Override
    public void proceed() {
        LauncherXsuiteDialog.LOG.trace("Update approved");
        // A fresh worker is created per call, since a SwingWorker runs only once.
        new UpdateTask(this).execute();
    }

    @Override
    public UpdateDiff getUpdateInfo() {
        return dialog.newVersion;
    }

    @Override
    public LaunchArguments getEnvironment() {
        try {
            return dialog.instance.getArgs();
        } catch (RemoteException e) {
            LauncherXsuiteDialog.LOG.error("", e);
        }
        // Returns null when the instance cannot be reached, so callers must handle a null
        // environment.
        return null;
    }

    @Override
    public void showMessage(String message) {
        try {
            // Starts a separate client process. It takes the file name of the current main
            // argument, resolves that name under the installation root and passes the message as
            // the app id. For example, main argument "/a/b/client.jar" becomes root + separator +
            // "client.jar".
            File clientFile = new File(
                    dialog.instance.getArgs().getMainArg());

            String installedClientPath = FileSystemInstallationConnector
                    .getInstallationRoot() + File.separator
                    + clientFile.getName();

            LaunchArguments newClientArgs =
                    new LaunchArguments(
                            new String[] { installedClientPath });
            newClientArgs.setAppId(message);

            ProcessLauncher.startDetached(newClientArgs.toArgs(),
                    FileSystemInstallationConnector.getRootDirectory());
        } catch (Exception e) {
            // Any failure while building the arguments or starting the process is only logged.
            LauncherXsuiteDialog.LOG.error("Error opening new PAM client for "
                    + message, e);
        }
    }

    @Override
    public Version getLocalVersion() {
        return FileSystemInstallationConnector.getClientVersion();
    }

    @Override
    public void exit() {
        dialog.exit(false);
    }

    @Override
    public void refresh() {
        try {
            // A remote failure while stopping is printed and otherwise ignored.
            dialog.instance.stop();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showError(String error) {
        LauncherXsuiteDialog.LOG.info("Reshowing Launcher dialog with message "+error);
        // Order: reload the current page, restart the instance, then show the error only if one
        // was given.
        dialog.currentState.load();
        dialog.startInstance();
        if (error != null) {
            dialog.setStatus(error, JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    public void setRestart(boolean b) {
        LauncherXsuiteDialog.LOG.trace("Restart approved. autoConnect = " + b);
        try {
            dialog.updaterSettings.confirm(b);
        } catch (UpdateException e) {
            // An UpdateException while confirming shows a localized restart-blocked status instead
            // of propagating.
            dialog.setStatus(
            		Messages.getInstance().getMessage("RESTART_BLOCKED"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    public void back() {
        try {
            // The instance is marked as browser-shown before closing. A remote failure is printed
            // but does not stop the dialog from closing.
            dialog.instance.setState(
                    InstanceState.BROWSER_SHOWN);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        dialog.closeDialog();
    }

    @Override
    public void setStatus(String message) {
        dialog.setStatus(message, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Perform connection to server.
     * 
     * @param address Host name to connect to.
     * @param mode Connection mode to save.
     */
    @Override
    public void connect(String address, String mode) {
        try {
            // Parsing comes first, so an invalid address stops the method before the mode is saved
            // or any connector is built.
            dialog.launcherUrl = UrlUtil.parseSafe(address);

            // The mode is saved and the proxy applied before the trust manager and connector are
            // created, so the connection uses the current proxy settings.
            dialog.clientSettings.saveMode(mode);
            ProxyManager.setProxy(dialog.clientSettings.getProxySettings().getProxy());
            String keystoreLocation = CertificateStore.getKeystoreLocation();
            // The keystore path is resolved under the root directory. A null location passes a
            // null file to the trust manager.
            CertificateTrustManager tm = new CertificateTrustManager(
                    dialog,
                    UrlUtil.getHostAndPort(
                            dialog.launcherUrl
                    ),
                    keystoreLocation != null ? new File(
                            FileSystemInstallationConnector.
                                getRootDirectory(),
                            keystoreLocation) : null
                    );
            connector = new HttpServerConnector(dialog.launcherUrl, new PacConfig(), tm, FileSystemInstallationConnector.getClientVersion());
            // connect returns at once; the connection check continues in the background.
            new ConnectTask(this).execute();
        } catch (UrlFormatException ufe) {
            LauncherXsuiteDialog.LOG.info("Invalid Address: "+ufe);
            dialog.setStatus(ufe.getMessage(), JOptionPane.ERROR_MESSAGE);
        } catch (CertificateException | KeyStoreException | NoSuchAlgorithmException e) {
            LauncherXsuiteDialog.LOG.info("", e);
            dialog.setStatus(Messages.getInstance().getMessage(
            	"CERTIFICATE_ERROR", e.toString()),
                JOptionPane.ERROR_MESSAGE);
        } catch (IOException e) {
            LauncherXsuiteDialog.LOG.info("", e);
            dialog.setStatus(Messages.getInstance().getMessage(
            	"UPDATE_ERROR", e.getMessage()),
                JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    public String[] getAddressHistory() {
        // The history is fetched twice, and the array is sized by the second call.
        return dialog.clientSettings.getAddressHistory().toArray(
                new String[dialog.clientSettings.getAddressHistory().size()]);
    }

    @Override
    public String getSavedMode() {
        // Falls back to "WEB" when no mode has been saved.
        return dialog.clientSettings.getConnectionMode() == null ? "WEB" :
            dialog.clientSettings.getConnectionMode();
    }

    @Override
    public String getSavedAddress() {
        try {
            return dialog.instance.getArgs().getAppId();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Stores the current launcher address unless it matches the saved one.
     */
    @Override
    public void reset() {
        // Nothing is stored before a launcher URL exists. Otherwise the host and port are compared
        // with the saved app id. When both are the same string the method returns early; otherwise
        // the host and port are added to the history.
        if (null != dialog.launcherUrl) {
            String newAddress = getSavedAddress();
            String url = UrlUtil.getHostAndPort(
                    dialog.launcherUrl
            );
            // same address, no reset needed
            if (null != newAddress && newAddress.equals(url)) {
                return;
            }
            dialog.clientSettings.addAddress(url);
        }
    }

    @Override
    public CertificateTrustManager getSecurity() {
        // Relies on connect having assigned connector, which is null before that.
        return connector.getTrustManager();
    }

    @Override
    public Window getWindow() {
        return dialog;
    }

    /**
     * Reports unexpected errors. Shows given error message and logs error
     * stack.
     * 
     * @param message Error message to show.
     * @param error Throwable containing error stack trace.
     */
    void reportError(String message, Throwable error) {
        // The full stack goes to the log, while the user sees only the message as an error status.
        LauncherXsuiteDialog.LOG.error(message, error);
        dialog.setStatus(message, JOptionPane.ERROR_MESSAGE);
    }
}
