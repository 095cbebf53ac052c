/*
 * A table model whose cells all refuse editing, so a table using it is read-only; its initial size
 * comes from the row and column counts passed in.
 */
package com.ca.client.ui;

import javax.swing.table.DefaultTableModel;

class NonEditableTableModel
    extends DefaultTableModel {

  NonEditableTableModel(CertificateAuthoritiesPanel parentPanel,
      int rowCount, int columnCount) {
    super(rowCount, columnCount);
    this.parentPanel = parentPanel;
  }

  /** {@inheritDoc} */
  @Override
  public boolean isCellEditable(int row, int column) {
    return false;
  }
  final CertificateAuthoritiesPanel parentPanel;
}
