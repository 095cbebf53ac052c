/*
 * Paints a button as a borderless text link: the background is filled with BaseDialog.panelColor,
 * and the foreground color changes for pressed or selected, rollover, and normal states. A dashed
 * focus ring is drawn when the button is focused. BasicButtonUI then draws the text in the chosen
 * color.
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

public class TextButtonUI extends BasicButtonUI {
	private static final BasicStroke focusStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1, new float[]{.5f, 0, 1}, 1);

	@Override
	protected void installDefaults(AbstractButton b) {
		super.installDefaults(b);
		b.setBorder(BaseDialog.emptyBorder);
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		JButton b = (JButton) c;
		ButtonModel model = b.getModel();
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int w = c.getWidth();
		int h = c.getHeight();

		// The fill always uses the panel color, so the button blends into its panel and only the
		// text color shows its state.
		g2.setPaint(BaseDialog.panelColor);
		if (model.isPressed() || model.isSelected()) {
			// The foreground is set before super.paint because BasicButtonUI draws the text in the
			// component's foreground; there is no separate disabled color.
			c.setForeground(new Color(6, 13, 17));
		} else if (model.isRollover()) {
			c.setForeground(new Color(98, 108, 110));
		} else {
			c.setForeground(new Color(17, 36, 48));
		}

		// Background
		g2.fillRoundRect(0, 0, w, h, 5, 5);

		// Focus Ring
		if (b.hasFocus()) {
			g2.setStroke(focusStroke);
			g2.setColor(Color.BLACK);
			int left = 3;
			int top = 3;
			int width = w-7;
			int height = h-7;
			g2.drawRect(left, top, width, height);
		}

		// Called last so the text is drawn in the foreground chosen above, over the fill.
		super.paint(g, c);
	}
}
