package com.ca.client.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for cancel button.
 *
 */
class CancelListener implements ActionListener {

    /* The parent dialog */
    final LauncherXsuiteDialog dialog;

    /**
     * CancelListener constructor.
     * 
     * @param dialog PAM client launcher dialog.
     */
    CancelListener(LauncherXsuiteDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Same path as closing the window.
        dialog.cancelUpdate();
    }
}
