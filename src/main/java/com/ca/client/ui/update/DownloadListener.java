/*
 * Handles the download button of DownloadPanel by opening the panel's first URL in the system
 * browser. Any failure, whether an empty list, a malformed URI or an unsupported desktop action,
 * is caught. In that case an error box appears over the state holder's window.
 */
package com.ca.client.ui.update;

import com.ca.client.ui.MessageBox;
import com.ca.client.ui.Messages;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;

import javax.swing.JOptionPane;

class DownloadListener implements ActionListener {
    final IncompatibleVersionPage owner;
    final DownloadPanel panel;

    DownloadListener(DownloadPanel panel, IncompatibleVersionPage owner) {
        this.panel = panel;
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        String downloadUrl;
        try {
            // Only the first URL is used; on an empty list get(0) throws, which ends in the catch
            // below.
            downloadUrl = panel.urls.get(0);
            Desktop.getDesktop().browse(new URI(downloadUrl));
        } catch (Exception exception) {
            MessageBox.showMessage(panel.owner.stateHolder.getWindow(),
                Messages.getInstance().getMessage("START_DOWNLOAD_ERROR_MESSAGE", new Object[] { }),
                Messages.getInstance().getMessage("ERROR", new Object[] { }),
                JOptionPane.ERROR_MESSAGE);
        }
    }
}
