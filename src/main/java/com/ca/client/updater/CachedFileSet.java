/*
 * Holds an immutable set of stored files keyed by FileEntry, with the total byte size and the
 * cached share fixed once in the constructor. Set operations never change an instance; union and
 * difference build a new set through the same constructor, so both sizes are always recomputed for
 * the result. Lookups, membership tests and the read-only key view all go through the same map, so
 * equality of FileEntry decides what counts as the same file.
 */
package com.ca.client.updater;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Cached file set is collection of files (structured) with place where they are
 * located, with additional information (total size, cached size) calculated
 * on create.
 */
public class CachedFileSet implements Serializable {

    /**
     * Keyed by FileEntry, so entries that differ only in the ignoreIfExists flag collapse into one.
     */
    private final Map<FileEntry, CachedFile> entries = new HashMap<FileEntry, CachedFile>();
    private final long totalSize;
    private final long cachedSize;

    public static CachedFileSet empty() {
        return new CachedFileSet(Collections.<CachedFile>emptyList());
    }

    /**
     * Later elements replace earlier ones with an equal key, so the sizes below count each
     * distinct entry only once.
     */
    public CachedFileSet(Collection<CachedFile> cachedFiles) {
        for (CachedFile cf : cachedFiles) {
            entries.put(cf.getFile(), cf);
        }
        long size = 0;
        long cachedSize = 0;
        Collection<CachedFile> fileCol = entries.values();
        // Every entry adds its size to the total; only those whose stored path passes isInCache
        // also add it to the cached size. Example: entries of 100 and 40 bytes, only the second in
        // the cache, give total 100+40=140 and cached 40.
        for (CachedFile cf : fileCol) {
            size += cf.getFile().getFileData().size;
            if (cf.isInCache()) {
                cachedSize += cf.getFile().getFileData().size;
            }
        }
        totalSize = size;
        this.cachedSize = cachedSize;
    }

    public boolean containsFile(FileEntry key) {
        return entries.containsKey(key);
    }

    public CachedFile getEntry(FileEntry key) {
        return entries.get(key);
    }

    public Set<FileEntry> getPaths() {
        return Collections.unmodifiableSet(entries.keySet());
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getCachedSize() {
        return cachedSize;
    }

    /**
     * The other set is copied in after this one, so on an equal key the other set's stored path
     * wins.
     */
    public CachedFileSet union(CachedFileSet other) {

        Map<FileEntry, CachedFile> items = new HashMap<FileEntry, CachedFile>(entries);
        items.putAll(other.entries);

        return new CachedFileSet(items.values());
    }

    /**
     * Removal compares only FileEntry keys, not stored paths; an entry stored at a different path
     * in the other set is still dropped from the result.
     */
    public CachedFileSet difference(CachedFileSet other) {

        Set<FileEntry> diff = new HashSet<FileEntry>(entries.keySet());
        diff.removeAll(other.entries.keySet());

        List<CachedFile> result = new ArrayList<CachedFile>(diff.size());
        for (FileEntry fe : diff) {
            result.add(entries.get(fe));
        }

        return new CachedFileSet(result);
    }

}
