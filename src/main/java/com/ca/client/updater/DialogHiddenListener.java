/*
 * Calls the instance's onDialogClose when the dialog component is hidden, so hiding is handled
 * like closing the window.
 */
package com.ca.client.updater;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class DialogHiddenListener extends ComponentAdapter {
    final InstanceImpl instance;

    DialogHiddenListener(InstanceImpl instance) {
        this.instance = instance;
    }

    @Override
    public void componentHidden(ComponentEvent e) {
        instance.onDialogClose();
    }
}
