/*
 * Mutable builder that collects loose files and download groups in insertion order, then hands
 * them with the version to the ClientStructure constructor, where the null version, duplicate
 * paths and copying are handled. build can be called more than once; each call copies the current
 * lists.
 */
package com.ca.client.updater.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ClientStructureBuilder implements Serializable {

    private final Version version;
    private final List files = new ArrayList(); //ClientFile
    private final Collection downloads = new ArrayList(); //FileGroup

    public ClientStructureBuilder(Version version) {
        this.version = version;
    }

    public ClientStructureBuilder addFile(ClientFile clientFile) {
        files.add(clientFile);
        return this;
    }

    public ClientStructureBuilder addDownload(FileGroup fileGroup) {
        downloads.add(fileGroup);
        return this;
    }

    public ClientStructure build() {
        return new ClientStructure(version, files, downloads);
    }

}
