/*
 * Asks the user to go ahead with the change described by the state holder's UpdateDiff. postLoad
 * and getHeader both read the diff on each call, so getUpdateInfo must return it, with both
 * versions set, before the page is loaded. The header picks update, sync or downgrade wording, and
 * the action calls proceed.
 */
package com.ca.client.ui.update;

import com.ca.client.ui.Messages;
import com.ca.client.updater.UpdateDiff;

import java.awt.FlowLayout;
import java.util.concurrent.Callable;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Prompts the user to proceed with an update or synchronization.
 */
public class UpdatePage extends BasePage {
    private static final String UPDATE_COMMAND = "update";
    private final UpdateInfoPanel panel;

    public UpdatePage(UpdateState stateHolder, Callable backAction) {
        // The header given here is the update wording, but getHeader below always replaces it.
        super(stateHolder, Messages.getInstance().getMessage("UPDATE_BUTTON_TEXT", new Object[] { }),
                UPDATE_COMMAND, backAction,
                Messages.getInstance().getMessage("WINDOW_HEADER_REQUEST_UPDATE", new Object[] { }));
        this.panel = new UpdateInfoPanel(this);
    }

    @Override
    public JComponent createContent() {
        JPanel facesPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        facesPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        facesPanel.setOpaque(false);
        facesPanel.add(panel);
        // Empty until postLoad fills in versions and size.
        panel.clear();
        return facesPanel;
    }

    @Override
    protected void postLoad() {
        super.postLoad();
        UpdateDiff plan = stateHolder.getUpdateInfo();
        // Shows the client version, the server version and the total size of the planned change.
        panel.setInfo(plan.getClientVersion().toString(),
                plan.getServerVersion().toString(), plan.getTotalSize());
    }

    @Override
    public void action() {
        stateHolder.proceed();
    }

    @Override
    public void onError() {
    }

    @Override
    public String getHeader() {
        UpdateDiff plan = stateHolder.getUpdateInfo();
        // If the server version is newer than the client version, the update wording is used.
        // Otherwise compareVersions returning 0 selects sync, and any other result selects
        // downgrade.
        if (plan.getServerVersion().isNewerThan(plan.getClientVersion())) {
            return Messages.getInstance().getMessage("WINDOW_HEADER_REQUEST_UPDATE", new Object[] { });
        } else {
            int compare = plan.getServerVersion().compareVersions(plan.getClientVersion());
            if (compare == 0) {
                return Messages.getInstance().getMessage("WINDOW_HEADER_REQUEST_SYNC", new Object[] { });
            } else {
                return Messages.getInstance().getMessage("WINDOW_HEADER_REQUEST_DOWNGRADE", new Object[] { });
            }
        }
    }

}
