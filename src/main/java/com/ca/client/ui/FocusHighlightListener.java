/*
 * Passes the grandparent of the component whose focus changed to the superclass's setBorderOf,
 * using BaseDialog.accentBorder on focus gain and BaseDialog.lineBorder on focus loss.
 */
package com.ca.client.ui;

import java.awt.event.FocusEvent;

import javax.swing.JComponent;

public class FocusHighlightListener extends FocusHighlighter {
	public FocusHighlightListener() {
		super(false, false, false);
	}
	@Override
	public void focusGained(FocusEvent e) {
		setBorderOf((JComponent) e.getComponent().getParent().getParent(), BaseDialog.accentBorder);
	}
	@Override
	public void focusLost(FocusEvent e) {
		setBorderOf((JComponent) e.getComponent().getParent().getParent(), BaseDialog.lineBorder);
	}
}
