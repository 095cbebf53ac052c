/*
 * Hides its owning CertificateDialog when fired; the dialog attaches it to both its OK button and
 * the Escape key.
 */
package com.ca.client.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CertificateCloseListener
    implements ActionListener {
  CertificateCloseListener(CertificateDialog ownerDialog) {
    this.ownerDialog = ownerDialog;
  }

  /** {@inheritDoc} */
  @Override
  public void actionPerformed(ActionEvent actionEvent) {
    ownerDialog.setVisible(false);
  }
  final CertificateDialog ownerDialog;
}
