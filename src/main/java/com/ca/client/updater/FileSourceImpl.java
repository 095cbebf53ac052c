/*
 * Returns a path, a stream and a size that are fixed at construction. Exporting through
 * UnicastRemoteObject makes these getters callable over RMI.
 */
package com.ca.client.updater;

import java.io.InputStream;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class FileSourceImpl extends UnicastRemoteObject implements FileSource {

    private final String path;
    private final InputStream inputStream;
    private final long size;

    public FileSourceImpl(final String path, final InputStream inputStream, final long size) throws RemoteException {
        this.path = path;
        this.inputStream = inputStream;
        this.size = size;
    }

    @Override
    public String getPath() {
        return this.path;
    }

    @Override
    public InputStream getInputStream() {
        // Hands back the same stream on every call without opening or closing it, so the reader
        // owns its position and its closing.
        return this.inputStream;
    }

    @Override
    public long getSize() {
        return this.size;
    }

}
