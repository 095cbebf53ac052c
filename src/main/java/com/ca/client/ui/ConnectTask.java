/*
 * Runs a server connection check on a SwingWorker thread. With updates enabled it gives the
 * connector to the instance and asks the updater to check for an update. Otherwise it requests the
 * client structure with a skip-update listener while showing the loading indicator. Failures are
 * shown as status errors and rethrown, so the worker finishes exceptionally.
 */
package com.ca.client.ui;

import com.ca.client.security.CertificateRejectedException;
import com.ca.client.updater.SkipUpdateStructureListener;

import java.rmi.RemoteException;

import javax.swing.SwingWorker;

// connection background task
class ConnectTask extends SwingWorker {
	final DialogContext context;

	ConnectTask(DialogContext dialogContext) {
		this.context = dialogContext;
	}

	protected String checkConnection() throws Exception {
		try {
			// In both branches the connector is set on the instance before any request is made
			// through it.
			if (context.dialog.updater.isUpdatesEnabled()) {
				context.dialog.instance.setServerConnector(context.connector);
				context.dialog.updater.checkForUpdate(context.connector);
			} else {
				try {
					context.dialog.instance.setServerConnector(context.connector);
					LauncherXsuiteDialog.LOG.info(
						"Requesting client structure to check if we connecting to PAM server"
					);
					context.dialog.setLoadingVisible(true);
					SkipUpdateStructureListener listener = 
							new SkipUpdateStructureListener(
						context.dialog.updater,
						context.dialog.updaterListener);
					context.connector.requestClientStructure(listener);
				} catch (CertificateRejectedException cre) {
					context.dialog.startState.load();
					context.dialog.setLoadingVisible(false);
				} finally {
					// Runs in the skip-update branch whether or not the request threw, turning
					// busy off for that branch.
					context.setBusy(false);
				}
			}
		} catch (RemoteException re) {
			context.reportError("Can't connect to instance manager, please restart Acme PAM Client",
			re);
			throw re;
		} catch (Exception e) {
			context.reportError("Unexpected error", e);
			throw e;
		}
		// The result is always null; only the thrown exception carries failure out of the worker.
		return null;
	}

	@Override
    protected Object doInBackground() throws Exception {
		return checkConnection();
	}
}
