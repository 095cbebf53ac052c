/*
 * Subclass of UpdateException whose four constructors only pass message and cause through, so
 * callers can catch it by either type.
 */
package com.ca.client.updater;

public class UpdaterException extends UpdateException {

    private static final long serialVersionUID = 7589799464123316394L;

    public UpdaterException() {
        super();
    }

    public UpdaterException(String message, Throwable cause) {
        super(message, cause);
    }

    public UpdaterException(String message) {
        super(message);
    }

    public UpdaterException(Throwable cause) {
        super(cause);
    }

}
