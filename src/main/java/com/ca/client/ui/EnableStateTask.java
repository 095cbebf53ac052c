/*
 * Runnable queued by BaseDialog.setFieldsEnabled. It applies one enabled state first to the
 * dialog's body box and then to its button footer, skipping the given exception components. Both
 * panels are read when it runs, so initDialog must already have built them.
 */
package com.ca.client.ui;

import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;

class EnableStateTask implements Runnable {
    final JComponent components[];
    final boolean enabled;
    final BaseDialog dialog;

    EnableStateTask(BaseDialog dialog, JComponent disabledComponents[], boolean enabled) {
        this.dialog = dialog;
        components = disabledComponents;
        this.enabled = enabled;
    }

    public void run() {
        List exceptionList = Arrays.asList(components);
        dialog.setEnabledRecursive(dialog.centerBox, enabled, exceptionList);
        dialog.setEnabledRecursive(dialog.footerPanel, enabled, exceptionList);
    }
}
