/*
 * Paints a JButton as a teal rounded rectangle with separate shades for normal, rollover and
 * pressed or selected, and a light fill with gray text when disabled. When the high-contrast theme
 * is active at class load, theme colors replace all five colors. The button is filled first, then
 * a dashed focus ring is drawn if focused, and finally BasicButtonUI draws the content. Disabled
 * text goes through the overridden paintText.
 */
package com.ca.client.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

import sun.swing.SwingUtilities2;

public class TealButtonUI extends BasicButtonUI {
	private static final BasicStroke     focusStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1, new float[]{.5f, 0, 1}, 1);
	/**
	 * Not final because the static block picks the values; they are chosen once at class
	 * initialization, so a theme switch after loading is not reflected.
	 */
	private static       Color/*normal*/   background;
	private static       Color/*rollover*/ rolloverBackground;
	private static       Color/*pressed*/  pressedBackground;
	private static       Color/*disabled*/ disabledBackground;
	private static       Color/*disabled*/ disabledTextColor;
	static {
		if (HighContrastTheme.getInstance().isHighContrast()) {
			background = 			HighContrastTheme.getInstance().getWindowBackground();
			// In high contrast, rollover and pressed share the highlight color, so those two
			// states look the same.
			rolloverBackground = 	HighContrastTheme.getInstance().getHighlightColor();
			pressedBackground =		HighContrastTheme.getInstance().getHighlightColor();
			disabledBackground =	HighContrastTheme.getInstance().getWindowBackground();
			disabledTextColor =		HighContrastTheme.getInstance().getTextColor();
		} else {
			background = 			new Color(87, 193, 180);
			rolloverBackground = 	new Color(75, 166, 154);
			pressedBackground = 	new Color(70, 155, 144);
			disabledBackground = 	new Color(240, 240, 240);
			disabledTextColor = 	new Color(102, 102, 102);
		}
	}

	@Override
	protected void installDefaults(AbstractButton b) {
		super.installDefaults(b);
		b.setBorder(BaseDialog.emptyBorder);
		// Turning rollover on lets the model report isRollover, which the rollover shade in paint
		// depends on.
		b.setRolloverEnabled(true);
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		JButton b = (JButton) c;
		ButtonModel model = b.getModel();
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int w = c.getWidth();
		int h = c.getHeight();

		// The enabled check comes first, so a disabled button always gets disabledBackground even
		// if its model reports pressed or rollover.
		if (model.isEnabled()) {
			if (model.isPressed() || model.isSelected()) {
				g2.setPaint(pressedBackground);
			} else if (model.isRollover()) {
				g2.setPaint(rolloverBackground);
			} else {
				g2.setPaint(background);
			}
		} else {
			g2.setPaint(disabledBackground);
		}

		// Background
		g2.fillRoundRect(0, 0, w, h, 5, 5);

		// Focus Ring
			if (b.hasFocus()) {
			g2.setStroke(focusStroke);
			g2.setColor(Color.BLACK);
			int left = 3;
			int top = 3;
			// Subtracting 7 insets the ring: a 100 by 30 button gets a rectangle from (3, 3) to
			// (96, 26).
			int width = w-7;
			int height = h-7;
			g2.drawRect(left, top, width, height);
		}

		super.paint(g, c);
	}

	/**
	 * Enabled text is drawn by BasicButtonUI; disabled text is drawn here in disabledTextColor,
	 * with the mnemonic character underlined.
	 */
	@Override
	protected void paintText(Graphics g, JComponent c, Rectangle textRect, String text) {
		JButton b = (JButton) c;
		ButtonModel model = b.getModel();

		int mnemIndex = b.getDisplayedMnemonicIndex();
		FontMetrics metrics = SwingUtilities2.getFontMetrics(c, g);

		if (model.isEnabled()) {
			super.paintText(g, c, textRect, text);
		} else {
			g.setColor(disabledTextColor);
			// The text is drawn on its baseline, which is the top of textRect plus the font
			// ascent.
			SwingUtilities2.drawStringUnderlineCharAt(c, g, text, mnemIndex, textRect.x, textRect.y + metrics.getAscent());
		}
	}

}
