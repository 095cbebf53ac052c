/*
 * The kinds of deferred file operation; only RENAME needs a destination.
 */
package com.ca.client.updater.connectors;

public enum Operation {
    DELETE,
    RENAME
}
