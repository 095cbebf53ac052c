/*
 * Paints a JButton as a light-gray rounded rectangle whose shade darkens from normal to rollover
 * to pressed or selected. When the button has focus, it draws a dashed black rectangle inset from
 * the edges. It then calls BasicButtonUI to draw the text and icon on top.
 */
package com.ca.client.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

public class GrayButtonUI extends BasicButtonUI {
	private static final BasicStroke focusStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1, new float[]{.5f, 0, 1}, 1);
	private static final Color/*normal*/ normalBackground = new Color(235, 235, 235);
	private static final Color/*rollover*/ rolloverBackground = new Color(216, 216, 216);
	private static final Color/*pressed*/ pressedBackground = new Color(202, 202, 202);

	@Override
	protected void installDefaults(AbstractButton b) {
		super.installDefaults(b);
		// An empty border replaces the default one, so only the rounded fill marks the button's
		// outline.
		b.setBorder(BaseDialog.emptyBorder);
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		JButton b = (JButton)c;
		ButtonModel model = b.getModel();
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int w = c.getWidth();
		int h = c.getHeight();

		// Pressed or selected takes priority over rollover; there is no disabled branch, so a
		// disabled button still gets one of these three shades.
		if (model.isPressed() || model.isSelected()) {
			g2.setPaint(pressedBackground);
		} else if (model.isRollover()) {
			g2.setPaint(rolloverBackground);
		} else {
			g2.setPaint(normalBackground);
		}

		// Background
		g2.fillRoundRect(0, 0, w, h, 5, 5);

		// Focus Ring
		if (b.hasFocus()) {
			g2.setStroke(focusStroke);
			g2.setColor(Color.BLACK);
			int left = 3;
			int top = 3;
			// Subtracting 7 keeps the ring inside the button; at a width of 100 it starts at x 3
			// and ends at x 96, since drawRect covers width + 1 pixels.
			int width = w-7;
			int height = h-7;
			g2.drawRect(left, top, width, height);
		}

		// Called last so the label is drawn over the fill and the ring.
		super.paint(g, c);
	}
}
