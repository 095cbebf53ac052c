/*
 * Table model that shows the owner dialog's cached structures, one per row, with server, version,
 * size and last-usage columns. It reads owner.clientStructures on every call and skips the list's
 * first entry.
 */
package com.ca.client.ui;

import com.ca.client.updater.CachedStructure;

import java.rmi.RemoteException;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

class CacheTableModel extends AbstractTableModel {
    private static final long serialVersionUID = -4521783082087248261L;

    final CacheManagerDialog owner;

    /**
     * Constructs table model.
     *
     * @param owner related parent dialog
     */
    CacheTableModel(CacheManagerDialog owner) {
        this.owner = owner;
    }

    @Override
    public int getRowCount() {
        // The first entry is hidden. A list of 3 gives 2 rows, and an empty list gives max(0, -1)
        // = 0.
        return Math.max(0, owner.clientStructures.size() - 1);
    }

    @Override
    public int getColumnCount() {
        return CacheManagerDialog.columnNames.length;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return CacheManagerDialog.columnNames[columnIndex];
    }

    @Override
    public Class getColumnClass(int columnIndex) {
        return CacheManagerDialog.columnClasses[columnIndex];
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Row 0 maps to list index 1 because the first entry is not shown.
        CachedStructure clientStructure = (CachedStructure) owner.clientStructures.get(rowIndex + 1);

        switch (columnIndex) {
            case 0:
                // A null or empty server name shows the initial-version text instead.
                return ((clientStructure.getServer() == null) || clientStructure.getServer().isEmpty()) ? Messages.getInstance().getMessage("INITIAL_VERSION") : clientStructure.getServer();
            case 1:
                return clientStructure.getStructure().getVersion();
            case 2:
                try {
                    // Each time this cell is rendered, the size is fetched from the remote cache
                    // manager and formatted.
                    return BaseDialog.formatSize(owner.cacheManager.getCacheSetForClientStructure(clientStructure.getStructure()).getCachedSize());
                } catch (RemoteException ex) {
                    CacheManagerDialog.LOGGER.error("Error occurred during calling remote InstanceManager", ex);
                    MessageBox.showMessage(owner, Messages.getInstance().getMessage("REMOTE_INSTANCE_MANAGER_DOWN"),
                            Messages.getInstance().getMessage("INFO"), JOptionPane.WARNING_MESSAGE);
                    // After the warning, the cell is left blank.
                    return "";
                }
            case 3:
                return clientStructure.getLastUsage();
            default:
                return "";
        }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }
}
