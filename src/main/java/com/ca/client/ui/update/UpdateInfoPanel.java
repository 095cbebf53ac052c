/*
 * Two-column grid of heading/value label pairs for current version, actual version and update
 * size, all in the dialog's heading plain font and text colour. The value labels start empty;
 * setInfo fills them and clear empties them again. A single GridBagConstraints is reused, with its
 * column and row moved between adds.
 */
package com.ca.client.ui.update;

import com.ca.client.ui.BaseDialog;
import com.ca.client.ui.Messages;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Panel for displaying update information details.
 * <p>
 * Shows current version, actual version, and update size.
 */
class UpdateInfoPanel extends JPanel {
    private static final long serialVersionUID = 8749247061381410547L;

    private final JLabel currentVersionValue;
    private final JLabel actualVersionValue;
    private final JLabel sizeValue;

    final UpdatePage owner;

    public UpdateInfoPanel(UpdatePage owner) {
        super();
        this.owner = owner;
        setLayout(new GridBagLayout());
        setOpaque(false);

        JLabel currentVersion = BaseDialog.createLabel(
                Messages.getInstance().getMessage("LABEL_CURRENT_VERSION") + ":",
                SwingConstants.LEFT,
                BaseDialog.headingPlainFont,
                BaseDialog.textColor
        );

        JLabel actualVersion = BaseDialog.createLabel(
                Messages.getInstance().getMessage("LABEL_ACTUAL_VERSION") + ":",
                SwingConstants.LEFT,
                BaseDialog.headingPlainFont,
                BaseDialog.textColor
        );

        JLabel size = BaseDialog.createLabel(
                Messages.getInstance().getMessage("LABEL_SIZE_OF_UPDATE") + ":",
                SwingConstants.LEFT,
                BaseDialog.headingPlainFont,
                BaseDialog.textColor
        );

        currentVersionValue = BaseDialog.createLabel(
                "",
                SwingConstants.LEFT,
                BaseDialog.headingPlainFont,
                BaseDialog.textColor
        );

        actualVersionValue = BaseDialog.createLabel(
                "",
                SwingConstants.LEFT,
                BaseDialog.headingPlainFont,
                BaseDialog.textColor
        );

        sizeValue = BaseDialog.createLabel(
                "",
                SwingConstants.LEFT,
                BaseDialog.headingPlainFont,
                BaseDialog.textColor
        );

        // Reusing one constraints object is fine because GridBagLayout keeps its own copy at each
        // add, so changing gridx or gridy afterwards doesn't move labels already added.
        GridBagConstraints cc = new GridBagConstraints();
        cc.anchor = GridBagConstraints.WEST;
        cc.fill = GridBagConstraints.HORIZONTAL;
        // A 5-pixel gap surrounds every cell.
        cc.insets = new Insets(5, 5, 5, 5);
        // Both columns carry weight 0.5, so any extra width is split evenly between headings and
        // values.
        cc.weightx = 0.5;

        // Row 0 holds the current version, with the heading in column 0 and the value in column 1;
        // the rows below follow the same pattern.
        cc.gridy = 0;
        cc.gridx = 0;
        add(currentVersion, cc);
        cc.gridx = 1;
        add(currentVersionValue, cc);

        cc.gridy++;
        cc.gridx = 0;
        add(actualVersion, cc);
        cc.gridx = 1;
        add(actualVersionValue, cc);

        cc.gridy++;
        cc.gridx = 0;
        add(size, cc);
        cc.gridx = 1;
        add(sizeValue, cc);
    }

    /**
     * Sets the update information values.
     *
     * @param currentVersion the current version string
     * @param actualVersion  the actual version string
     * @param size           the size of the update
     */
    public void setInfo(String currentVersion, String actualVersion, long size) {
        // Version strings go through setTruncatedText, while the size is turned into text by
        // formatSize and set directly.
        BaseDialog.setTruncatedText(currentVersionValue, currentVersion);
        BaseDialog.setTruncatedText(actualVersionValue, actualVersion);
        sizeValue.setText(BaseDialog.formatSize(size));
    }

    /**
     * Clears all information values.
     */
    public void clear() {
        // Only the value labels are emptied; the headings stay as built.
        currentVersionValue.setText("");
        actualVersionValue.setText("");
        sizeValue.setText("");
    }
}
