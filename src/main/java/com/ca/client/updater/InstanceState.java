/*
 * Instance lifecycle states; in BROWSER_SHOWN, closing the dialog does not stop the instance.
 */
package com.ca.client.updater;

public enum InstanceState {
    STARTED,
    BROWSER_SHOWN,
    STOPPED
}
