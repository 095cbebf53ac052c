/*
 * Button whose preferred size is raised to at least its minimum size once a minimum has been set
 * explicitly; BaseDialog.createButtons relies on this to make every button in a row as wide as the
 * widest.
 */
package com.ca.client.ui;

import java.awt.Dimension;

import javax.swing.JButton;

final class MinSizeButton extends JButton {
    MinSizeButton(String text) {
       super(text);
    }

    public Dimension getPreferredSize() {
      Dimension pref = super.getPreferredSize();
      if (isMinimumSizeSet()) {
        Dimension min = getMinimumSize();
        pref.setSize(
         Math.max(pref.width, min.width), Math.max(pref.height, min.height));
      }
      return pref;
    }
}
