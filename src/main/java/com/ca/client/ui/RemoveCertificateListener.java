/*
 * Forwards a button action to the owning certificate authorities panel's deleteCertificate,
 * keeping no state beyond that panel reference.
 */
package com.ca.client.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RemoveCertificateListener
    implements ActionListener {
  RemoveCertificateListener(CertificateAuthoritiesPanel parentPanel) {
    this.parentPanel = parentPanel;
  }

  /** {@inheritDoc} */
  @Override
  public void actionPerformed(ActionEvent actionEvent) {
    parentPanel.deleteCertificate();
  }
  final CertificateAuthoritiesPanel parentPanel;
}
