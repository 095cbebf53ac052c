/*
 * Makes a BaseDialog fill its requested height. It measures the header, footer and body heights
 * including insets, adds any leftover from dialogSize.height to the body's preferred and minimum
 * size, sets the root panel's preferred height to the new sum, and then packs and repaints.
 */
package com.ca.client.ui;

import java.awt.Dimension;

/**
 * Default dialog layout task that can be executed at creation or dynamically.
 */
class DialogLayoutTask implements Runnable {
  final BaseDialog dialog;

  DialogLayoutTask(BaseDialog dialog) {
    this.dialog = dialog;
  }

  public void run() {
    // beware, state dependencies here...
    dialog.centerBox.setPreferredSize(null); // go back to prefSize
    int topHeight = BaseDialog.heightWithInsets(dialog.headerPanel);
    int bottomHeight = BaseDialog.heightWithInsets(dialog.footerPanel);
    int centerHeight = BaseDialog.heightWithInsets(dialog.centerBox);
    // For example, a target of 198 with a 25-pixel header, a 35-pixel footer and an 80-pixel body
    // leaves 58, so the body becomes 138. When the content is taller than the target, nothing
    // shrinks and the dialog grows past dialogSize.
    int heightExtra = dialog.dialogSize.height - (topHeight + bottomHeight + centerHeight);
    Dimension center = dialog.centerBox.getPreferredSize();
    if (heightExtra > 0)
      center.setSize(center.width, center.height + heightExtra);
    dialog.centerBox.setPreferredSize(center);
    dialog.centerBox.setMinimumSize(center);
    int totalHeight = topHeight + bottomHeight + BaseDialog.heightWithInsets(dialog.centerBox);
    dialog.rootPanel.setPreferredSize(new Dimension(
       dialog.rootPanel.getPreferredSize().width, totalHeight));
    dialog.pack();
    dialog.repaint();
  }
}
