package com.ca.client.updater.connectors;

import com.ca.client.updater.ByteSinkProvider;
import com.ca.client.updater.ClientStructureListener;
import com.ca.client.updater.IterableActionListener;
import com.ca.client.updater.UpdateDiff;

import java.net.URL;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ServerConnector extends Remote {
    /**
     * Requests the structure of client files.
     *
     * @param hostClient client that will receive responses
     * @throws RemoteException if the remote call fails
     */
    void requestClientStructure(ClientStructureListener hostClient) throws RemoteException;

    /**
     * Requests client diffs.
     *
     * @param updatePlan planned updates
     * @param hostClient client that will receive responses
     */
    void requestDiffs(UpdateDiff updatePlan, IterableActionListener hostClient) throws RemoteException;

    ByteSinkProvider checkSumCalculatorProvider() throws RemoteException;

    /**
     * Returns the url of the server.
     */
    URL getServerURL() throws RemoteException;
}
