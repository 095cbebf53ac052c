/*
 * Shows a current version and an actual version in a two-row grid for CacheRestartPage. They start
 * empty and are set as strings through setVersions. CacheRestartPage clears them when building its
 * content, then passes the local and remote versions on each load.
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

class VersionInfoPanel extends JPanel {
    private static final long serialVersionUID = -2550701440093977933L;

    /**
     * Receives the local version from CacheRestartPage.postLoad.
     */
    private final JLabel currentVersionValue;
    /**
     * Receives the remote version from CacheRestartPage.postLoad.
     */
    private final JLabel actualVersionValue;

    final CacheRestartPage owner;

    public VersionInfoPanel(CacheRestartPage owner) {
        super();
        this.owner = owner;
        setLayout(new GridBagLayout());
        setOpaque(false);

        // This panel looks like:
        //   Current Version:   [currentVersionValue]
        //   Actual Version:    [actualVersionValue]

        JLabel currentVersionLabel = BaseDialog.createLabel(Messages.getInstance().getMessage("LABEL_CURRENT_VERSION", new Object[] { }) + ":",
                SwingConstants.LEFT, BaseDialog.headingPlainFont, BaseDialog.textColor);
        JLabel actualVersionLabel = BaseDialog.createLabel(Messages.getInstance().getMessage("LABEL_ACTUAL_VERSION", new Object[] { }) + ":",
                SwingConstants.LEFT, BaseDialog.headingPlainFont, BaseDialog.textColor);
        currentVersionValue = BaseDialog.createLabel("", SwingConstants.LEFT, BaseDialog.headingPlainFont, BaseDialog.textColor);
        actualVersionValue = BaseDialog.createLabel("", SwingConstants.LEFT, BaseDialog.headingPlainFont, BaseDialog.textColor);

        // One constraints object is reused: captions go in column 0 and values in column 1, with
        // gridy moving to the second row.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(5, 5, 5, 5);
        // Equal weights split extra width evenly between the two columns.
        constraints.weightx = 0.5;
        constraints.gridy = 0;
        constraints.gridx = 0;
        add(currentVersionLabel, constraints);
        constraints.gridx = 1;
        add(currentVersionValue, constraints);
        constraints.gridy++;
        constraints.gridx = 0;
        add(actualVersionLabel, constraints);
        constraints.gridx = 1;
        add(actualVersionValue, constraints);
    }

    /**
     * Sets the current and actual versions.
     *
     * @param currentVersion the current version
     * @param actualVersion  the actual version
     */
    public void setVersions(String currentVersion, String actualVersion) {
        // Both values are set through BaseDialog.setTruncatedText rather than setText.
        BaseDialog.setTruncatedText(currentVersionValue, currentVersion);
        BaseDialog.setTruncatedText(actualVersionValue, actualVersion);
    }

    /**
     * Clears the versions.
     */
    public void clear() {
        // Empty text, so no old versions show before setVersions runs.
        currentVersionValue.setText("");
        actualVersionValue.setText("");
    }

}
