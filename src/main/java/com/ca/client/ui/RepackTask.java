/*
 * Repacks the dialog owning the given TabShownListener to fit its current content.
 */
package com.ca.client.ui;

class RepackTask implements Runnable {

    final TabShownListener owner;

    RepackTask(TabShownListener origin) {
        owner = origin;
    }

    @Override
    public void run() {
        owner.parentDialog.packDialog(false);
    }
}
