/*
 * Properties whose keys() enumerates a snapshot of the keys in natural order, built from a new
 * TreeSet on each call. All keys must be mutually comparable, otherwise building the set throws
 * ClassCastException.
 */
package com.ca.client.updater;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeSet;

class SortedProperties extends Properties {

    private static final long serialVersionUID = -8085366985936786200L;
    final FileSystemInstallationConnector owner;

    SortedProperties(FileSystemInstallationConnector owner) {
        super();
        this.owner = owner;
    }

    @Override
    public synchronized Enumeration keys() {
        return Collections.enumeration(new TreeSet(super.keySet()));
    }

}
