/*
 * Unchecked exception marking an update stopped by cancellation.
 */
package com.ca.client.updater;

public class CancelledException extends RuntimeException {

    private static final long serialVersionUID = 1739935105759190206L;
}
