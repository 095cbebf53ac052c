/*
 * Paints buttons as rounded rectangles. The fill colour depends on the button state: pressed or
 * selected, then rollover, then the plain white background. A 2-pixel accent border goes on top,
 * then a dashed black rectangle when the button has focus. The base class paints the text and icon
 * last, over these shapes. The border is replaced with an empty one so the painted outline is the
 * only visible edge.
 */
package com.ca.client.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Draws rounded button.
 */
public class RoundedButtonUI extends BasicButtonUI {
    /**
     * Dashed stroke used only for the inner focus rectangle.
     */
    private static final BasicStroke focusStroke = new BasicStroke(1, BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_ROUND, 1f, new float[] { 0.5f, 0f, 1f }, 1f);
    private static final Color background = Color.WHITE;
    private static final Color rolloverColor = new Color(0x53bbd4);
    private static final Color pressedColor = new Color(0x48acc3);
    private static final Color borderColor = new Color(83, 187, 212);

    public RoundedButtonUI() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void installDefaults(AbstractButton b) {
        super.installDefaults(b);
        // An empty border removes the look-and-feel border, leaving the custom outline drawn in
        // paint as the button's only edge.
        b.setBorder(BaseDialog.emptyBorder);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void paint(final Graphics g, final JComponent c) {
        final JButton b = (JButton) c;
        final ButtonModel bm = b.getModel();
        final Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int width = c.getWidth();
        int height = c.getHeight();
        // Pressed or selected takes precedence over rollover, so a held button keeps the pressed
        // colour while the cursor is over it.
        if (bm.isPressed() || bm.isSelected()) {
            g2.setPaint(pressedColor);
        } else if (bm.isRollover()) {
            g2.setPaint(rolloverColor);
        } else {
            g2.setPaint(background);
        }
        g2.fillRoundRect(0, 0, width, height, 5, 5);

        g2.setStroke(new BasicStroke(2));
        g2.setColor(borderColor);
        // Drawn one pixel inside the width and height, so the right and bottom edges of the stroke
        // stay within the component's bounds. A 40x20 button gets a 39x19 outline.
        RoundRectangle2D borderRect = new RoundRectangle2D.Double(0, 0, width - 1, height - 1, 7, 7);
        g2.draw(borderRect);

        // Paint focus
        if (b.hasFocus()) {
            g2.setStroke(focusStroke);
            g2.setColor(Color.BLACK);
            // The focus rectangle is inset 3 pixels from each edge. Subtracting 7 leaves a 1-pixel
            // gap inside the far edge, so a 40x20 button gets a 33x13 rectangle at (3,3).
            g2.drawRect(3, 3, width - 7, height - 7);
        }
        // Called last so the text and icon are drawn over the fill and border.
        super.paint(g, c);
    }
}
