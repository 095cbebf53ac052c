/*
 * Adds remote notices of incompatible named items and a license acceptance query to the result
 * callback.
 */
package com.ca.client.updater;

import com.ca.client.updater.model.NamedItems;

import java.rmi.RemoteException;

public interface ClientStructureListener extends ActionListener {
    void incompatible(NamedItems names) throws RemoteException;

    boolean acceptLicense(String license) throws RemoteException;
}
