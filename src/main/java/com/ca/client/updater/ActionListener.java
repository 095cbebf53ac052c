/*
 * Remote callback that receives either an action's result object or its failure.
 */
package com.ca.client.updater;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ActionListener extends Remote {
    void success(Object t) throws RemoteException;

    void fail(Throwable t) throws RemoteException;
}
