/*
 * Handles the restore-popups button. It clears the stored choices that hid certificate
 * name-matching popups, then confirms to the user with an information box over the general
 * settings panel.
 */
package com.ca.client.ui;

import com.ca.client.security.ConnectivityPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * Listener for restore ignored popups button.
 *
 */
class RestorePopupsListener implements ActionListener {

    /* The parent panel */
    final GeneralSettingsPanel parentPanel;

    /**
     * RestorePopupsListener constructor.
     * 
     * @param generalSettingsPanel General settings panel.
     */
    RestorePopupsListener(GeneralSettingsPanel generalSettingsPanel) {
        parentPanel = generalSettingsPanel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Clearing runs first, so the confirmation appears only after the preferences are reset.
        // An exception here skips the message.
        ConnectivityPreferences.clearIgnoredCNMatching();
        MessageBox.showMessage(parentPanel,
        		Messages.getInstance().getMessage("SECURITY_POPUPS_RESTORED_MESSAGE"),
        		Messages.getInstance().getMessage("INFO"),
                JOptionPane.INFORMATION_MESSAGE
        );
    }
}
