/*
 * Offers a restart to move to a version taken from a cache. setVersions must be called before
 * load, because postLoad and getHeader both read the two versions. The content is built once with
 * cleared labels, and postLoad refills them each time the page is shown. There is no Back, since
 * the callable is null, and the action only flags a restart on the state holder.
 */
package com.ca.client.ui.update;

import com.ca.client.ui.Messages;
import com.ca.client.updater.model.Version;

import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Prompts the user to restart the application to upgrade to a new version
 * from the cache, or to resynchronize from the cache.
 */
public class CacheRestartPage extends BasePage {
    private final VersionInfoPanel infoPanel;
    private Version localVersion;
    private Version remoteVersion;

    public CacheRestartPage(UpdateState stateHolder) {
        // Always passes the update-from-cache wording here; getHeader overrides it with a header
        // worked out from the versions.
        super(stateHolder, Messages.getInstance().getMessage("RESTART_BUTTON_TEXT", new Object[] { }),
            CriticalRestartPage.RESTART_COMMAND, null,
            Messages.getInstance().getMessage("LABEL_UPDATER_FROM_CACHE", new Object[] { }) + " " +
            Messages.getInstance().getMessage("WINDOW_HEADER_RESTART", new Object[] { }));
        this.infoPanel = new VersionInfoPanel(this);
    }

    @Override
    public JComponent createContent() {
        JPanel facesPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        facesPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        facesPanel.setOpaque(false);
        facesPanel.add(infoPanel);
        // Clears the labels so they stay empty until postLoad writes the versions.
        infoPanel.clear();
        return facesPanel;
    }

    @Override
    public void action() {
        stateHolder.setRestart(true);
    }

    @Override
    public void onError() {
    }

    @Override
    protected void postLoad() {
        super.postLoad();
        infoPanel.setVersions(localVersion.toString(), remoteVersion.toString());
    }

    @Override
    public String getHeader() {
        // If remoteVersion.isNewerThan(localVersion) is true, the update-from-cache text is used;
        // otherwise the sync-from-cache text. Either way the restart header follows after a space.
        return (remoteVersion.isNewerThan(localVersion) ?
            Messages.getInstance().getMessage("LABEL_UPDATER_FROM_CACHE", new Object[] { }) :
            Messages.getInstance().getMessage("LABEL_SYNC_FROM_CACHE", new Object[] { })) + " " +
            Messages.getInstance().getMessage("WINDOW_HEADER_RESTART", new Object[] { } );
    }

    /**
     * Sets the version information to be shown.
     *
     * @param local  the current client version
     * @param remote the server version
     */
    public void setVersions(Version local, Version remote) {
        // Only stored; the panel shows them on the next load.
        this.localVersion = local;
        this.remoteVersion = remote;
    }
}
