/*
 * Remote view of one file: its path, a stream of its content and its size.
 */
package com.ca.client.updater;

import java.io.InputStream;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface FileSource extends Remote {

    String getPath() throws RemoteException;

    InputStream getInputStream() throws RemoteException;

    long getSize() throws RemoteException;

}
