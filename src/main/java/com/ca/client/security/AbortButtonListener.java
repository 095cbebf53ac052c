/*
 * Closes the certificate dialog with an ABORT result, which CertificateTrustManager turns into a
 * CertificateRejectedException once setVisible returns.
 */
package com.ca.client.security;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AbortButtonListener implements ActionListener {

    final CertificateDialog dialog;

    AbortButtonListener (CertificateDialog dialog) {

        this.dialog = dialog;
    }

    @Override
    public void actionPerformed (ActionEvent actionEvent) {

        dialog.result = DialogResult.ABORT;
        dialog.dispose();
    }
}
