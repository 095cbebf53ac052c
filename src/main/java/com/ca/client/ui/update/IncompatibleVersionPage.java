package com.ca.client.ui.update;

import com.ca.client.ui.Messages;

import java.awt.FlowLayout;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Prompts the user that a new client needs to be downloaded and installed.
 */
public class IncompatibleVersionPage extends BasePage {
    private final DownloadPanel messagePanel;

    public IncompatibleVersionPage(UpdateState stateHolder, Callable backAction) {
        // No action button text or command, so the only way off this page is the back action.
        super(stateHolder, null, null,
            backAction,
            Messages.getInstance().getMessage("LABEL_INCOMPATIBLE_VERSION", new Object[] { }));
        this.messagePanel = new DownloadPanel(this);
    }

    @Override
    public JComponent createContent() {
        JPanel facesPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        facesPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        facesPanel.setOpaque(false);
        facesPanel.add(messagePanel);
        return facesPanel;
    }

    @Override
    public void action() {
        // Marks a restart in the shared state.
        stateHolder.setRestart(true);
    }

    @Override
    public void onError() {
    }

    /**
     * Sets the message explaining the compatibility problem and the urls for
     * downloading the correct client. If the message is empty, a default
     * message will be used.
     *
     * @param message the message
     * @param urls    the urls to the client installer
     */
    public void setDetails(String message, List<String> urls) {
        // The list must not be null, because the panel calls isEmpty on it; an empty list hides
        // the URL rows and the download button.
        messagePanel.show(message, urls);
    }

}
