/*
 * Restyles the configuration dialog's tabs: tabs get no background and padded labels. The selected
 * tab is marked by an underline and by text in titleColor, and the content border's top edge is
 * left open beneath it.
 */
package com.ca.client.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.plaf.InsetsUIResource;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

import sun.swing.SwingUtilities2;

class CustomTabbedPaneUI
    extends BasicTabbedPaneUI {
  CustomTabbedPaneUI(ConfigurationDialog parentDialog) {
    super();
    this.parentDialog = parentDialog;
  }

  /** {@inheritDoc} */
  @Override
  protected void installDefaults() {
    super.installDefaults();
    // Adds 45 pixels of space left of each tab label and 10 below it.
    tabInsets = new InsetsUIResource(0, 45, 10, 0);
    tabAreaInsets = new InsetsUIResource(0, 0, 1, 0);

    shadow = BaseDialog.borderColor;
    highlight = BaseDialog.borderColor;
    lightHighlight = BaseDialog.borderColor;
    contentBorderInsets = new InsetsUIResource(0, 0, 0, 0);
  }

  // Tabs have no background of their own.
  @Override
  protected void paintTabBackground(Graphics g, int tabPlacement,
      int tabIndex,
      int x, int y, int w, int h, boolean isSelected) {
    return;
  }

  @Override
  protected void paintTabBorder(Graphics g, int tabPlacement, int tabIndex,
      int x,
      int y, int w, int h, boolean isSelected) {
    // Two pixel rows form the underline: for x = 0, w = 100 and h = 30, row 28 spans x 1 to 98 and
    // row 29 spans x 2 to 97, which rounds its ends.
    if (isSelected) {
      g.setColor(BaseDialog.titleColor);
      g.drawLine(x + 1, y + h - 2, x + 1, y + h - 2);
      g.drawLine(x + 2, y + h - 2, x + w - 3, y + h - 2);
      g.drawLine(x + 2, y + h - 1, x + w - 3, y + h - 1);
      g.drawLine(x + w - 2, y + h - 2, x + w - 2, y + h - 2);
    }
  }

  @Override
  protected void paintText(Graphics g, int tabPlacement, Font font,
      FontMetrics metrics, int tabIndex, String title,
      Rectangle textRect, boolean isSelected) {
    // The text is painted normally first; a selected, enabled tab then has its title drawn again
    // on top in titleColor, with the mnemonic underline, at the same baseline.
    super.paintText(g, tabPlacement, font, metrics, tabIndex, title, textRect,
                    isSelected);

    if (tabPane.isEnabled() && tabPane.isEnabledAt(tabIndex)) {
      final int mnemIndex = tabPane.getDisplayedMnemonicIndexAt(tabIndex);
      final Color fgColor = BaseDialog.titleColor;

      if (isSelected) {
        g.setColor(fgColor);
        SwingUtilities2.drawStringUnderlineCharAt(tabPane, g, title,
                                                  mnemIndex, textRect.x,
            textRect.y + metrics.getAscent());
      }
    }
  }

  @Override
  protected void paintContentBorderTopEdge(Graphics g, int tabPlacement,
      int selectedIndex,
      int x, int y, int w, int h) {

    Rectangle selRect =
        selectedIndex < 0 ? null : getTabBounds(selectedIndex, calcRect);

    g.setColor(lightHighlight);
    // Leaves a gap beneath the selected tab: with x = 0, w = 400 and a tab at x 50 of width 80,
    // the lines cover x 0 to 49 and 130 to 398.
    g.drawLine(x, y, selRect.x - 1, y);

    if (selRect.x + selRect.width < x + w - 2) {
      g.drawLine(selRect.x + selRect.width, y, x + w - 2, y);
    }
  }

  final ConfigurationDialog parentDialog;
}
