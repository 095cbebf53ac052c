/*
 * Shows the space required against the space available and offers Retry, which calls
 * stateHolder.proceed. setSizes only stores the numbers; postLoad pushes them into the panel on
 * every load. The content starts with cleared labels. Back is enabled only when a back callable is
 * given.
 */
package com.ca.client.ui.update;

import com.ca.client.ui.Messages;

import java.awt.FlowLayout;
import java.util.concurrent.Callable;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Shows the required and available space and prompts the user to retry.
 */
public class LowSpacePage extends BasePage {
    private static final String RETRY_COMMAND = "retry";
    private final SpaceInfoPanel panel;

    /**
     * Stays 0 if setSizes is not called before load, and the panel then shows whatever formatSize
     * gives for 0.
     */
    private long requiredSize = 0;
    private long availableSize = 0;

    public LowSpacePage(UpdateState stateHolder, Callable backAction) {
        super(stateHolder, Messages.getInstance().getMessage("RETRY_BUTTON_TEXT", new Object[] { }),
                RETRY_COMMAND, backAction,
                Messages.getInstance().getMessage("WINDOW_HEADER_LOW_SPACE", new Object[] { }));
        this.panel = new SpaceInfoPanel(this);
    }

    /**
     * Sets the sizes to be shown.
     *
     * @param requiredSize  the size required
     * @param availableSize available size
     */
    public void setSizes(long requiredSize, long availableSize) {
        // Not shown until the next load calls postLoad.
        this.requiredSize = requiredSize;
        this.availableSize = availableSize;
    }

    @Override
    public JComponent createContent() {
        JPanel facesPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        facesPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        facesPanel.setOpaque(false);
        facesPanel.add(panel);
        panel.clear();
        return facesPanel;
    }

    @Override
    protected void postLoad() {
        super.postLoad();
        panel.setSizes(requiredSize, availableSize);
    }

    @Override
    public void action() {
        // Retry goes through the same proceed call as UpdatePage.
        stateHolder.proceed();
    }

    @Override
    public void onError() {
    }

}
