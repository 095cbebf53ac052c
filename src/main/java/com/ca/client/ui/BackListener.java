package com.ca.client.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for back button.
 *
 */
class BackListener implements ActionListener {

    /* The parent dialog */
    final LauncherXsuiteDialog dialog;

    /**
     * BackListener constructor.
     * 
     * @param dialog PAM client launcher dialog.
     */
    BackListener(LauncherXsuiteDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The current page decides where Back leads.
        dialog.currentState.back();
    }

}
