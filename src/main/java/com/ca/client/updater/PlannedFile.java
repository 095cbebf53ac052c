/*
 * Serializable pairing of a client file with the data it should end up with, as recorded by
 * UpdateDiff.addFile. Both fields are fixed at construction, and the constructor is
 * package-private, so instances come from this package.
 */
package com.ca.client.updater;

import com.ca.client.updater.model.ClientFile;
import com.ca.client.updater.model.FileData;

import java.io.Serializable;

public class PlannedFile implements Serializable {

    private static final long serialVersionUID = -2377922236622931996L;

    private final ClientFile clientFile;
    //correctData might be null
    private final FileData correctData;

    PlannedFile(ClientFile clientFile, FileData correctData) {
        this.clientFile = clientFile;
        this.correctData = correctData;
    }

    public ClientFile getClientFile() {
        return clientFile;
    }

    public FileData getCorrectData() {
        return correctData;
    }

}
