/*
 * Pairs a file entry with the path where its copy is stored, and tells whether that path lies in
 * the cache directory. Both parts are required; the constructor rejects null for either.
 */
package com.ca.client.updater;

import java.io.Serializable;
import java.util.Objects;

/**
 * Structured File combined with information about where
 * file is placed.
 */
public final class CachedFile implements Serializable {
    private final FileEntry file;
    private final String cachedPath;

    public CachedFile(FileEntry file, String cachedPath) {
        Objects.requireNonNull(file, "Structured file is null");
        Objects.requireNonNull(cachedPath, "Cached path is null");
        this.file = file;
        this.cachedPath = cachedPath;
    }

    public FileEntry getFile() {
        return file;
    }

    public String getCachedPath() {
        return cachedPath;
    }

    /**
     * The match is a case-insensitive prefix test against the cache directory name, so any casing
     * of that leading segment counts as cached.
     */
    public boolean isInCache() {
        return cachedPath.toLowerCase().startsWith(FileSystemInstallationConnector.CACHE_DIR_NAME.toLowerCase());
    }

}
