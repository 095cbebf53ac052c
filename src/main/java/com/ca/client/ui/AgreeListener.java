package com.ca.client.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for the agree button.
 *
 */
class AgreeListener implements ActionListener {

    /* Used to access dialog properties */
    final LicenseDialog dialog;

    /**
     * AgreeListener constructor.
     * 
     * @param dialog The PAM client license dialog.
     * 
     */
    AgreeListener(LicenseDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Hiding ends the modal wait while keeping the dialog readable, so isAccepted can report
        // the choice.
        dialog.accepted = true;
        dialog.setVisible(false);
    }
}
