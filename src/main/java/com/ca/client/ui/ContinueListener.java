package com.ca.client.ui;

import com.ca.client.proxy.ProxyManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for continue button.
 *
 */
class ContinueListener implements ActionListener {

    /* The parent launcher dialog */
    final LauncherXsuiteDialog dialog;

    /**
     * ContinueListener constructor.
     * 
     * @param dialog PAM client launcher dialog.
     */
    ContinueListener(LauncherXsuiteDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    	// The saved proxy is applied before the page action runs, so any connection that action
    	// makes uses it.
    	ProxyManager.setProxy(dialog.clientSettings.getProxySettings().getProxy());
        dialog.currentState.action();
    }

}
