/*
 * Transparent vertical panel for the update-blocked window: a 35-pixel spacer above an
 * indeterminate progress bar labelled with the LABEL_UPDATE_BLOCKED message. BlockedUpdateWindow
 * shows the bar when it builds its content and hides it on error, using the two toggle methods
 * below.
 */
package com.ca.client.ui.update;

import com.ca.client.ui.BaseDialog;
import com.ca.client.ui.Messages;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Panel that displays the blocked message and progress indicator.
 */
class BlockedUpdatePanel extends JPanel {
    private static final long serialVersionUID = 6677925788735710617L;

    private JProgressBar progressBar;


    final BlockedUpdateWindow owner;

    BlockedUpdatePanel(BlockedUpdateWindow owner) {
        super();
        this.owner = owner;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        // Non-opaque so the page background shows through behind the spacer and bar.
        setOpaque(false);

        add(Box.createRigidArea(new Dimension(0, 35)));

        progressBar = BaseDialog.createIndeterminateProgressBar(
                Messages.getInstance().getMessage("LABEL_UPDATE_BLOCKED")
        );

        add(progressBar);
    }

    /**
     * Shows the progress bar.
     */
    public void showProgress() {
        progressBar.setVisible(true);
    }

    /**
     * Hides the progress bar.
     */
    public void hideProgress() {
        progressBar.setVisible(false);
    }
}
