/*
 * Gives progress bars a flat look: opaque white background, accent-coloured cells, the shared line
 * border and heading font, and 7-pixel cells with 2-pixel gaps. The percentage-text colours are
 * derived from those same colours once defaults are installed, and the two getters return them
 * when the base class paints the text.
 */
package com.ca.client.ui;

import java.awt.Color;

import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * Customized progress bar.
 */
public class CustomProgressBarUI extends BasicProgressBarUI {
    private Color selectionForegroundColor;
    private Color selectionBackgroundColor;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void installDefaults() {
        progressBar.setOpaque(true);
        progressBar.setBorder(BaseDialog.lineBorder);
        progressBar.setFont(BaseDialog.headingFont);
        progressBar.setBackground(Color.WHITE);
        progressBar.setForeground(BaseDialog.accentColor);
        setCellLength(7);
        setCellSpacing(2);
        // These must be read after the colours above are set. Text over the filled part is drawn
        // in the white background colour. Text over the empty part uses a darker accent colour, so
        // the text stays readable on either side.
        selectionForegroundColor = progressBar.getBackground();
        selectionBackgroundColor = progressBar.getForeground().darker();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Color getSelectionForeground() {
        return selectionForegroundColor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Color getSelectionBackground() {
        return selectionBackgroundColor;
    }
}
