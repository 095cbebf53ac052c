/*
 * Resizes the configuration dialog to fit the selected tab. The height is the tab content with its
 * insets, plus the height of the selected tab's header, plus the footer; the width is the tab's
 * preferred width. The dialog is then packed and repainted.
 */
package com.ca.client.ui;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JComponent;

class ResizeRunnable implements Runnable {

    final ConfigurationDialog owner;

    ResizeRunnable(ConfigurationDialog dialog) {
        this.owner = dialog;
    }

    @Override
    public void run() {
        JComponent selectedTab = (JComponent) owner.tabbedPane.getSelectedComponent();
        Rectangle r = owner.tabbedPane.getBoundsAt(owner.tabbedPane.getSelectedIndex());
        int height = BaseDialog.heightWithInsets(selectedTab) + (int) r.getHeight();
        height += BaseDialog.heightWithInsets(owner.footerPanel);
        owner.rootPanel.setPreferredSize(new Dimension(selectedTab.getPreferredSize().width, height));
        owner.pack();
        owner.repaint();

    }

}
