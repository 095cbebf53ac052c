/*
 * Accepts only directories whose name starts with ClientUpdaterApi.RUNTIME_PREFIX;
 * trackJREChangesOnStartup uses it to find runtime folders in the installation home.
 */
package com.ca.client.updater;

import java.io.File;
import java.io.FileFilter;

class RuntimeDirFilter implements FileFilter {
    final InstanceManagerImpl instanceManager;

    RuntimeDirFilter(InstanceManagerImpl instanceManager) {
        this.instanceManager = instanceManager;
    }

    @Override
    public boolean accept(File pathname) {
        return pathname.isDirectory() && pathname.getName().startsWith(ClientUpdaterApi.RUNTIME_PREFIX);
    }
}
