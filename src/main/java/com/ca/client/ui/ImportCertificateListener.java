/*
 * Forwards a button action to the owning certificate authorities panel's importCertificate,
 * keeping no state beyond that panel reference.
 */
package com.ca.client.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ImportCertificateListener
    implements ActionListener {
  ImportCertificateListener(CertificateAuthoritiesPanel parentPanel) {
    this.parentPanel = parentPanel;
  }

  /** {@inheritDoc} */
  @Override
  public void actionPerformed(ActionEvent actionEvent) {
    parentPanel.importCertificate();
  }
  final CertificateAuthoritiesPanel parentPanel;
}
