/*
 * Hides the cache manager dialog it was built with whenever its action fires, for example on a
 * close button press.
 */
package com.ca.client.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CacheManagerCloseListener implements ActionListener {

    final CacheManagerDialog dialog;

    CacheManagerCloseListener(CacheManagerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        dialog.setVisible(false);
    }
}
