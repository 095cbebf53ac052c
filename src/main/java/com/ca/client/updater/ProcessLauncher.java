/*
 * Starts a process from an argument array without waiting for it. Its standard output and error go
 * to out.txt and err.txt in the temp directory under the given root; the directory is created if
 * needed and old copies of both files are deleted first. The root only places these files; the
 * working directory is left unset.
 */
package com.ca.client.updater;

import java.io.File;
import java.io.IOException;

public class ProcessLauncher {

    public static void startDetached(String[] args, File root) {
        ProcessBuilder pb = new ProcessBuilder(args);
        redirectOutputs(pb, root);
        try {
            pb.start();
        } catch (IOException ex) {
            // A start failure is printed, not thrown, so callers cannot tell whether the process
            // started.
            ex.printStackTrace();
        }
    }

    private static void redirectOutputs(ProcessBuilder pb, File root) {
        File temp = new File(root, FileSystemInstallationConnector.TEMP_DIR_NAME);
        File out = new File(temp, "out.txt");
        File err = new File(temp, "err.txt");
        if (!temp.exists()) {
            temp.mkdirs();
        }
        if (out.exists()) {
            out.delete();
        }
        if (err.exists()) {
            err.delete();
        }
        pb.redirectOutput(out);
        pb.redirectError(err);
    }

}
