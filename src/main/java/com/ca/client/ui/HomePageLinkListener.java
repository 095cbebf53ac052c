package com.ca.client.ui;

import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Listens for mouse click and when occurs, it opens default browser in homepage URL.
 */
class HomePageLinkListener extends MouseAdapter {
    final AboutDialog owner;

    HomePageLinkListener(AboutDialog owner) {
        this.owner = owner;
    }

    /**
     * Any click opens the fixed homepage in the default browser; a bad URI or a browser failure is
     * only logged, never shown.
     */
    @Override
    public void mouseClicked(MouseEvent e) {
        URI uri;

        try {
            uri = new URI("http://www.vendor.example");

            Desktop.getDesktop().browse(uri);
        } catch (URISyntaxException | IOException ex) {
            AboutDialog.LOG.error("", ex);
        }

    }
}
