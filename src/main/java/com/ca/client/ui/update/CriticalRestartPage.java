/*
 * Shows a fixed critical-update message with a restart button and no Back. The action only sets
 * the restart flag on the state holder.
 */
package com.ca.client.ui.update;

import com.ca.client.ui.Messages;

import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Prompts the user to restart to perform a critical update. Extends {@link
 * BasePage}.
 */
public class CriticalRestartPage extends BasePage {
    /**
     * CacheRestartPage uses this command too.
     */
    public static final String RESTART_COMMAND = "restart";
    private final CriticalRestartPanel panel;

    public CriticalRestartPage(UpdateState stateHolder) {
        super(stateHolder, Messages.getInstance().getMessage("RESTART_BUTTON_TEXT", new Object[] { }), RESTART_COMMAND, null,
            Messages.getInstance().getMessage("WINDOW_HEADER_RESTART", new Object[] { }));
        // Built once here; createContent wraps it in a centred panel.
        this.panel = new CriticalRestartPanel(this);
    }

    @Override
    public JComponent createContent() {
        JPanel facesPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        facesPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        facesPanel.setOpaque(false);
        facesPanel.add(panel);
        return facesPanel;
    }

    @Override
    public void action() {
        stateHolder.setRestart(true);
    }

    @Override
    public void onError() {
    }

}
