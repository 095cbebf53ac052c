/*
 * Filename filter accepting any name ending in ".jar", case-sensitively; the directory argument
 * and the stored updater are not consulted.
 */
package com.ca.client.updater;

import java.io.File;
import java.io.FilenameFilter;

class JarFileFilter implements FilenameFilter {

    final ClientUpdaterImpl updater;

    JarFileFilter(ClientUpdaterImpl updater) {
        this.updater = updater;
    }

    @Override
    public boolean accept(File dir, String name) {
        return name.endsWith(".jar");
    }

}
