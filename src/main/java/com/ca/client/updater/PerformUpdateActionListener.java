/*
 * Drives the download half of a client update. The updater calls item once for each file source it
 * receives, then success or fail for the whole run. Each item is matched against the planned diff,
 * saved into the cache through a nested per-file listener that reports byte progress, checked as a
 * signed jar where that applies, and registered with the updater. Progress counters are shared
 * between this object and that nested listener, and a completed run is accepted only if the number
 * of registered files equals the number of files in the diff. Module files the diff does not name
 * are skipped, yet still counted toward progress, because the planned total includes whole
 * modules.
 */
package com.ca.client.updater;

import com.ca.client.security.ProviderValidator;
import com.ca.client.ui.Messages;
import com.ca.client.updater.model.ClientFile;
import com.ca.client.updater.model.ClientStructure;
import com.ca.client.updater.model.FileGroup;

import java.io.File;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listener required to perform client update
 */
public class PerformUpdateActionListener extends UnicastRemoteObject implements IterableActionListener {
    /**
     * Logs under the DefaultClientStructureListener category, so these lines appear under that
     * name.
     */
    static final transient Logger LOG = LoggerFactory.getLogger(DefaultClientStructureListener.class);
    final UpdateDiff diff;
    private final ClientStructure structure;
    private final ProviderValidator jarValidator;
    /**
     * Bytes counted at the last progress report, used to limit how often the client is told.
     */
    long lastProcessedSize = 0;
    /**
     * Running count of bytes handled, including sizes of skipped module files.
     */
    long processedSize = 0;
    /**
     * Counts only files actually saved and registered; skipped module files are not included.
     */
    private long processedFilesCount = 0;
    /**
     * Paths already handled in this run, used to reject a second download of the same path.
     */
    private Set<String> processedPaths = new HashSet<>();
    long totalDownloadSize;
    private ClientUpdater updater;
    UpdaterListener client;

    public PerformUpdateActionListener(ClientUpdater updater, UpdaterListener client, UpdateDiff diff, ClientStructure structure,
                                       ProviderValidator jarValidator)
            throws RemoteException {
        this.diff = diff;
        this.updater = updater;
        this.client = client;
        this.structure = structure;
        this.jarValidator = jarValidator;
        // Fixed once here, so the progress maximum stays constant for the whole run.
        totalDownloadSize = calculateDownloadSize(structure, diff);
    }

    public void success(Void result) {
        try {
            // A count below the diff size means some planned file never arrived or failed; that is
            // reported as an error instead of switching.
            if (processedFilesCount == diff.getFiles().size()) {
                LOG.info("Update finished");

                // When versions differ, the web cache is cleared before the client is asked to
                // switch to the cached files.
                if (!diff.getClientVersion().equals(diff.getServerVersion())) {
                    LOG.info("Client and server versions are different - clearing Web cache");
                    FileSystemInstallationConnector.clearWebCache();
                }

                client.switchFromCacheRequest();
            } else {
                LOG.error("Wrong count of downloaded files. Required: " + diff.getFiles().size() + ", Actual: "
                                  + processedFilesCount);
                client.error("Wrong count of downloaded files", 0);
            }
        } catch (Exception ex) {
            LOG.error("Client update finalization error", ex);
            try {
                // Any failure while finishing is reported to the client with its message; if the
                // client is unreachable too, only the log records it.
                client.error(Messages.getInstance().getMessage("UPDATE_FINALIZATION_ERROR", ex.getMessage()), 0);
            } catch (RemoteException ex1) {
                LOG.error("Failed to connect to instance", ex1);
            }
        }
    }

    @Override
    public void fail(Throwable e) {
        // Cancellation goes to the updater's cancel handling; every other failure is reported to
        // the client as an update error.
        if (e instanceof CancelledException) {
            try {
                updater.fireCancelled((CancelledException) e);
            } catch (RemoteException ex) {
                LOG.error("Failed to connect to instance updater - ", ex);
            }
            e.printStackTrace();
        } else {
            LOG.error("Client update error", e);
            try {
                client.error(Messages.getInstance().getMessage("UPDATE_ERROR", e.getMessage()), 0);
            } catch (RemoteException ex) {
                LOG.error("Failed to connect to instance", ex);
            }
        }
    }

