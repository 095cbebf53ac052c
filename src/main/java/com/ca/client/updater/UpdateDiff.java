/*
 * Builds an update plan between a client and a server version by collecting PlannedFile entries
 * through addFile. Each planned file goes into both an insertion-ordered list and a path-keyed
 * map, and the running byte total and restart flag are updated with it. Callers get read-only
 * views of the list and map, which reflect later additions.
 */
package com.ca.client.updater;

import com.ca.client.updater.model.ClientFile;
import com.ca.client.updater.model.ClientStructure;
import com.ca.client.updater.model.FileData;
import com.ca.client.updater.model.Version;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Contains not more than one FileData per path.
 */
public class UpdateDiff implements Serializable {

    private final List files;
    private final Map filesByPath;
    /**
     * Unmodifiable views over files and filesByPath, created once in the constructor and returned
     * directly by the getters.
     */
    private List filesView;
    private Map filesByPathView;
    private final Version clientVersion;
    private final Version serverVersion;
    private long totalSize;
    private boolean restartRequired;

    public UpdateDiff(Version clientVersion, Version serverVersion) {
        Objects.requireNonNull(clientVersion, "client version is null");
        Objects.requireNonNull(serverVersion, "server version is null");
        this.clientVersion = clientVersion;
        this.serverVersion = serverVersion;
        this.files = new ArrayList();
        this.filesByPath = new HashMap();
        filesView = Collections.unmodifiableList(files);
        filesByPathView = Collections.unmodifiableMap(filesByPath);
        this.totalSize = 0;
    }

    public List getFiles() {
        return filesView;
    }

    public Map<String, PlannedFile> getFilesByPath() {
        return filesByPathView;
    }

    public Version getClientVersion() {
        return clientVersion;
    }

    public Version getServerVersion() {
        return serverVersion;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public boolean isEmpty() {
        return files.isEmpty();
    }

    public boolean isRestartRequired() {
        return restartRequired;
    }

    /**
     * A file is planned when correctData is null or differs from the file's own data. Returns true
     * only when it was planned. A second planned file with the same path throws
     * IllegalStateException and is not added.
     */
    public boolean addFile(ClientFile clientFile, FileData correctData) {
        if (clientFile == null) {
            throw new NullPointerException("Client file is null");
        }
        // Example: a file whose own data is size 10, checksum 5, paired with correctData of size
        // 10, checksum 5, is equal, so nothing is planned and false is returned; any other size or
        // checksum, or null, plans it.
        if (correctData == null || !correctData.equals(clientFile.getData())) {
            final PlannedFile plannedFile = new PlannedFile(clientFile,
                    correctData);
            // putIfAbsent checks and inserts in one step; on a duplicate the map keeps the first
            // entry and the exception is thrown before the list, total size or restart flag
            // change, so both collections stay aligned.
            if (filesByPath.putIfAbsent(clientFile.getPath(), plannedFile) != null) {
                throw new IllegalStateException("Duplicate path: "
                        + clientFile.getPath());
            }
            files.add(plannedFile);
            // The size added is that of the client file's own data, not correctData, which may be
            // null. Example: planning files of 100 and 250 bytes gives a total of 350.
            totalSize += clientFile.getData().size;
            // OR-assignment makes the flag sticky: once any planned file has a restart attribute
            // equal to "true" in any letter case, later files cannot clear it. A missing attribute
            // gives null, which equalsIgnoreCase treats as false; a non-String value throws
            // ClassCastException.
            restartRequired |= "true".equalsIgnoreCase((String) clientFile
                    .getAttributes().get(ClientStructure.RESTART_KEY));
            return true;
        } else {
            return false;
        }
    }

}
