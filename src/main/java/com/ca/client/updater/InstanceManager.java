/*
 * Remote contract of the coordinator that instances reach through the RMI registry under
 * INSTANCE_MANAGER_RMI_NAME followed by the port. It hands each registered instance a
 * ClientUpdater and arbitrates an update lock and a folder lock by owner. It runs cache tasks only
 * while no update holds the lock. It also starts the registry and returns the registry's port.
 */
package com.ca.client.updater;

import com.ca.client.updater.connectors.PortException;

import java.io.IOException;
import java.rmi.AlreadyBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface InstanceManager extends Remote {

    public static final String INSTANCE_MANAGER_RMI_NAME = "instanceManager";

    public ClientUpdater manageInstance(Instance instance) throws RemoteException;

    public void unmanageInstance(Instance instance) throws RemoteException;

    public boolean tryLock(Instance owner, Runnable runnable) throws RemoteException;

    public boolean isLocked(Instance owner) throws RemoteException;

    public void release(Instance owner) throws RemoteException;

    public boolean tryLockFolder(Instance owner) throws RemoteException;

    public void doInUnlockedCache(UpdateTask onUnlockedCache) throws UpdateException, RemoteException;

    public void restart(final Instance owner, final boolean keepServer) throws IOException, UpdateException;

    public int start() throws PortException, IOException, AlreadyBoundException;

}
