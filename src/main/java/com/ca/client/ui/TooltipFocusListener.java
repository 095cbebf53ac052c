/*
 * Shows a component's tooltip when it gains keyboard focus and hides it when focus leaves, by
 * sending made-up mouse-moved and mouse-exited events at point (0,0) to the shared ToolTipManager.
 */
package com.ca.client.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;

import javax.swing.ToolTipManager;

final class TooltipFocusListener extends FocusAdapter {
    public void focusGained(FocusEvent e) {
      ToolTipManager.sharedInstance().mouseMoved(new MouseEvent(e.getComponent(), 0, 0L, 0, 0, 0, 0, false));
    }

    public void focusLost(FocusEvent e) {
      ToolTipManager.sharedInstance().mouseExited(new MouseEvent(e.getComponent(), 0, 0L, 0, 0, 0, 0, false));
    }
}
