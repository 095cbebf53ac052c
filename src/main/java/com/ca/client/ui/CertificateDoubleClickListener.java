/*
 * Opens the certificate details for the selected row when the mouse press is the second click of a
 * double click on the panel's table.
 */
package com.ca.client.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class CertificateDoubleClickListener extends MouseAdapter {

    final CertificateAuthoritiesPanel panel;

    CertificateDoubleClickListener(CertificateAuthoritiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (e.getClickCount() == 2) {
            panel.showDetails();
        }
     }

}
