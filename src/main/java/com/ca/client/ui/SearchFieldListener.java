/*
 * Reacts to each change in the certificate search field by refiltering the panel's table, then
 * shows the search icon while the field is empty and the clear button while it holds text.
 */
package com.ca.client.ui;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class SearchFieldListener implements DocumentListener {

    final JLabel searchIcon;
    final JButton clearButton;
    final CertificateAuthoritiesPanel panel;

    SearchFieldListener(CertificateAuthoritiesPanel panel, JLabel searchIcon, JButton clearButton) {
        this.panel = panel;
        this.searchIcon = searchIcon;
        this.clearButton = clearButton;
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        panel.reloadCertificates();
        updateButtonVisibility();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        panel.reloadCertificates();
        updateButtonVisibility();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        panel.reloadCertificates();
        updateButtonVisibility();
    }

    /**
     * The two visibilities are exact opposites, so exactly one control shows after each edit.
     */
    private void updateButtonVisibility() {
        searchIcon.setVisible(panel.searchField.getText().isEmpty());
        clearButton.setVisible(!panel.searchField.getText().isEmpty());
    }

}
