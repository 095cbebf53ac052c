/*
 * Forwards a button action to the owning certificate authorities panel's exportCertificate,
 * keeping no state beyond that panel reference.
 */
package com.ca.client.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExportCertificateListener
    implements ActionListener {
  ExportCertificateListener(CertificateAuthoritiesPanel parentPanel) {
    this.parentPanel = parentPanel;
  }

  /** {@inheritDoc} */
  @Override
  public void actionPerformed(ActionEvent actionEvent) {
    parentPanel.exportCertificate();
  }
  final CertificateAuthoritiesPanel parentPanel;
}
