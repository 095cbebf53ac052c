/*
 * Receives the result of a client structure request as an RMI-exported callback and passes it on.
 * A received structure is stored on the updater and then validated. Incompatibility reports and
 * license prompts go to the UpdaterListener. A failure is turned into a localized message and an
 * exit code for that listener. Both success and fail call updater.checkCancelled() before acting,
 * and a RemoteException from any of these remote calls is logged and not rethrown.
 */
package com.ca.client.updater;

import com.ca.client.ui.Messages;
import com.ca.client.updater.model.ClientStructure;
import com.ca.client.updater.model.NamedItems;
import com.ca.client.updater.xml.StructureException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultClientStructureListener extends UnicastRemoteObject implements ClientStructureListener {
    private static final transient Logger LOG = LoggerFactory.getLogger(DefaultClientStructureListener.class);

    protected ClientUpdater updater;
    protected UpdaterListener client;

    /**
     * Extending UnicastRemoteObject exports the object as soon as it is constructed, which is why
     * the constructor declares RemoteException.
     */
    public DefaultClientStructureListener(final ClientUpdater updater, final UpdaterListener client) throws RemoteException {
        this.updater = updater;
        this.client = client;
    }

    /**
     * The structure is stored on the updater before validateClient runs; if a remote call fails,
     * the later steps are skipped and the error is only logged.
     */
    public void success(final ClientStructure cs) {
        try {
            this.updater.checkCancelled();
            this.updater.setStructure(cs);
            LOG.info("Client structure received");
            this.updater.validateClient(cs);
        } catch (RemoteException e) {
            LOG.error("Error calling remote instance", e);
        }
    }

    @Override
    public void incompatible(NamedItems namedItems) {
        try {
            this.client.incompatible(namedItems.getName(), namedItems.getItems());
        } catch (RemoteException e) {
            LOG.error("Error calling remote instance", e);
        }
    }

    @Override
    public boolean acceptLicense(final String message) {
        // Starts as false, so a failed remote call counts as the license being declined.
        boolean accepted = false;
        try {
            accepted = this.client.acceptLicense(message);
        } catch (RemoteException e) {
            LOG.error("Error calling remote instance", e);
        }
        return accepted;
    }

    @Override
    public void fail(final Throwable cause) {
        LOG.warn("Failed to request client structure. Reason: " + cause);
        String niceMessage;
        // Only the 406 branch (exit code 1) and the 403 branch (exit code 2) change this; 503,
        // 509, time-outs, invalid servers and unknown causes keep 0.
        int exitCode = 0;
        // The checks run top to bottom and the first match wins, matching on a substring of the
        // message; for example, an IOException whose message contains "Server returned HTTP
        // response code: 406" selects the EULA warning with exit code 1.
        if (cause instanceof IOException && cause.getMessage() != null && cause.getMessage().contains("response code: 406")) {
            niceMessage = Messages.getInstance().getMessage("LICENCE_EULA_WARNING");
            exitCode = 1;
        } else if (cause instanceof IOException && cause.getMessage() != null && cause.getMessage().contains("response code: 403")) {
            niceMessage = Messages.getInstance().getMessage("CLIENT_DISABLED_ERROR");
            exitCode = 2;
        } else if (cause instanceof IOException && cause.getMessage() != null && cause.getMessage().contains("response code: 503")) {
            niceMessage = Messages.getInstance().getMessage("PAM_STARTING_UP_ERROR");
        } else if (cause instanceof IOException && cause.getMessage() != null && cause.getMessage().contains("response code: 509")) {
            niceMessage = Messages.getInstance().getMessage("PAM_NODE_SYNCING_ERROR");
        } else if (cause instanceof ConnectException && cause.getMessage() != null && cause.getMessage().contains("timed out")) {
            niceMessage = Messages.getInstance().getMessage("CONNECT_TIME_OUT");
        } else if (cause instanceof FileNotFoundException || cause instanceof StructureException || cause instanceof UnknownHostException) {
            niceMessage = Messages.getInstance().getMessage("CONNECT_INVALID_SERVER");
        } else {
            LOG.error("Loading client structure failed by unknown reason", cause);
            // The cause's own message, which may be null, is passed as the argument of the generic
            // message.
            niceMessage = Messages.getInstance().getMessage("UPDATE_CHECKING_ERROR", cause.getMessage());
        }
        try {
            this.updater.checkCancelled();
            this.client.error(niceMessage, exitCode);
        } catch (RemoteException e) {
            LOG.error("Error calling remote instance", e);
        }
    }

    /**
     * An argument that is not a ClientStructure makes the cast fail with ClassCastException.
     */
    @Override
    public void success(Object cs) throws RemoteException {
        // Untyped callback; delegates to success(ClientStructure)
        success((ClientStructure) cs);
    }
}
