/*
 * Shows an indeterminate progress bar while the update check runs, with no action button and no
 * Back. onError hides the bar.
 */
package com.ca.client.ui.update;

import com.ca.client.ui.Messages;

import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Reports that an update check is in progress.
 */
public class ValidationPage extends BasePage {
    private final ValidationPanel panel;

    public ValidationPage(UpdateState stateHolder) {
        super(stateHolder, null, null, null, Messages.getInstance().getMessage("WINDOW_HEADER_VALIDATION", new Object[] { }));
        this.panel = new ValidationPanel(this);
    }

    @Override
    public JComponent createContent() {
        JPanel facesPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        facesPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        facesPanel.setOpaque(false);
        facesPanel.add(panel);
        // Shown when the content is built, since getContent builds it only once.
        panel.showProgress();
        return facesPanel;
    }

    @Override
    public void action() {
    }

    @Override
    public void onError() {
        panel.hideProgress();
    }

}
