/*
 * Opens the mail link from the message bundle when the label is clicked.
 */
package com.ca.client.ui;

import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

class MailLinkListener extends MouseAdapter {
    final AboutDialog owner;

    MailLinkListener(AboutDialog owner) {
        this.owner = owner;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        URI uri;

        try {
            // The link text comes from the MAIL_LINK message.
            uri = new URI(Messages.getInstance().getMessage("MAIL_LINK"));

            Desktop.getDesktop().browse(uri);
        } catch (URISyntaxException | IOException ex) {
            // A malformed link or a failure to launch is only logged; the user sees no message.
            AboutDialog.LOG.error("", ex);
        }

    }
}
