package com.ca.client.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Listener for window events.
 *
 */
class WindowCloseListener extends WindowAdapter {

    /* The parent PAM client launcher dialog */
    final LauncherXsuiteDialog dialog;

    /**
     * WindowCloseListener constructor.
     * 
     * @param dialog PAM client launcher dialog.
     */
    WindowCloseListener(LauncherXsuiteDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void windowClosing(WindowEvent we) {
        // Closing the window is handled the same way as pressing Cancel.
        dialog.cancelUpdate();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.WindowAdapter#windowOpened(java.awt.event.WindowEvent)
     */
    @Override
    public void windowOpened(WindowEvent e) {
        // Focus goes to the page now shown, so keyboard input lands there as soon as the window
        // opens.
        dialog.currentState.requestFocus();
    }

}
