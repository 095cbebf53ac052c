package com.ca.client.ui.update;

import com.ca.client.ui.Messages;

/**
 * Reports progress of a resynchronization. Extends {@link ProgressPage}.
 */
public class SyncProgressPage extends ProgressPage {

    public SyncProgressPage(UpdateState stateHolder) {
        // Identical to ProgressPage apart from the resynchronization header.
        super(stateHolder, Messages.getInstance().getMessage("WINDOW_HEADER_SYNC_PROGRESS", new Object[] { }));
    }

}
