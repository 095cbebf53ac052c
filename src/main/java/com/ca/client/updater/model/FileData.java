/*
 * Immutable size and checksum pair identifying a file's content. The constructor rejects a null
 * checksum, a negative size and a negative checksum; equality requires both fields equal, and the
 * hash mixes the checksum's hash with both halves of the 64-bit size.
 */
package com.ca.client.updater.model;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Objects;

public class FileData implements Serializable {

    private static final long serialVersionUID = 8679066969607905462L;
    public final long size;
    public final BigInteger checksum;

    public FileData(long size, BigInteger checksum) {
        Objects.requireNonNull(checksum, "CheckSum is null");
        if (size < 0) {
            throw new IllegalArgumentException("Negative size");
        }
        // compareTo above 0 means the checksum is below zero; a zero checksum is allowed.
        if (BigInteger.ZERO.compareTo(checksum) > 0) {
            throw new IllegalArgumentException("Negative checkSum");
        }
        this.size = size;
        this.checksum = checksum;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + checksum.hashCode();
        // XOR of the high and low 32 bits of the size, so the upper half also affects the hash.
        result = prime * result + (int) (size ^ (size >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        FileData other = (FileData) obj;
        if (size != other.size) {
            return false;
        }
        if (!checksum.equals(other.checksum)) {
            return false;
        }
        return true;
    }

}
