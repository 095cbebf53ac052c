package com.ca.client.ui;

import com.ca.client.updater.ClientUpdater;
import com.ca.client.ui.update.BasePage;

import java.util.concurrent.Callable;

/*
 * The update handler
 */
class ClientUpdaterHandler implements Callable {
	
	/* The updater instance */
	final ClientUpdater updater;
	
	/* The parent dialog */
	final LauncherXsuiteDialog dialog;

	/**
     * ClientUpdaterHandler constructor.
     * 
     * @param dialog PAM client launcher dialog.
	 * @param updater The updater instance
     */
    ClientUpdaterHandler(LauncherXsuiteDialog dialog, ClientUpdater updater) {
        this.dialog = dialog;
		this.updater = updater;
    }

	/**
	 * Cancels the running update and hands back the start page for the caller to show.
	 */
	public BasePage handle() throws Exception {
		updater.cancel();
		return dialog.startState;
	}

	@Override
	public Object call() throws Exception {
		// Raw Callable, so the page is returned typed as Object.
		return handle();
	}

}
