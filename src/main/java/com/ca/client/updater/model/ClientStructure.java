/*
 * Immutable snapshot of a client installation at one version: loose files, download groups and a
 * flattened set of every file from both. The constructor copies the inputs, walks the groups first
 * and then the loose files, rejects any path seen twice, sums file sizes and rewraps grouped files
 * so each carries its group. Equality and hashing use only the version and the flattened set.
 */
package com.ca.client.updater.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ClientStructure implements Serializable {

    public static final String RESTART_KEY = "restart";
    public static final String CHMOD_KEY = "chmod";

    private final Version version;
    private final Collection files; //ClientFile
    private final Collection downloads;//FileGroup
    private final Collection allFiles; //ClientFile
    /**
     * Sum of data sizes over every file in groups and loose files, computed once in the
     * constructor.
     */
    private final long totalSize;

    public ClientStructure(Version version, Collection files,
            Collection downloads) {
        if (version == null) {
            throw new NullPointerException("version is null");
        }
        if (files == null) {
            throw new NullPointerException("files collection is null");
        }

        this.version = version;
        this.files = Collections.unmodifiableList(new ArrayList(files));
        // downloads is not null-checked above, so a null collection fails here with
        // NullPointerException from the ArrayList copy.
        this.downloads = Collections.unmodifiableList(new ArrayList(downloads));

        // paths enforces unique paths across groups and loose files together; fileSet gathers the
        // flattened result.
        Set fileSet = new HashSet();
        Set paths = new HashSet();
        long size = 0;

        Iterator it = downloads.iterator();
        while (it.hasNext()) {
            final FileGroup fileGroup = (FileGroup) it.next();
            Iterator it2 = fileGroup.getFiles().iterator();
            while (it2.hasNext()) {
                ClientFile clientFile = (ClientFile) it2.next();
                final String cp = clientFile.getPath();
                // Set.add returns false for a path already seen, whether in an earlier group or
                // this one. Example: two groups both listing lib/a.jar throw
                // IllegalArgumentException on the second.
                if (!paths.add(cp)) {
                    throw new IllegalArgumentException("Duplicate file path in client structure: " + cp);
                }
                size += clientFile.getData().size;
                // A new ClientFile is built with the same path, data and attributes plus this
                // group, so getAllFiles reports the owning group; since equality ignores group, it
                // still equals the original.
                fileSet.add(new ClientFile(clientFile.getPath(),
                        clientFile.getData(), clientFile.getAttributes(),
                        fileGroup));
            }
        }

        // Loose files are checked against paths already taken by grouped files and added as given,
        // keeping whatever group they hold.
        it = files.iterator();
        while (it.hasNext()) {
            ClientFile clientFile = (ClientFile) it.next();
            final String cp = clientFile.getPath();
            if (!paths.add(cp)) {
                throw new IllegalArgumentException("Duplicate file path in client structure: " + cp);
            }
            size += clientFile.getData().size;
            fileSet.add(clientFile);
        }

        this.totalSize = size;
        // The flattened set is a HashSet, so its iteration order is not tied to the input order.
        this.allFiles = Collections.unmodifiableSet(fileSet);
    }

    public Version getVersion() {
        return version;
    }

    public Collection<ClientFile> getAllFiles() {
        return allFiles;
    }

    /**
     * Returns files without groups
     */
    public Collection<ClientFile> getFiles() {
        return files;
    }

    /**
     * Returns the file groups
     */
    public Collection<FileGroup> getDownloads() {
        return downloads;
    }

    public long getTotalSize() {
        return totalSize;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // version and allFiles are set non-null in the constructor. Two structures with equal
        // versions and the same flattened files are equal even if those files were split
        // differently between groups and loose entries.
        result = prime * result + ((version == null) ? 0 : version.hashCode());
        result = prime * result + ((allFiles == null) ? 0 : allFiles.hashCode());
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
        ClientStructure other = (ClientStructure) obj;
        if (version == null) {
            if (other.version != null) {
                return false;
            }
        } else if (!version.equals(other.version)) {
            return false;
        }
        if (allFiles == null) {
            if (other.allFiles != null) {
                return false;
            }
        } else if (!allFiles.equals(other.allFiles)) {
            return false;
        }
        return true;
    }
}
