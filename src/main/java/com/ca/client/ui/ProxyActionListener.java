/*
 * Recomputes which proxy panel fields are enabled whenever a proxy-mode radio button is clicked.
 */
package com.ca.client.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for proxy radio buttons.
 */
class ProxyActionListener implements ActionListener {
    final ProxySettingsPanel owner;
    
    ProxyActionListener(final ProxySettingsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Fires only on user clicks, not on programmatic setSelected calls.
        owner.updateEnabledState();
    }
}
