package com.ca.client.ui.update;

import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Reports progress on an update or resynchronization.
 */
public class ProgressPage extends BasePage {
    private final ProgressBarPanel panel;

    public ProgressPage(UpdateState stateHolder, String windowHeader) {
        super(stateHolder, null, null, null, windowHeader);
        this.panel = new ProgressBarPanel(this);
    }

    @Override
    public JComponent createContent() {
        JPanel facesPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        facesPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        facesPanel.setOpaque(false);
        facesPanel.add(panel);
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

    @Override
    protected void postLoad() {
        super.postLoad();
        // Shows the bar and resets it to 0 on every load, so a reused page does not start from the
        // previous run's value.
        panel.showProgress();
    }

    /**
     * Sets the maximum progress value.
     *
     * @param value the maximum value
     */
    public void setMaximum(int value) {
        // Set the maximum before reporting values: the model clamps the value into its range, so
        // with a maximum of 100, setValue(150) shows 100.
        panel.progressBar.getModel().setMaximum(value);
    }

    /**
     * Sets the current progress value.
     *
     * @param value the value
     */
    public void setValue(int value) {
        panel.progressBar.getModel().setValue(value);
    }
}
