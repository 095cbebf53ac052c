/*
 * Changes a high-contrast button's look with keyboard focus. Gaining focus calls updateUI, which
 * installs the look-and-feel's default button UI. Losing focus puts back the UI and compound
 * border that BaseDialog.createButton captured when it attached this listener.
 */
package com.ca.client.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JButton;
import javax.swing.border.CompoundBorder;
import javax.swing.plaf.ButtonUI;

final class ButtonFocusListener extends FocusAdapter {
    final JButton button;
    final ButtonUI originalUi;
    final CompoundBorder originalBorder;

    ButtonFocusListener(JButton button, ButtonUI originalUi, CompoundBorder originalBorder) {
        this.button = button;
        this.originalUi = originalUi;
        this.originalBorder = originalBorder;
    }

    public void focusGained(FocusEvent e) {
        button.updateUI();
    }

    public void focusLost(FocusEvent e) {
        button.setUI(originalUi);
        button.setBorder(originalBorder);
    }
}
