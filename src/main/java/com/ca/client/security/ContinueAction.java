package com.ca.client.security;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 *  This class implements the action when the continue button is clicked.
 *
 */
class ContinueAction implements ActionListener {

    final CertificateDialog dialog;

    ContinueAction(CertificateDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // The result is set before the dialog is hidden, so code waiting on the modal dialog reads
        // CONTINUE when it resumes.
        dialog.result = DialogResult.CONTINUE;
        dialog.setVisible(false);
        dialog.dispose();
    }
    
}
