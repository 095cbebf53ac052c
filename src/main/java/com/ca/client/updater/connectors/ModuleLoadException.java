/*
 * Checked exception for a failed module archive; it takes its message from the cause.
 */
package com.ca.client.updater.connectors;

public class ModuleLoadException extends Exception {

    public ModuleLoadException(Throwable cause) {
        // The cause must not be null, because its message is read here.
        super(cause.getMessage(), cause);
    }

    private static final long serialVersionUID = -8074797935383930346L;

}
