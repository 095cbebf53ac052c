/*
 * Imports the certificate selected in the panel into the configured keystore after a yes/no
 * confirmation that names its subject CN.
 */
package com.ca.client.security;

import com.ca.client.ui.MessageBox;
import com.ca.client.ui.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.cert.X509Certificate;

import javax.swing.JButton;
import javax.swing.JOptionPane;

class ImportCertificateListener implements ActionListener {

    final CertificatePanel panel;
    final JButton button;
    final CertificateDialog dialog;

    ImportCertificateListener(CertificateDialog dialog, CertificatePanel panel, JButton button) {
        this.dialog = dialog;
        this.panel = panel;
        this.button = button;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        X509Certificate toImport = panel.getSelectedCertificate();
        // getRdnValue falls back to the whole subject DN when there is no CN, so the prompt still
        // names the certificate.
        int result = MessageBox.showConfirm(dialog, Messages.getInstance().getMessage(
                "VERIFY_IMPORT", CertificateStore.getRdnValue(toImport.getSubjectDN().getName(), "CN")),
                Messages.getInstance().getMessage("CONFIRMATION"),
                JOptionPane.YES_NO_OPTION);


        if (result != JOptionPane.YES_OPTION) {
            return;
        }

        if (CertificateStore.importCertificate(toImport)) {
            // The button is disabled only after a successful import, so a refused confirmation or
            // a failed write leaves it enabled for another try.
            button.setEnabled(false);
        }
    }
}
