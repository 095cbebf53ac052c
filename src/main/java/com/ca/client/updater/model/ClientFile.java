/*
 * Immutable description of one file in a client installation: its relative path, its size and
 * checksum, string attributes such as the restart flag, and optionally the download group it came
 * from. Equality and hashing use path, data and attributes but not group, so the same file listed
 * loose or inside a group compares equal.
 */
package com.ca.client.updater.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ClientFile implements Serializable {

    private final String path;
    private final FileData data;
    private final Map attributes;
    private final FileGroup group;

    public ClientFile(String path, FileData data) {
        this(path, data, null);
    }

    public ClientFile(String path, FileData data, Map attributes) {
        this(path, data, attributes, null);
    }

    public ClientFile(String path, FileData data, Map attributes,
            FileGroup group) {
        Objects.requireNonNull(path, "Client path is null");
        Objects.requireNonNull(data, "Correct file data is null");
        this.path = path;
        this.data = data;
        // A null map becomes an empty one, so getAttributes never returns null. A supplied map is
        // wrapped, not copied, so later changes made through the caller's reference still show
        // here.
        this.attributes = Collections.unmodifiableMap(attributes == null ? new HashMap()
                : attributes);
        this.group = group;
    }

    public String getPath() {
        return path;
    }

    public FileData getData() {
        return data;
    }

    public Map getAttributes() {
        return attributes;
    }

    public FileGroup getGroup() {
        return group;
    }

    /**
     * Attribute values are cast to String, so a non-String value throws ClassCastException; a
     * missing key gives null, which counts as false. Example: "TRUE" or "true" yields true, "yes"
     * yields false.
     */
    public boolean isRestart() {
        return "true".equalsIgnoreCase((String) getAttributes().get(ClientStructure.RESTART_KEY));
    }

    public boolean isIgnoreIfExists() {
        return "true".equalsIgnoreCase((String) getAttributes().get("ignore-if-exists"));
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Group is left out of the hash, matching equals, so files differing only by group land in
        // the same bucket.
        result = prime * result + path.hashCode();
        result = prime * result + data.hashCode();
        result = prime * result + (attributes == null ? 0 : attributes.hashCode());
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
        ClientFile other = (ClientFile) obj;
        if (!path.equals(other.path)) {
            return false;
        }
        if (!data.equals(other.data)) {
            return false;
        }
        if (attributes == null) {
            if (other.attributes != null) {
                return false;
            }
        } else if (!attributes.equals(other.attributes)) {
            return false;
        }
        return true;
    }

}
