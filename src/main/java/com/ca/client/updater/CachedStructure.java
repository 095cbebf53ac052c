/*
 * Wraps a client structure with the time it was last used, the server it came from and an optional
 * label. The structure is fixed; the other fields can be changed, but the time and server setters
 * reject null, as the constructor does, while the label may be null. Ordering is by last use,
 * newest first, so a sorted collection of these starts with the most recently used structure.
 */
package com.ca.client.updater;

import com.ca.client.updater.model.ClientStructure;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * Cached Structure - additional information about structure
 * like last usage, server, label.
 */
public final class CachedStructure implements Serializable, Comparable {

    private final ClientStructure structure;
    private Date lastUsage = null;
    private String server;
    private String label;

    public CachedStructure(ClientStructure structure, Date lastUsage, String server, String label) {
        Objects.requireNonNull(structure, "Client Structure is null");
        Objects.requireNonNull(lastUsage, "Last Usage is null");
        Objects.requireNonNull(server, "Server is null");
        this.structure = structure;
        this.lastUsage = lastUsage;
        this.server = server;
        this.label = label;
    }

    public int compareByLastUsage(CachedStructure o) {
        // Negating the date comparison reverses the order: a later date compares as smaller, so it
        // sorts first.
        return lastUsage.compareTo(o.lastUsage) * (-1);
    }

    public Date getLastUsage() {
        return lastUsage;
    }

    public void setLastUsage(Date lastUsage) {
        Objects.requireNonNull(lastUsage, "Last Usage is null");
        this.lastUsage = lastUsage;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        Objects.requireNonNull(server, "Server is null");
        this.server = server;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public ClientStructure getStructure() {
        return structure;
    }

    @Override
    public int compareTo(Object o) {
        // The raw Comparable forces a cast; any argument that is not a CachedStructure fails with
        // ClassCastException.
        return compareByLastUsage((CachedStructure) o);
    }

}
