/*
 * Creates a separate MD5 digest for each sink, so checksums never share state. A missing MD5
 * algorithm is rethrown as a RuntimeException.
 */
package com.ca.client.updater.connectors;

import com.ca.client.updater.ByteSink;
import com.ca.client.updater.ByteSinkProvider;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5ChecksumProvider implements ByteSinkProvider {

    @Override
    public ByteSink getSink() {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return new Md5Checksum(this, digest);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
