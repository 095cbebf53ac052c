/*
 * A serializable InputStream that forwards every read to an RMIInputStreamInterf delegate, so a
 * stream can be passed over RMI and read on the far side.
 */
package com.ca.client.updater;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public class RemoteInputStream extends InputStream implements Serializable {

    RMIInputStreamInterf delegate;

    public RemoteInputStream(RMIInputStreamInterf delegate) {
        this.delegate = delegate;
    }

    @Override
    public int read() throws IOException {
        return this.delegate.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int maxLength) throws IOException {
        byte[] chunk = this.delegate.readBytes(maxLength);

        // A null chunk from the delegate marks the end of the stream and is reported as -1.
        if (chunk == null) {
            return -1;
        }

        int length = chunk.length;

        System.arraycopy(chunk, 0, buffer, offset, length);

        // Returns the size of the chunk received, which the delegate chose.
        return length;
    }


    @Override
    public void close() throws IOException {
        super.close();
    }

}
