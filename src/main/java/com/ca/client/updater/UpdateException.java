/*
 * Checked exception raised by update steps, such as UpdateTask and ConfirmationCallback, to report
 * failure with an optional message and cause.
 */
package com.ca.client.updater;

/**
 * Checked exception for update process
 */
public class UpdateException extends Exception {

    private static final long serialVersionUID = 8351311749347084455L;

    public UpdateException() {
    }

    public UpdateException(String message, Throwable cause) {
        super(message, cause);
    }

    public UpdateException(String message) {
        super(message);
    }

    public UpdateException(Throwable cause) {
        super(cause);
    }

}
