package com.ca.client.ui.update;

import com.ca.client.ui.Messages;

/**
 * Window for displaying update progress.
 * <p>
 * Extends ProgressPage to provide a standalone progress-only window.
 */
public class ProgressWindow extends ProgressPage {
    /**
     * Constructs a progress window for monitoring the update operation.
     *
     * @param state the shared update state
     */
    public ProgressWindow(UpdateState state) {
        // Only the header text differs from ProgressPage; all progress behaviour is inherited.
        super(state, Messages.getInstance().getMessage("WINDOW_HEADER_UPDATE_PROGRESS"));
    }
}
