/*
 * Describes a file delete or rename that is recorded now and carried out later. It is
 * serializable, so it can be kept or sent to another process. Only the two static factories create
 * instances, and the private constructor checks the arguments before any field is set.
 */
package com.ca.client.updater.connectors;

import java.io.Serializable;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeferredFileOperation implements Serializable {

    private static final transient Logger log = LoggerFactory.getLogger(DeferredFileOperation.class);

    /**
     * Never null; it decides whether destinationPath is needed.
     */
    private final Operation operation;
    private final String filePath;
    /**
     * Always null for DELETE; for RENAME it is non-null and differs from filePath.
     */
    private final String destinationPath;

    /**
     * The destination is always null, so the constructor's equality check can never reject a
     * delete.
     */
    public static DeferredFileOperation deleteFile(String filePath) {
        return new DeferredFileOperation(Operation.DELETE, filePath, null);
    }

    /**
     * Throws NullPointerException if either path is null, and IllegalArgumentException if the two
     * strings are equal, e.g. renaming "a.txt" to "a.txt".
     */
    public static DeferredFileOperation renameFile(String filePath, String destinationPath) {
        return new DeferredFileOperation(Operation.RENAME, filePath, destinationPath);
    }

    private DeferredFileOperation(Operation operation, String filePath, String destinationPath) {
        Objects.requireNonNull(operation, "Operation is null");
        Objects.requireNonNull(filePath, "File Path is null");
        if (Operation.RENAME.equals(operation)) {
            Objects.requireNonNull(destinationPath, "Destination Path is null for rename");
        }
        // For DELETE, destinationPath is null and String.equals(null) is false, so this check only
        // rejects renames. Paths are compared as plain strings, so "a.txt" and "./a.txt" are
        // treated as different.
        if (filePath.equals(destinationPath)) {
            throw new IllegalArgumentException("Destination Path is equal to File Path");
        }
        log.debug(String.format("Creating deferred file operation: operation = %s, filePath = %s, destinationPath = %s",
                operation, filePath, destinationPath));
        this.operation = operation;
        this.filePath = filePath;
        this.destinationPath = destinationPath;
    }

    public Operation getOperation() {
        return operation;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getDestinationPath() {
        return destinationPath;
    }
}
