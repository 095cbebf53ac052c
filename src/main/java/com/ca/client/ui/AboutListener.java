package com.ca.client.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for about button.
 *
 */
class AboutListener implements ActionListener {

    /* The parent dialog */
    final LauncherXsuiteDialog dialog;

    /**
     * AboutListener constructor.
     * 
     * @param dialog PAM client launcher dialog.
     */
    AboutListener(LauncherXsuiteDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A fresh dialog is built on every click and is application-modal, so it blocks the
        // launcher until closed.
        AboutDialog aboutDlg = new AboutDialog(dialog);
        aboutDlg.setIconImage(BaseDialog.loadIcon(UiResources.ICON_PATH).getImage());
        aboutDlg.showDialog();
    }
}
