/*
 * Hides the owning configuration dialog when its action fires, without disposing it, so the same
 * dialog can be shown again.
 */
package com.ca.client.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CloseActionListener implements ActionListener {

    final ConfigurationDialog owner;

    CloseActionListener(ConfigurationDialog dialog) {
        this.owner = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.setVisible(false);
    }
}
