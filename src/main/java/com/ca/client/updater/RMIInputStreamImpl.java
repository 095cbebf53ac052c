/*
 * Exposes a local input stream over RMI so a remote caller can read it in chunks or byte by byte
 * and close it. Chunk reads go through one buffer kept across calls.
 */
package com.ca.client.updater;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class RMIInputStreamImpl extends UnicastRemoteObject implements RMIInputStreamInterf { 
   
    private InputStream in;
    private byte buffer[];
    public RMIInputStreamImpl(InputStream in) throws IOException { 
        this.in = in; 
    } 
 
    @Override
    public void close() throws IOException, RemoteException {
         in.close(); 
    }

    @Override
    public int read() throws IOException, RemoteException { 
        return in.read(); 
    }
    

    @Override
    public byte[] readBytes(int size) throws IOException, RemoteException {
        // The buffer is reallocated only when the requested size changes, so repeated reads of one
        // size reuse it.
        if(buffer == null || buffer.length != size) {
            buffer = new byte[size];
        }
        int read = in.read(buffer);
        if(read < 0) {
            // End of stream is signalled by null, not by an empty array.
            return null;
        } else {
            if(read == size) {
                // A full read returns the kept buffer itself, so a caller in the same process sees
                // it overwritten by the next call.
                return buffer;
            } else {
                // A short read returns a copy trimmed to the bytes read, e.g. 1000 bytes read into
                // a 4096 buffer give a 1000-byte array.
                byte toReturn[] = new byte[read];
                System.arraycopy(buffer, 0, toReturn, 0, read);
               return toReturn; 
            }
           
        }
    }    
 
     

}
