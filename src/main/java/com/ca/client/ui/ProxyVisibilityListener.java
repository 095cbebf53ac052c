/*
 * Recomputes the proxy panel's enabled fields each time the panel becomes visible, so they match
 * the mode selected programmatically.
 */
package com.ca.client.ui;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * {@link ProxySettingsPanel} listener for visibility.
 */
class ProxyVisibilityListener extends ComponentAdapter {
    final ProxySettingsPanel owner;

    ProxyVisibilityListener(final ProxySettingsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void componentShown(ComponentEvent e) {
        // Fires on each show, not only the first, so the fields are recomputed again every time
        // the page is revisited.
        owner.updateEnabledState();
    }
}
