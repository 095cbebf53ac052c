/*
 * Filename filter accepting any name ending in ".jar", case-sensitively; the directory argument
 * and the stored updater are not consulted.
 */
package com.ca.client.updater;

import java.io.File;
import java.io.FilenameFilter;

class JarNameFilter implements FilenameFilter {

    final ClientUpdaterImpl updater;

    JarNameFilter(ClientUpdaterImpl updater) {
        this.updater = updater;
    }

    @Override
    public boolean accept(File dir, String name) {
        return name.endsWith(".jar");
    }

}
