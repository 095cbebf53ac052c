/*
 * Keeps the certificate panel's export, remove and details buttons in step with the table
 * selection. With nothing selected all three are off; otherwise export and details are on, and
 * remove is on only when the selected entry's alias is null or does not start with the
 * system-certificate prefix.
 */
package com.ca.client.ui;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import com.ca.client.security.CertificateEntry;

class CertButtonStateListener implements ListSelectionListener {

    final CertificateAuthoritiesPanel panel;

    CertButtonStateListener(CertificateAuthoritiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChanged(ListSelectionEvent event) {
        if (panel.selectionModel.isSelectionEmpty()) {
            panel.exportButton.setEnabled(false);
            panel.removeButton.setEnabled(false);
            panel.detailsButton.setEnabled(false);
        } else {
            int selectedRowIndex = panel.selectionModel.getMinSelectionIndex();
            // The view row is mapped to the model row because the table is sorted; model column 3
            // holds the entry itself.
            int modelIndex = panel.table.convertRowIndexToModel(selectedRowIndex);
            CertificateEntry entry = (CertificateEntry) panel.tableModel.getValueAt(modelIndex, 3);
            String certAlias = entry.alias;
            panel.exportButton.setEnabled(true);
            panel.removeButton.setEnabled(certAlias == null ||
                    !certAlias.startsWith("ca_system_cert_"));
            panel.detailsButton.setEnabled(true);
        }
    }

}
