/*
 * Forwards a window-closed event to the instance's onDialogClose, the same handler
 * DialogHiddenListener calls on hiding.
 */
package com.ca.client.updater;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogClosedListener extends WindowAdapter {
    final InstanceImpl instance;

    DialogClosedListener(InstanceImpl instance) {
        this.instance = instance;
    }

    @Override
    public void windowClosed(WindowEvent e) {
        instance.onDialogClose();
    }
}
