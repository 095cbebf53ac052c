/*
 * Collects bytes into an MD5 MessageDigest and returns the result as a non-negative BigInteger.
 */
package com.ca.client.updater.connectors;

import com.ca.client.updater.ByteSink;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Used to calculate checksum
 */
class Md5Checksum implements ByteSink {
    final MessageDigest digest;
    final Md5ChecksumProvider provider;

    Md5Checksum(Md5ChecksumProvider provider, MessageDigest digest) {
        this.provider = provider;
        this.digest = digest;
    }

    @Override
    public BigInteger toBigInteger() {
        // digest() finishes the hash and resets the digest, so a second call returns the hash of
        // no input.
        byte[] bytes = digest.digest();
        BigInteger bigInteger = new BigInteger(bytes);
        // The byte array is read as a signed number, so a negative result is shifted up by
        // 256^length. For example, the single byte 0xFF reads as -1, and -1 + 256 gives 255.
        if (bigInteger.signum() < 0) {
            bigInteger =
                    bigInteger.add(new BigInteger("100", 16).pow(bytes.length));
        }
        return bigInteger;
    }

    @Override
    public void writeByte(byte b) {
        digest.update(b);
    }

    @Override
    public void writeBytes(byte[] bytes, int off, int len) {
        digest.update(bytes, off, len);
    }

}
