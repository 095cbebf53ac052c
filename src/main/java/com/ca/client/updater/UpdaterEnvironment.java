/*
 * Declares basic environment queries an updater exposes: its version, resource access, home
 * directory, runtime id and paths relative to a file.
 */
package com.ca.client.updater;

import com.ca.client.updater.model.Version;

import java.io.File;
import java.io.InputStream;

public interface UpdaterEnvironment {

    Version getVersion();

    InputStream openResource(String path);

    File getHomeDir();

    String getRuntimeId();

    String getRelativePath(File file);

}
