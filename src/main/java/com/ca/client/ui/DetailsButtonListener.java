/*
 * Opens the details dialog for the selected certificate through the panel's showDetails when the
 * details button is pressed.
 */
package com.ca.client.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DetailsButtonListener implements ActionListener {

    final CertificateAuthoritiesPanel panel;

    DetailsButtonListener(CertificateAuthoritiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        panel.showDetails();
    }

}
