/*
 * Update page shown while the update is blocked. Its content is the blocked panel in a centred
 * FlowLayout with no gaps or border, and the progress bar is made visible every time that content
 * is built. The page has no action, and an error hides the bar.
 */
package com.ca.client.ui.update;

import com.ca.client.ui.Messages;

import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Window displayed when the update is blocked.
 */
public class BlockedUpdateWindow extends BasePage {
    private final BlockedUpdatePanel blockedPanel;

    public BlockedUpdateWindow(UpdateState state) {
        super(state, null, null, null, Messages.getInstance().getMessage("WINDOW_HEADER_BLOCK"));
        this.blockedPanel = new BlockedUpdatePanel(this);
    }

    @Override
    public JComponent createContent() {
        JPanel contentPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        contentPanel.setOpaque(false);

        contentPanel.add(blockedPanel);

        // Runs on every createContent call, so content rebuilt after onError shows the bar again.
        blockedPanel.showProgress();

        return contentPanel;
    }

    @Override
    public void action() {
        // No action for blocked window
    }

    @Override
    public void onError() {
        blockedPanel.hideProgress();
    }
}
