/*
 * A single update step that reports failure by UpdateException.
 */
package com.ca.client.updater;

public interface UpdateTask {

    public void execute() throws UpdateException;
}
