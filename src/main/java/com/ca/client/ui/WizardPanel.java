/*
 * Base for configuration panels: RestartOrCloseListener requires isInputValid on each and restarts
 * when any panel has complete set by its subclass.
 */
package com.ca.client.ui;

import javax.swing.JPanel;

public abstract class WizardPanel extends JPanel {

    protected final SettingsHolder context;
    protected boolean complete = false;

    public WizardPanel(SettingsHolder context) {
        this.context = context;
        setBackground(BaseDialog.panelColor);
    }

    public boolean isComplete() {
        return complete;
    }

    public abstract boolean isInputValid();
}
