/*
 * Stacks one centred label that joins the critical-update and restart-required messages with a
 * space.
 */
package com.ca.client.ui.update;

import com.ca.client.ui.BaseDialog;
import com.ca.client.ui.Messages;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Asks the user to restart to perform a critical update.
 */
class CriticalRestartPanel extends JPanel {
    private static final long serialVersionUID = 8749247061381410547L;

    final CriticalRestartPage owner;

    public CriticalRestartPanel(CriticalRestartPage owner) {
        super();
        this.owner = owner;
        // A vertical BoxLayout, so any rows added later stack under the label.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setOpaque(false);

        add(BaseDialog.createLabel(Messages.getInstance().getMessage("LABEL_UPDATE_CRITICAL", new Object[] { }) +
            " " + Messages.getInstance().getMessage("LABEL_RESTART_REQUIRED", new Object[] { }),
            JLabel.CENTER, BaseDialog.headingPlainFont, BaseDialog.textColor));
    }

}
