/*
 * Checks every configuration tab when its action fires, and the first invalid tab stops it with
 * nothing done. If any tab reports complete the instance restarts; otherwise the dialog is hidden.
 */
package com.ca.client.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RestartOrCloseListener implements ActionListener {

    final ConfigurationDialog owner;

    RestartOrCloseListener(ConfigurationDialog dialog) {
        this.owner = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        boolean needToRestart = false;
        for (int i = 0; i < owner.tabbedPane.getTabCount(); i++) {
            WizardPanel panel = (WizardPanel) owner.tabbedPane.getComponentAt(i);
            if (!panel.isInputValid()) {
                return;
            }
            // Example: three valid tabs with only the second complete still cause a restart.
            needToRestart |= panel.isComplete();
        }
        if (needToRestart) {
            owner.instance.restart();
        } else {
            owner.setVisible(false);
        }
    }
}
