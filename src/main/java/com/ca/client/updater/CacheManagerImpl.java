/*
 * Tracks every client file both by content identity and by current on-disk location, and moves
 * files between their install paths and a cache storage so several client structures can share
 * files and be switched quickly. The constructor loads the persisted structure list, scans stored
 * files and deletes stored files that no structure references. From then on, the two file maps and
 * the per-structure file sets are kept in step through moveFile, addFile and invalidateFile. The
 * structure list holds the actual structure at index 0, and truncateToSize drops the last one
 * first when enforcing the size limit. Every public method is synchronized on the instance, and
 * after loading every change to the structure list is persisted through storeState.
 */
package com.ca.client.updater;

import com.ca.client.proxy.pac.CalendarSource;
import com.ca.client.ui.Messages;
import com.ca.client.updater.model.ClientFile;
import com.ca.client.updater.model.ClientStructure;
import com.ca.client.updater.xml.StructureException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheManagerImpl implements CacheOperator {

    private static final transient Logger LOG = LoggerFactory.getLogger(CacheManagerImpl.class);
    /**
     * Does all disk work: listing, moving and deleting files, loading and saving structures,
     * applying permissions and supplying the runtime id.
     */
    private final ClientUpdaterApi installationConnector;
    /**
     * Current location (install path or storage path) to CachedFile; moveFile throws if a move
     * would land on a location already held here.
     */
    private final Map locationMap = new HashMap();
    /**
     * Content identity to CachedFile, so a file shared by several structures is tracked by one
     * entry.
     */
    private final Map structuredMap = new HashMap();
    /**
     * Index 0 is the actual structure; the public saveClientStructure inserts at index 1, and
     * truncation removes from the end.
     */
    private final List cachedStructures = new ArrayList();
    /**
     * Each known structure's FileEntry set; cleanup keeps any stored file that appears in one of
     * these sets.
     */
    private final Map structuredFilesMap = new HashMap();
    private final CalendarSource timeProvider;
    /**
     * A negative value means no limit because truncateToSize then returns at once;
     * applyCacheConfiguration sets 0 when the cache is disabled.
     */
    private long maxCacheSize = -1L;

    public CacheManagerImpl(ClientUpdaterApi installationConnector, CalendarSource timeProvider) {
        Objects.requireNonNull(installationConnector, "Installation connector is null");
        Objects.requireNonNull(timeProvider, "Time provider is null");
        this.installationConnector = installationConnector;
        this.timeProvider = timeProvider;
        // Structures must be loaded first: populateFilesData looks up the actual structure's file
        // set, and cleanupUnmanagedFiles needs every structure's set to know which stored files
        // are still referenced.
        populateStructuresData();
        populateFilesData();
        cleanupUnmanagedFiles();
    }

    @Override
    public synchronized void cleanupUnmanagedFiles() {
        this.cleanupUnmanagedFiles(Collections.emptySet());
    }

    /**
     * Only entries whose CachedFile is in cache storage are candidates, so installed files are
     * never deleted here. Candidates in excludePaths or in any structure's file set survive, and
     * the rest are dropped from both maps and deleted through the connector. Example: stored
     * entries A, B and C, with B referenced by a structure and C excluded, leave only A deleted.
     */
    private void cleanupUnmanagedFiles(Set excludePaths) {
        Set forRemoval = new HashSet();
        Iterator iterator = this.structuredMap.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            if (!this.isOnActualPath((CachedFile) entry.getValue())) {
                forRemoval.add(entry.getKey());
            }
        }

        forRemoval.removeAll(excludePaths);
        iterator = this.structuredFilesMap.values().iterator();

        while (iterator.hasNext()) {
            Set structureFiles = (Set) iterator.next();
            forRemoval.removeAll(structureFiles);
        }

        iterator = forRemoval.iterator();

        while (iterator.hasNext()) {
            FileEntry fileEntry = (FileEntry) iterator.next();
            CachedFile cf = (CachedFile) this.structuredMap.remove(fileEntry);
            String cachedPath = cf.getCachedPath();
            this.locationMap.remove(cachedPath);
            this.installationConnector.deleteFile(cachedPath);
        }
    }

    private void populateFilesData() {
        Iterator iterator = this.installationConnector.listFiles().iterator();

        while (iterator.hasNext()) {
            CachedFile cachedFile = (CachedFile) iterator.next();
            String cachedPath = cachedFile.getCachedPath();
            // Every scanned file is registered under both its location and its identity; a repeat
            // in either map means the scan is inconsistent, and construction fails.
            if (this.locationMap.put(cachedPath, cachedFile) != null) {
                throw new RuntimeException("Duplication of scanned cache path: " + cachedPath);
            }

            if (this.structuredMap.put(cachedFile.getFile(), cachedFile) != null) {
                throw new RuntimeException("Duplication of scanned cache path: " + cachedFile.getFile());
            }
        }

        // Files of the actual structure that the scan did not report are registered at their own
        // path as location, so later switches can move them into storage. A scan hit for such a
        // file only produces a warning, and the scanned entry is kept.
        ClientStructure actualStructure = this.getActualClientStructure();
        if (actualStructure != null) {
            Set files = (Set) this.structuredFilesMap.get(actualStructure);
            if (files != null) {
                Iterator fileIterator = files.iterator();

                while (fileIterator.hasNext()) {
                    FileEntry fileEntry = (FileEntry) fileIterator.next();
                    if (this.structuredMap.containsKey(fileEntry)) {
                        LOG.warn("Looks like incorrect actual structure is used because actual file found in cache: " + fileEntry);
                    } else {
                        CachedFile cf = new CachedFile(fileEntry, fileEntry.getPath());
                        this.structuredMap.put(fileEntry, cf);
                        this.locationMap.put(fileEntry.getPath(), cf);
                    }
                }
            }
        }

    }

    private final void populateStructuresData() {
        List loaded;
        try {
            loaded = new ArrayList(this.installationConnector.loadCachedStructures());
        } catch (StructureException ex) {
            LOG.error("Error reading cache meta data. Using empty. Cache will be cleaned.", ex);
            loaded = new ArrayList();
        }

        this.structuredFilesMap.clear();
        this.cachedStructures.clear();
        Iterator iterator = loaded.iterator();

        while (iterator.hasNext()) {
            CachedStructure sm = (CachedStructure) iterator.next();
            ClientStructure cs = sm.getStructure();
            // The first occurrence of an equal structure wins and later ones are skipped; loaded
            // order is kept, so the first structure read becomes the actual one.
            if (this.structuredFilesMap.containsKey(cs)) {
                LOG.error("Duplicate Cached Client structure. Will be ignored." + sm);
            } else {
                LOG.debug("Populating structure: last usage = " + sm.getLastUsage() + ", version " + cs.getVersion() + ", own files num = " + cs.getFiles().size() + ", all files num = " + cs.getAllFiles().size());
                Set structuredFiles = this.buildStructuredFilesSet(cs, true);
                this.structuredFilesMap.put(cs, structuredFiles);
                this.cachedStructures.add(sm);
            }
        }

    }

    /**
     * Collects the FileEntry of every file getAllFiles returns; equal entries collapse into one,
     * and only the load path asks for the duplicates to be logged.
     */
    private Set buildStructuredFilesSet(ClientStructure clientStructure, boolean logDuplicates) {
        Set fileEntries = new HashSet();
        Iterator iterator = clientStructure.getAllFiles().iterator();

        while (iterator.hasNext()) {
            ClientFile cf = (ClientFile) iterator.next();
            if (!fileEntries.add(FileEntry.fromFileDescriptor(cf)) && logDuplicates) {
                LOG.warn("Duplicate file in Cached Client structure. Will be ignored: " + cf.getPath());
            }
        }

        return fileEntries;
    }

    /**
     * Returns true if a restart is needed, false if files were moved from the cache, null if nothing changed.
     */
    @Override
    public synchronized Boolean switchToClientStructure(ClientStructure clientStructure, String label) {
        LOG.trace("Switching client structure");
        // Clearing before the loop keeps deferred operations from an earlier switch out of the
        // restart decision at the end.
        this.installationConnector.clearDeferredOperations();
        ClientStructure actualStructure = this.getActualClientStructure();
        boolean needRestart = false;
        boolean needContinue = false;
        Set clientFiles = new HashSet();
        Iterator iterator = clientStructure.getAllFiles().iterator();

        // For each target file, a different file occupying its path is moved to storage first, and
        // then the target's own copy is moved in if it sits in storage. The eviction must come
        // first because moveFile throws IllegalStateException when the destination location is
        // still held.
        while (iterator.hasNext()) {
            ClientFile cf = (ClientFile) iterator.next();
            LOG.trace("Processing file " + cf.getPath());
            clientFiles.add(cf.getPath());
            boolean fileChanged = false;
            boolean actualOutside = false;
            CachedFile existing = (CachedFile) this.locationMap.get(cf.getPath());
            // isTheSame compares both data and path, so any content difference at that location
            // counts as a change.
            if (existing != null && !this.isTheSame(existing.getFile(), cf)) {
                fileChanged = true;
            }

            FileEntry fileEntry = FileEntry.fromFileDescriptor(cf);
            CachedFile cachedFile = (CachedFile) this.structuredMap.get(fileEntry);
            // Every target file must already be known to the cache; otherwise the switch aborts
            // with a localized FILE_NOT_FOUND error, and files moved in earlier iterations stay
            // where they were moved.
            if (cachedFile == null) {
                throw new RuntimeException(Messages.getInstance().getMessage("FILE_NOT_FOUND") + " " + fileEntry.getPath());
            }

            if (!this.isOnActualPath(cachedFile)) {
                actualOutside = true;
            }

            // With ignoreIfExists set, a differing file already at the path is left in place.
            if (fileChanged && !cf.isIgnoreIfExists()) {
                this.moveToStorage(existing);
            }

            if (actualOutside) {
                needContinue = true;
                this.moveFromStorage(cachedFile, cf);
                // Only a file actually moved in can demand a restart; a restart-flagged file that
                // is already installed does not.
                if (cf.isRestart()) {
                    needRestart = true;
                }
            }
        }

        // The target becomes index 0 with the label and the runtime id and is persisted before the
        // old structure's leftovers are moved.
        this.setActualClientStructure(clientStructure, label, this.installationConnector.getRuntimeId());
        LOG.trace("Caching unused files");
        // Skipped when the structure did not change or there was none before. Otherwise, files of
        // the previous structure that are still installed and whose path the target does not use
        // go to storage; paths the target reuses were handled in the loop.
        if (!clientStructure.equals(actualStructure) && actualStructure != null) {
            iterator = ((Set) this.structuredFilesMap.get(actualStructure)).iterator();

            while (iterator.hasNext()) {
                FileEntry actualEntry = (FileEntry) iterator.next();
                CachedFile actualFile = (CachedFile) this.structuredMap.get(actualEntry);
                if (actualFile != null && this.isOnActualPath(actualFile) && !clientFiles.contains(actualEntry.getPath())) {
                    this.moveToStorage(actualFile);
                }
            }
        }

        boolean deferred = this.installationConnector.hasDeferredOperations();
        // Deferred operations are saved and always force a restart result.
        if (deferred) {
            this.installationConnector.saveDeferredOperations();
        }

        // Example: two files moved in, none restart-flagged and nothing deferred, returns false;
        // the same switch with one restart-flagged file returns true; a switch where every file
        // was already installed returns null.
        if (needRestart || deferred) {
            return true;
        } else if (needContinue) {
            return false;
        } else {
            return null;
        }
    }

    private boolean isTheSame(FileEntry f1, ClientFile f2) {
        return f1.getFileData().equals(f2.getData()) && f1.getPath().equals(f2.getPath());
    }

    /**
     * The actual structure is whichever sits at index 0, so saving at index 0 makes cs actual.
     */
    private void setActualClientStructure(ClientStructure cs, String sourcePath, String targetPath) {
        this.saveClientStructure(0, cs, sourcePath, targetPath);
    }

    /**
     * Removes the first entry equal to cs and rebuilds its file set without duplicate warnings. It
     * then inserts a fresh CachedStructure stamped with the current time and persists the list.
     */
    private void saveClientStructure(int cacheIndex, ClientStructure cs, String sourcePath, String targetPath) {
        Iterator iterator = this.cachedStructures.iterator();

        while (iterator.hasNext()) {
            CachedStructure css = (CachedStructure) iterator.next();
            if (cs.equals(css.getStructure())) {
                iterator.remove();
                break;
            }
        }

        this.structuredFilesMap.put(cs, this.buildStructuredFilesSet(cs, false));
        // The index is clamped to the list size. Example: on an empty list, index 1 becomes 0, so
        // the structure becomes actual.
        this.cachedStructures.add(Math.min(cacheIndex, this.cachedStructures.size()), new CachedStructure(cs, this.timeProvider.now().getTime(), sourcePath, targetPath));
        this.storeState();
    }

    @Override
    public synchronized List getCachedClientStructures() {
        // A read-only copy, so callers cannot alter the list and later changes do not show
        // through.
        return Collections.unmodifiableList(new ArrayList(this.cachedStructures));
    }

    @Override
    public synchronized ClientStructure getActualClientStructure() {
        // Null until some structure has been recorded.
        return this.cachedStructures.isEmpty() ? null : ((CachedStructure) this.cachedStructures.get(0)).getStructure();
    }

    @Override
    public synchronized CachedFileSet getCacheSetForClientStructure(ClientStructure clientStructure) {
        // Files the cache does not know are left out silently, so the set can hold fewer files
        // than the structure.
        List list = new ArrayList();
        Iterator iterator = clientStructure.getAllFiles().iterator();

        while (iterator.hasNext()) {
            ClientFile cf = (ClientFile) iterator.next();
            CachedFile entry = (CachedFile) this.structuredMap.get(FileEntry.fromFileDescriptor(cf));
            if (entry != null) {
                list.add(entry);
            }
        }

        return new CachedFileSet(list);
    }

    private synchronized void moveFromStorage(CachedFile cachedFile, ClientFile cf) {
        LOG.trace("Moving from cache storage " + cachedFile.getCachedPath());
        this.moveFile(cachedFile, false);
        // Each file moved back into place gets the permissions its ClientFile describes.
        this.installationConnector.applyPermissions(cf);
    }

    private synchronized void moveToStorage(CachedFile cachedFile) {
        LOG.trace("Moving to cache storage " + cachedFile.getCachedPath());
        this.moveFile(cachedFile, true);
    }

    /**
     * Relocates a file in either direction and replaces its CachedFile with one holding the new
     * location in both maps. A null from moveToCache means the file is gone, so it is dropped from
     * management instead of being re-registered.
     */
    private synchronized void moveFile(CachedFile cachedFile, boolean toStorage) {
        this.locationMap.remove(cachedFile.getCachedPath());
        String cachedPath;
        if (toStorage) {
            cachedPath = this.installationConnector.moveToCache(cachedFile);
            if (cachedPath == null) {
                LOG.warn("Cached file not found. Removing from cache management " + cachedFile.getCachedPath());
                this.locationMap.remove(cachedFile.getCachedPath());
                this.structuredMap.remove(cachedFile.getFile());
                return;
            }
        } else {
            cachedPath = this.installationConnector.moveFromCache(cachedFile);
        }

        CachedFile moved = new CachedFile(cachedFile.getFile(), cachedPath);
        CachedFile previous = (CachedFile) this.locationMap.put(moved.getCachedPath(), moved);
        this.structuredMap.put(moved.getFile(), moved);
        // A non-null previous means another file already held the destination;
        // switchToClientStructure evicts such files before moving one in.
        if (previous != null) {
            throw new IllegalStateException("Illegal locationMap state. Should newer be");
        }
    }

    private synchronized boolean isOnActualPath(CachedFile f) {
        // A file counts as installed exactly when it is not in cache storage; size accounting and
        // cleanup both rest on this split.
        return !f.isInCache();
    }

    @Override
    public synchronized CachedFile addFile(FileEntry fe, String path) {
        CachedFile cf = new CachedFile(fe, path);
        this.locationMap.put(path, cf);
        this.structuredMap.put(fe, cf);
        return cf;
    }

    @Override
    public synchronized void cleanupClientStructures(Collection clientStructure) {
        this.cleanupClientStructures(clientStructure, Collections.emptySet());
    }

    /**
     * The collection must hold CachedStructure objects, which are matched to list entries by their
     * ClientStructure.
     */
    public synchronized void cleanupClientStructures(Collection clientStructure, Set excludePaths) {
        Set structures = new HashSet();
        Iterator iterator = clientStructure.iterator();

        while (iterator.hasNext()) {
            CachedStructure cachedStructure = (CachedStructure) iterator.next();
            structures.add(cachedStructure.getStructure());
        }

        List removed = new ArrayList();

        // the actual structure at index 0 is never removed
        for (int index = 1; index < this.cachedStructures.size(); ++index) {
            CachedStructure candidate = (CachedStructure) this.cachedStructures.get(index);
            if (structures.contains(candidate.getStructure())) {
                removed.add(candidate);
                this.structuredFilesMap.remove(candidate.getStructure());
            }
        }

        this.cachedStructures.removeAll(removed);
        // The list is persisted first. cleanupUnmanagedFiles then deletes stored files that no
        // remaining structure references, apart from excludePaths.
        this.storeState();
        this.cleanupUnmanagedFiles(excludePaths);
    }

    private synchronized void storeState() {
        try {
            // A failed save is only logged, so the in-memory list stays ahead of the stored one
            // until a later save succeeds.
            this.installationConnector.saveCachedStructures(this.cachedStructures);
        } catch (StructureException ex) {
            LOG.error("Can not store cache state.", ex);
        }

    }

    @Override
    public synchronized void cleanupAll() {
        // A fixed-name file under the installation root's temp directory is deleted along with the
        // cache.
        File azureDummyFile = new File(FileSystemInstallationConnector.getInstallationRoot().getAbsolutePath() + File.separator + FileSystemInstallationConnector.TEMP_DIR_NAME + File.separator + FileSystemInstallationConnector.AZURE_AD_COOKIES);
        if (azureDummyFile.exists()) {
            azureDummyFile.delete();
        }

        // With at most one entry, only the actual structure exists, and cleanup never removes it.
        if (this.cachedStructures.size() <= 1) {
            LOG.info("Nothing to clear in cache");
        } else {
            // Copied so the argument does not depend on the list that cleanupClientStructures
            // modifies.
            List cs = new ArrayList(this.cachedStructures.subList(1, this.cachedStructures.size()));
            this.cleanupClientStructures(cs);
        }
    }

    @Override
    public synchronized long getCacheSize() {
        // Counts only files in cache storage. Example: a stored file of size 10 and an installed
        // one of size 5 give 10.
        long size = 0L;

        for (Iterator iterator = this.structuredMap.keySet().iterator(); iterator.hasNext(); ) {
            FileEntry fe = (FileEntry) iterator.next();
            if (!this.isOnActualPath((CachedFile) this.structuredMap.get(fe))) {
                size += fe.getFileData().size;
            }
        }

        return size;
    }

    @Override
    public synchronized void truncateToSize(CachedFileSet cacheSet) {
        if (this.maxCacheSize < 0L) {
            return;
        }

        // Drops the last structure one at a time until the stored size fits or only the actual
        // structure is left. Each pass shortens the list by one, so the loop ends. cacheSet's
        // paths are passed as exclusions from deletion.
        while (this.cachedStructures.size() > 1 && this.getCacheSize() > this.maxCacheSize) {
            CachedStructure cs = (CachedStructure) this.cachedStructures.get(this.cachedStructures.size() - 1);
            List removed = new ArrayList(1);
            removed.add(cs);
            this.cleanupClientStructures(removed, cacheSet.getPaths());
        }

    }

    @Override
    public synchronized void truncateToSize() {
        // An empty set protects no file from deletion.
        this.truncateToSize(new CachedFileSet(Collections.emptyList()));
    }

    @Override
    public synchronized void invalidateFile(CachedFile file) {
        // Forgets the file under both keys and deletes it at its current location, whether that is
        // installed or stored.
        this.structuredMap.remove(file.getFile());
        this.locationMap.remove(file.getCachedPath());
        this.installationConnector.deleteFile(file.getCachedPath());
    }

    public synchronized void setMaxCacheSize(long maxSize) {
        this.maxCacheSize = maxSize;
        // A new limit is enforced immediately, which may delete stored files.
        this.truncateToSize();
    }

    @Override
    public synchronized void applyCacheConfiguration(CacheConfiguration cacheConfiguration) {
        if (cacheConfiguration.isEnabled()) {
            // Multiplying by 1L first keeps the arithmetic in long. Example: 500 MB gives 500 ×
            // 1024 × 1024 = 524,288,000. An enabled cache with no positive size is unlimited (-1).
            // A disabled cache gets 0, which drops every structure but the actual one while any
            // stored bytes remain.
            this.setMaxCacheSize(cacheConfiguration.getMaxSizeMb() > 0 ? 1L * cacheConfiguration.getMaxSizeMb() * 1024L * 1024L : -1L);
        } else {
            this.setMaxCacheSize(0L);
        }

    }

    @Override
    public synchronized boolean isOnRealPath(CachedFile cachedFile) {
        return this.isOnActualPath(cachedFile);
    }

    public synchronized void actualizePermissions() {
        LOG.info("Actualizing initial file permissions");
        // Reapplies the permissions of every file of the actual structure; nothing happens when
        // there is none.
        ClientStructure actualStructure = this.getActualClientStructure();
        if (actualStructure == null) {
            return;
        }
        Iterator iterator = actualStructure.getAllFiles().iterator();

        while (iterator.hasNext()) {
            ClientFile cf = (ClientFile) iterator.next();
            this.installationConnector.applyPermissions(cf);
        }

    }

    @Override
    public synchronized void saveClientStructure(ClientStructure cs, String sourcePath, String targetPath) {
        // Records a structure just behind the actual one without switching to it; on an empty list
        // it becomes the actual structure.
        this.saveClientStructure(1, cs, sourcePath, targetPath);
    }

    @Override
    public synchronized String findPathForClientStructure(ClientStructure clientStructure) {
        String runtimePath = this.installationConnector.getRuntimeId();
        // The runtime id is returned directly when it lies under the instances directory or when
        // the requested structure is the actual one.
        if (!runtimePath.contains(FileSystemInstallationConnector.INSTANCES_DIR_NAME) && !clientStructure.equals(((CachedStructure) this.cachedStructures.get(0)).getStructure())) {
            Iterator iterator = this.cachedStructures.iterator();

            // Otherwise, looks for a matching structure whose label is an existing path on disk;
            // null means none qualified.
            while (iterator.hasNext()) {
                CachedStructure structure = (CachedStructure) iterator.next();
                if (!clientStructure.equals(structure.getStructure())) {
                    continue;
                }

                LOG.info("Structure has been found. Path - " + structure.getLabel());
                String structurePath = structure.getLabel();
                // A match labelled with an empty path or with the runtime id itself is skipped, as
                // is one whose path does not exist.
                if (!structurePath.isEmpty() && !structurePath.equals(runtimePath)) {
                    if (Files.exists(Paths.get(structurePath))) {
                        LOG.info("Path: " + structurePath + " exists. Returning");
                        return structurePath;
                    }
                    continue;
                }
                LOG.info("Structure found for the root path but it is not latest. Skipping");
            }

            LOG.info("No suitable structure found in running. Returning null");
            return null;
        } else {
            LOG.info("Cache structure is actual. Launching");
            return runtimePath;
        }
    }
}
