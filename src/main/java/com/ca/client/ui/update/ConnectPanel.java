/*
 * Lays out two labelled combo boxes in a two-row grid for ConnectPage. ConnectPage reads
 * addressBox and modeBox directly through their package-private fields. The address box is
 * editable and filled from the address history. The mode box offers two fixed, translated choices
 * and starts on the saved mode.
 */
package com.ca.client.ui.update;

import com.ca.client.ui.BaseDialog;
import com.ca.client.ui.Messages;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Prompts the user for the address and connection mode.
 */
class ConnectPanel extends JPanel {
    private static final long serialVersionUID = 2700735279151689670L;

    /**
     * ConnectPage.action reads both boxes when connecting.
     */
    final JComboBox addressBox;
    final JComboBox modeBox;

    final ConnectPage owner;

    public ConnectPanel(ConnectPage owner) {
        super();
        this.owner = owner;
        setLayout(new GridBagLayout());
        setOpaque(false);

        // This panel looks like:
        //   Address:   [addressBox    ] (ComboBox, editable)
        //   Mode:      [modeBox       ] (ComboBox)

        JLabel addressLabel = BaseDialog.createLabel(Messages.getInstance().getMessage("LABEL_ADDRESS", new Object[] { }) + ":",
                SwingConstants.LEFT, BaseDialog.headingPlainFont, BaseDialog.textColor);
        JLabel modeLabel = BaseDialog.createLabel(Messages.getInstance().getMessage("LABEL_MODE", new Object[] { }) + ":",
                SwingConstants.LEFT, BaseDialog.headingPlainFont, BaseDialog.textColor);

        // owner.stateHolder is already set here, because BasePage's constructor runs before
        // ConnectPage creates this panel.
        addressBox = BaseDialog.createComboBox((owner.stateHolder.getAddressHistory()), true);
        addressBox.setName("LABEL_ADDRESS");
        addressBox.getAccessibleContext().setAccessibleDescription(
                Messages.getInstance().getMessage("WINDOW_HEADER_CONNECT", new Object[] { }));

        BaseDialog.fixSize(addressBox, BaseDialog.fieldSize);
        addressLabel.setLabelFor(addressBox);

        modeBox = BaseDialog.createComboBox(new String[] { Messages.getInstance().getMessage("WEB", new Object[] { }),
            Messages.getInstance().getMessage("CONNECT", new Object[] { }) }, false);
        modeBox.setName("LABEL_MODE");
        String savedMode = owner.stateHolder.getSavedMode();
        // The mode box is not editable, so a saved mode that matches neither translated entry
        // leaves the current selection unchanged.
        modeBox.setSelectedItem(savedMode);
        modeBox.getAccessibleContext().setAccessibleDescription(
                Messages.getInstance().getMessage("DESCRIPTION_MODE", new Object[] { }));

        BaseDialog.fixSize(modeBox, BaseDialog.fieldSize);
        modeLabel.setLabelFor(modeBox);

        // One constraints object is reused: gridx 0 holds the labels and gridx 1 the fields, and
        // gridy moves to the next row.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(7, 5, 7, 5);
        // Both columns get the same weight, so extra width is shared equally between them.
        constraints.weightx = 0.4;
        constraints.gridy = 0;
        constraints.gridx = 0;
        add(addressLabel, constraints);
        constraints.gridx = 1;
        add(addressBox, constraints);
        constraints.gridy++;
        constraints.gridx = 0;
        add(modeLabel, constraints);
        constraints.gridx = 1;
        add(modeBox, constraints);
    }
}
