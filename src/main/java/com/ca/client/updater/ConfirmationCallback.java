/*
 * Callback receiving a yes or no answer; may reject it.
 */
package com.ca.client.updater;

public interface ConfirmationCallback {
    void confirm(boolean result) throws UpdateException;
}
