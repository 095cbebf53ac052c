/*
 * Shows the required and available sizes in a two-row grid of label and value for LowSpacePage.
 * The values start empty, are filled by setSizes and are reset by clear. LowSpacePage clears the
 * panel when it builds its content, then sets the sizes on each load.
 */
package com.ca.client.ui.update;

import com.ca.client.ui.BaseDialog;
import com.ca.client.ui.Messages;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The owner is stored but never read in this class.
 */
class SpaceInfoPanel extends JPanel {
    private static final long serialVersionUID = 8749247061381410547L;

    /**
     * Only these value labels change; the row captions are fixed at construction.
     */
    private final JLabel requiredValue;
    private final JLabel availableValue;

    final LowSpacePage owner;

    public SpaceInfoPanel(LowSpacePage owner) {
        super();
        this.owner = owner;
        setLayout(new GridBagLayout());
        setOpaque(false);

        // This panel looks like:
        //   Required Size:     [requiredValue]
        //   Available Size:    [availableValue]

        JLabel requiredLabel = BaseDialog.createLabel(Messages.getInstance().getMessage("LABEL_REQUIRED_SIZE", new Object[] { }) + ":",
                JLabel.RIGHT, BaseDialog.headingPlainFont, BaseDialog.textColor);
        JLabel availableLabel = BaseDialog.createLabel(Messages.getInstance().getMessage("LABEL_AVAILABLE_SIZE", new Object[] { }) + ":",
                JLabel.RIGHT, BaseDialog.headingPlainFont, BaseDialog.textColor);
        requiredValue = BaseDialog.createLabel("", JLabel.LEFT, BaseDialog.headingPlainFont, BaseDialog.textColor);
        availableValue = BaseDialog.createLabel("", JLabel.LEFT, BaseDialog.headingPlainFont, BaseDialog.textColor);

        // One constraints object is reused: column 0 holds the right-aligned captions and column 1
        // the left-aligned values.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(5, 5, 5, 5);
        // Equal weights split extra width evenly between captions and values.
        constraints.weightx = 0.5;
        constraints.gridy = 0;
        constraints.gridx = 0;
        add(requiredLabel, constraints);
        constraints.gridx = 1;
        add(requiredValue, constraints);
        // Moves down to the second row for the available size.
        constraints.gridy++;
        constraints.gridx = 0;
        add(availableLabel, constraints);
        constraints.gridx = 1;
        add(availableValue, constraints);
    }

    /**
     * Sets the sizes the user is being asked to consider.
     *
     * @param requiredSize  the size required
     * @param availableSize available size
     */
    public void setSizes(long requiredSize, long availableSize) {
        // Both numbers go through BaseDialog.formatSize, so they appear in the same format.
        requiredValue.setText(BaseDialog.formatSize(requiredSize));
        availableValue.setText(BaseDialog.formatSize(availableSize));
    }

    /**
     * Clears the sizes.
     */
    public void clear() {
        // Empty text, so a reused panel never shows stale sizes before setSizes runs.
        requiredValue.setText("");
        availableValue.setText("");
    }

}
