package com.ca.client.ui.update;

import com.ca.client.ui.BaseDialog;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Shows a progress bar while an update or resynchronization is running.
 */
class ProgressBarPanel extends JPanel {
    private static final long serialVersionUID = 6677925788735710617L;

    /**
     * Package-private so ProgressPage can set its maximum and value directly.
     */
    JProgressBar progressBar;

    final ProgressPage owner;

    ProgressBarPanel(ProgressPage owner) {
        super();
        this.owner = owner;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setOpaque(false);

        // This panel looks like:
        //   [progressBar]
        add(Box.createRigidArea(new Dimension(0, 35)));

        // A determinate bar, whose maximum and value are set through ProgressPage.
        progressBar = BaseDialog.createProgressBar();
        add(progressBar);
    }

    /**
     * Shows the progress bar and resets its value.
     */
    public void showProgress() {
        progressBar.setVisible(true);
        // Every time the bar is shown it restarts from 0.
        progressBar.getModel().setValue(0);
    }

    /**
     * Hides the progress bar.
     */
    public void hideProgress() {
        progressBar.setVisible(false);
    }

}
