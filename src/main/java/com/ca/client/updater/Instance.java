/*
 * Remote contract for one launcher instance, called by the instance manager and by other processes
 * over RMI. Each instance is identified by its UUID, which the manager compares to match
 * instances. An instance carries its launch arguments, its lifecycle state and its server
 * connector. It can be started, stopped, restarted with a new command, or asked to try continuing.
 */
package com.ca.client.updater;

import com.ca.LaunchArguments;
import com.ca.client.updater.connectors.ServerConnector;

import java.io.File;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.UUID;

public interface Instance extends Remote {
    public UUID getUUID() throws RemoteException;

    public LaunchArguments getArgs() throws RemoteException;

    public InstanceState getState() throws RemoteException;

    public void setState(InstanceState state) throws RemoteException;

    public ServerConnector getServerConnector() throws RemoteException;

    public boolean isMainProcess() throws RemoteException;

    public void setServerConnector(ServerConnector serverConnector) throws RemoteException;

    public void start(String[] args) throws RemoteException;

    public void stop() throws RemoteException;

    public void restart(final String[] command, File currentDir) throws RemoteException;

    public UpdaterListener getUpdaterListener() throws RemoteException;

    public void tryContinue() throws RemoteException;
}
