/*
 * Immutable group of client files together with the download paths they are fetched from; both
 * lists are copied at construction and exposed read-only. Passing null for either list throws
 * NullPointerException from the copy.
 */
package com.ca.client.updater.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FileGroup implements Serializable {

    private final List files; //ClientFile
    private final List downloadPaths; //String

    public FileGroup(List files, List downloadPaths) {
        this.files = Collections.unmodifiableList(new ArrayList(files));
        this.downloadPaths = Collections.unmodifiableList(new ArrayList(downloadPaths));
    }

    public List<ClientFile> getFiles() {
        return files;
    }

    public List<String> getDownloadPaths() {
        return downloadPaths;
    }

    @Override
    public String toString() {
        Iterator it;
        StringBuilder str = new StringBuilder();
        // Example: two files and paths a and b give "Files count: 2. Download: a; b; ", with a
        // trailing separator after the last path.
        str.append("Files count: ").append(files.size()).append(". Download: ");

        it = downloadPaths.iterator();

        while (it.hasNext()) {
            final String path = (String) it.next();
            str.append(path).append("; ");
        }

        return str.toString();
    }

}
