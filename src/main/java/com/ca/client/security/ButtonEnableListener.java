/*
 * Keeps a button enabled only while the certificate selected in the panel is not yet in the
 * configured keystore, rechecking on every change event.
 */
package com.ca.client.security;

import javax.swing.JButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ButtonEnableListener implements ChangeListener {

        final JButton button;
        final CertificatePanel panel;
        final CertificateDialog dialog;

        ButtonEnableListener(CertificateDialog dialog, JButton button, CertificatePanel panel) {
            this.dialog = dialog;
            this.button = button;
            this.panel = panel;
        }

        @Override
        public void stateChanged(ChangeEvent e) {
            try {
                button.setEnabled(!CertificateStore.containsCertificate(panel.getSelectedCertificate()));
            } catch (Exception ex) {
                // Any failure reading the keystore or the selection leaves the button disabled.
                button.setEnabled(false);
            }
        }
    }
