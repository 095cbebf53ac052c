package com.ca.client.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for the decline button.
 *
 */
class DeclineListener implements ActionListener {

    /* Used to access dialog properties */
    final LicenseDialog dialog;

    /**
     * DeclineListener constructor.
     * 
     * @param dialog The PAM client license dialog.
     * 
     */
    DeclineListener(LicenseDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The dialog is hidden, not disposed, so the caller can still read isAccepted after the
        // modal call returns.
        dialog.accepted = false;
        dialog.setVisible(false);
    }
}
