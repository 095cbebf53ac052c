/*
 * Empties the certificate panel's search field; the field's document listener then reloads the
 * full list and brings back the search icon.
 */
package com.ca.client.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ClearSearchListener implements ActionListener {

    final CertificateAuthoritiesPanel panel;

    ClearSearchListener(CertificateAuthoritiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        panel.searchField.setText("");
    }
}
