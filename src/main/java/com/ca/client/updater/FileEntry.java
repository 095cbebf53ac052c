package com.ca.client.updater;

import com.ca.client.updater.model.ClientFile;
import com.ca.client.updater.model.FileData;

import java.io.Serializable;
import java.util.Objects;

/**
 * File Entry is composite object (path + file data), which is applicable as
 * identificator of file.
 */
public class FileEntry implements Serializable {

    private final String path;
    private final FileData fileData;
    private final boolean ignoreIfExists;

    /**
     * The ignoreIfExists flag comes from the descriptor's ignore-if-exists setting.
     */
    public static FileEntry fromFileDescriptor(ClientFile fd) {
        return new FileEntry(fd.getPath(), fd.getData(), fd.isIgnoreIfExists());
    }

    /**
     * Path and file data are never null once constructed, so the null branches in hashCode and
     * equals never apply.
     */
    public FileEntry(String path, FileData fileData, boolean ignoreIfExists) {
        this.ignoreIfExists = ignoreIfExists;
        Objects.requireNonNull(path, "path is null");
        Objects.requireNonNull(fileData, "file data is null");
        this.path = path;
        this.fileData = fileData;
    }

    public String getPath() {
        return path;
    }

    public FileData getFileData() {
        return fileData;
    }

    /**
     * Only file data and path take part, matching equals. Entries that differ only in ignoreIfExists are
     * equal and replace each other as map keys.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((fileData == null) ? 0 : fileData.hashCode());
        result = prime * result + ((path == null) ? 0 : path.hashCode());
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
        FileEntry other = (FileEntry) obj;
        if (fileData == null) {
            if (other.fileData != null) {
                return false;
            }
        } else if (!fileData.equals(other.fileData)) {
            return false;
        }
        if (path == null) {
            if (other.path != null) {
                return false;
            }
        } else if (!path.equals(other.path)) {
            return false;
        }
        return true;
    }

    public boolean isIgnoreIfExists() {
        return ignoreIfExists;
    }


}
