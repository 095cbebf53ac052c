/*
 * Scrolls the certificate dialog's scroll pane back to its top-left corner; CertificateDialog
 * queues it with invokeLater after wiring its buttons.
 */
package com.ca.client.ui;

class ScrollResetTask
    implements Runnable {
  ScrollResetTask(CertificateDialog ownerDialog) {
    this.ownerDialog = ownerDialog;
  }

  /** {@inheritDoc} */
  @Override
  public void run() {
    ownerDialog.scrollPane.getVerticalScrollBar().setValue(0);
    ownerDialog.scrollPane.getHorizontalScrollBar().setValue(0);
  }
  final CertificateDialog ownerDialog;
}
