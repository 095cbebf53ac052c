/*
 * Remote contract for reading a stream in chunks or single bytes and closing it.
 */
package com.ca.client.updater;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RMIInputStreamInterf extends Remote { 
    
    byte[] readBytes(int size) throws IOException, RemoteException;

    public int read() throws IOException, RemoteException; 

    public void close() throws IOException, RemoteException;
}
