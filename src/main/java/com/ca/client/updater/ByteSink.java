/*
 * Receives single bytes or array ranges and yields a BigInteger.
 */
package com.ca.client.updater;

import java.math.BigInteger;

public interface ByteSink {
    
    void writeByte(byte b);
    
    void writeBytes(byte[] data, int offset, int length);
    
    BigInteger toBigInteger();
}
