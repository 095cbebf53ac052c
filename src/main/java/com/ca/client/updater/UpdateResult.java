/*
 * Serializable holder for an update plan and whether the update was forced, plus a reference to
 * the updater that created it; all three fields are set once in the constructor.
 */
package com.ca.client.updater;

import java.io.Serializable;

public class UpdateResult implements Serializable {

    final ClientUpdaterImpl owner;
    private final UpdateDiff plan;
    private final boolean forced;

    public UpdateResult(ClientUpdaterImpl owner, UpdateDiff plan, boolean forced) {
        this.owner = owner;
        this.plan = plan;
        this.forced = forced;
    }

    public UpdateDiff getPlan() {
        return plan;
    }

    public boolean isForced() {
        return forced;
    }

}