    public void item(final FileSource source) throws RemoteException {
        LOG.info("Updating file " + source.getPath());
        // Called before any work on this file, so a cancellation is noticed between files.
        updater.checkCancelled();
        // Exact path lookup in the planned diff; a miss falls back to a case-insensitive scan of
        // the whole structure.
        PlannedFile file = diff.getFilesByPath().get(source.getPath());
        if (file == null) {
            // Not found by path may be because
            // it is a file from cached module
            // so considered to skip it
            String filePath = source.getPath();
            ClientFile thisFile = null;
            for (ClientFile current : structure.getAllFiles()) {
                if (current.getPath().equalsIgnoreCase(filePath)) {
                    thisFile = current;
                    break;
                }
            }
            if (thisFile == null) {
                // So, if not found still, then skip further processing
                LOG.error("Received unknown file. Name " + filePath);
                return;
            }
            // Only files belonging to a group are treated as unchanged module files; ungrouped
            // files absent from the diff are logged and dropped.
            if (thisFile.getGroup() == null) {
                // Skip if it is not a module
                LOG.error("Received file without request for update. Name " + filePath);
                return;
            }
            LOG.debug("Skip unmodified module file");
            // The skipped file's size still advances progress, because calculateDownloadSize
            // counts every file of each touched module.
            processedSize += thisFile.getData().size;
            lastProcessedSize = processedSize;
            try {
                client.updatingProgress("Skip " + filePath, lastProcessedSize, totalDownloadSize);
            } catch (RemoteException ex) {
                LOG.error("Failed to connect to instance", ex);
            }
            return;
        }
        ClientFile clientFile = file.getClientFile();

        String fPath = clientFile.getPath();
        // The check uses the diff's path for the file, so two sources that resolve to the same
        // planned file fail the whole item with a RuntimeException.
        if (processedPaths.contains(fPath)) {
            throw new RuntimeException("Downloaded file with duplicate path: " + fPath);
        } else {
            processedPaths.add(fPath);
        }

        // Saves the stream into the cache and returns the stored path relative to the updater's
        // root. The nested listener updates the shared counters as bytes arrive.
        String cachedFile = updater.saveFileToCache(clientFile, source, new IterableActionListener() {
            public void success(String path) {
                lastProcessedSize = processedSize;
                try {
                    client.updatingProgress(source.getPath(), lastProcessedSize, totalDownloadSize);
                } catch (RemoteException ex) {
                    LOG.error("Failed to connect to instance", ex);
                }
            }

            @Override
            public void fail(Throwable e) {
                try {
                    LOG.info("Updating failed for file " + source.getPath());
                    client.error(Messages.getInstance().getMessage("UPDATE_FILE_ERROR", source.getPath(), e.getMessage()), 0);
                } catch (RemoteException ex) {
                    LOG.error("Failed to connect to instance", ex);
                }
            }

            public void item(Long bytesRead) {
                processedSize += bytesRead;
                // Reports only after more than one percent of the diff's total size has arrived
                // since the last report. Example: a total of 1,000,000 gives a threshold of
                // 10,000, so after reports at 0 the next comes once more than 10,000 bytes are
                // counted.
                if (processedSize - lastProcessedSize > diff.getTotalSize() / 100) {
                    lastProcessedSize = processedSize;
                    try {
                        client.updatingProgress(source.getPath(), lastProcessedSize, totalDownloadSize);
                    } catch (RemoteException ex) {
                        LOG.error("Failed to connect to instance", ex);
                    }
                }
            }

            // Bridges the generic callback; anything other than a Long fails with
            // ClassCastException.
            @Override
            public void item(Object object) throws RemoteException {
                item((Long) object);
            }

            @Override
            public void success(Object object) throws RemoteException {
                success((String) object);
            }
        });
        // Jars are validated unless their path starts with the runtime prefix; both tests ignore
        // case.
        if (clientFile.getPath().toLowerCase().endsWith(".jar")
                    && !clientFile.getPath().toLowerCase().startsWith(ClientUpdaterApi.RUNTIME_PREFIX)) {
            LOG.trace("Download validation init: " + clientFile.getPath());
            boolean valid = true;
            String message = "";
            try {
                File fileToVerify = new File(updater.getRootLocation(), cachedFile);
                LOG.trace("Download validation: " + fileToVerify.toURI().toURL());
                jarValidator.validateJar(fileToVerify.toURI().toURL());
                LOG.info("Download validation for " + clientFile.getPath() + " was successful");
            } catch (Exception e) {
                valid = false;
                message = e.getMessage();
                LOG.error("Exception occurred on download jar validation. Reason:", e);
            }
            // A jar that fails validation is removed from the cache before the exception, so it is
            // never registered and never counted.
            if (!valid) {
                updater.removeFile(cachedFile);
                LOG.error("Download validation failed for file " + clientFile.getPath());
                throw new RuntimeException(Messages.getInstance().getMessage("VLD_JAR_FAILED", clientFile.getPath(), message));
            }
            LOG.trace("Download validation end: " + clientFile.getPath());
        } else {
            LOG.trace("Download validation ignoring: " + clientFile.getPath());
        }
        // Registration and counting happen only after the file was saved and, for jars, validated.
        updater.addFile(FileEntry.fromFileDescriptor(clientFile), cachedFile);
        processedFilesCount++;
    }

    /**
     * Sums sizes of ungrouped diff files, plus every file of each module touched by the diff, each
     * module once. Example: a 10-byte ungrouped file and one changed file of a module holding
     * files of 5 and 7 bytes give 10+5+7=22.
     */
    private long calculateDownloadSize(ClientStructure clientStructure, UpdateDiff diff) {
        long result = 0;
        Set<FileGroup> modules = new HashSet<>();
        List<PlannedFile> fileDiff = diff.getFiles();
        for (PlannedFile pf : fileDiff) {
            ClientFile clientFile = pf.getClientFile();
            FileGroup group = clientFile.getGroup();
            if (group == null) {
                result += clientFile.getData().size;
            } else {
                modules.add(group);
            }
        }
        for (FileGroup app : modules) {
            for (ClientFile clientFile : app.getFiles()) {
                result += clientFile.getData().size;
            }
        }
        return result;
    }

    @Override
    public void item(Object object) throws RemoteException {
        // Bridges the generic callback; anything other than a FileSource fails with
        // ClassCastException.
        item((FileSource) object);
    }

    @Override
    public void success(Object object) throws RemoteException {
        success((Void) object);
    }
}
