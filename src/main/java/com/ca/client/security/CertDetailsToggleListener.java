/*
 * Toggles the certificate dialog's details panel on each click and switches the button label
 * between the view and hide texts from Messages.
 */
package com.ca.client.security;

import com.ca.client.ui.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

class CertDetailsToggleListener implements ActionListener {

    final JButton button;
    final CertificateDialog dialog;

    CertDetailsToggleListener(CertificateDialog dialog, JButton button) {
        this.dialog = dialog;
        this.button = button;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The current visibility decides the direction, so the label always names the action the
        // next click will take.
        if (dialog.detailsPanel.isVisible()) {
            button.setText(Messages.getInstance().getMessage("VIEW_CERTIFICATE_BUTTON_TEXT"));
            dialog.hideDetails();
        } else {
            dialog.showDetails();
            button.setText(Messages.getInstance().getMessage("HIDE_DETAILS_BUTTON_TEXT"));
        }
    }
}
