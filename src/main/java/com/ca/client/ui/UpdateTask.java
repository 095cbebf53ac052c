/*
 * Runs the updater's performUpdate on a SwingWorker thread. Failures are shown as status errors
 * and rethrown.
 */
package com.ca.client.ui;

import java.rmi.RemoteException;

import javax.swing.SwingWorker;

// update background task
class UpdateTask extends SwingWorker {
	final DialogContext context;

	UpdateTask(DialogContext dialogContext) {
		this.context = dialogContext;
	}

	protected String doUpdate() throws Exception {
		try {
			LauncherXsuiteDialog.LOG.trace("Performing update");
			context.dialog.updater.performUpdate();
			LauncherXsuiteDialog.LOG.trace("Performing update finished");
		} catch (RemoteException e) {
			context.reportError("Can't connect to instance manager, please restart Acme PAM Client",
				e);
			throw e;
		} catch (Exception e) {
			// Other failures use the localized update-error message, filled with the exception
			// message.
			context.reportError(Messages.getInstance().getMessage(
				"UPDATE_ERROR", e.getMessage()),
				e);
			throw e;
		}
		return null;
	}

	@Override
	protected Object doInBackground() throws Exception {
		return doUpdate();
	}
}
