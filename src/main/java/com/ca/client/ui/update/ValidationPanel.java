package com.ca.client.ui.update;

import com.ca.client.ui.BaseDialog;
import com.ca.client.ui.Messages;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Shows an indeterminate progress bar while the check is in progress.
 */
class ValidationPanel extends JPanel {
    private static final long serialVersionUID = 6677925788735710617L;

    private JProgressBar progressBar;

    final ValidationPage owner;

    ValidationPanel(ValidationPage owner) {
        super();
        this.owner = owner;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setOpaque(false);

        // This panel looks like:
        //   [progressBar (indeterminate)]

        add(Box.createRigidArea(new Dimension(0, 35)));

        // An indeterminate bar, because the length of the check is not known; the checking message
        // is passed in as its label.
        progressBar = BaseDialog.createIndeterminateProgressBar(Messages.getInstance().getMessage("LABEL_UPDATE_CHECKING", new Object[] { }));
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
