/*
 * Custom slider look used by both cache settings sliders. It paints a rounded thumb with a pointed
 * lower tip, and a rounded track filled with the accent color from the left edge up to the thumb.
 * Nothing is painted for vertical sliders.
 */
package com.ca.client.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

class RoundSliderUI extends BasicSliderUI {
    /**
     * Holds the slider passed in.
     */
    JSlider slider;
    final CacheSettingsPanel owner;

    public RoundSliderUI(CacheSettingsPanel owner, JSlider b) {
        super(b);
        this.owner = owner;
        this.slider = b;
    }

    @Override
    public void paintThumb(Graphics g) {
        Rectangle knobBounds = this.thumbRect;
        int w = knobBounds.width;
        int h = knobBounds.height;
        g.translate(knobBounds.x, knobBounds.y + 3);
        // The tip's height is half the thumb width. For example, w = 11 and h = 20 give hh = 5 and
        // a body 8 by 14, with the tip below it.
        int hh = w / 2;

        RoundRectangle2D.Float rr = new RoundRectangle2D.Float(0, 0, w - 3, h - 1 - hh, 3, 3);
        Graphics2D g2 = (Graphics2D) g;
        g2.setColor(BaseDialog.borderColor);
        g2.draw(rr);
        g2.fill(rr);

        // Filling one pixel inside the outline leaves a one-pixel border in borderColor.
        rr = new RoundRectangle2D.Float(1, 1, w - 4, h - 2 - hh, 3, 3);
        g2.setColor(BaseDialog.disabledColor);
        g2.fill(rr);

        // The darker triangle drawn first sits one pixel lower than the fill drawn over it, so it
        // shows as the tip's outline.
        Polygon poly = new Polygon();
        poly.addPoint(1, h - hh);
        poly.addPoint(hh - 1, h - 1);
        poly.addPoint(w - 2, h - 1 - hh);
        g.setColor(BaseDialog.borderColor);
        g.fillPolygon(poly);

        poly = new Polygon();
        poly.addPoint(1, h - hh - 1);
        poly.addPoint(hh - 1, h - 2);
        poly.addPoint(w - 3, h - hh - 1);
        g.setColor(BaseDialog.disabledColor);
        g.fillPolygon(poly);

        g.translate(-knobBounds.x, -knobBounds.y);
    }


    @Override
    public void paintTrack(Graphics g) {
        Rectangle bounds = this.trackRect;

        if (slider.getOrientation() == JSlider.HORIZONTAL) {
            // cy is both the downward offset and the track height. A track 20 high gives cy = 8,
            // so an 8-pixel band starts 8 pixels down.
            int cy = (bounds.height / 2) - 2;
            int cw = bounds.width;

            // The fill's width comes from the thumb's x position, so the accent part follows the
            // current value.
            int x1 = this.xPositionForValue(this.slider.getValue());

            g.translate(bounds.x, bounds.y + cy);
            Graphics2D g2 = (Graphics2D) g;

            g.setColor(BaseDialog.borderColor);
            g2.draw(new RoundRectangle2D.Float(0, 0, cw, cy, 6, 6));

            g.setColor(BaseDialog.disabledColor);
            g2.fillRoundRect(1, 1, cw - 1, cy - 1, 6, 6);

            g.setColor(BaseDialog.accentColor);
            g2.fillRoundRect(-1, 1, x1 - 4, cy - 1, 6, 6);
            g.translate(-bounds.x, -(bounds.y + cy));
        }
    }
}
