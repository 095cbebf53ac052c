/*
 * Modal dialog that lists cached client versions in a table and lets the user clear one selected
 * entry or the whole cache through the remote cache manager. The constructor stores the cache
 * manager and an empty list before calling initDialog with the two button labels, and the base
 * class calls createBody to build the content. createBody wires a CacheTableModel that reads
 * clientStructures directly, then finishes with reloadClientStructures. That method replaces the
 * shared list from the cache manager, redraws the table and clears the selection. initComponents
 * then finds the close and clear-all buttons by their label text and attaches listeners to them.
 */
package com.ca.client.ui;

import com.ca.client.updater.CacheManager;
import com.ca.client.updater.model.Version;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache manager dialog. Lists cached versions and allows to clear the cache.
 */
public class CacheManagerDialog extends BaseDialog {

    /**
     * Package visible so that CacheTableModel can log remote failures under this dialog's logger.
     */
    final static Logger LOGGER = LoggerFactory.getLogger(CacheManagerDialog.class.getName());

    private static final long serialVersionUID = 6400999687306205118L;

    /**
     * Header texts are looked up once, when the class loads; their order must match the column
     * cases 0 to 3 in CacheTableModel.getValueAt.
     */
    static final String[] columnNames = new String[]{Messages.getInstance().getMessage("CA_PAM_SERVER"),
            Messages.getInstance().getMessage("VERSION"), Messages.getInstance().getMessage("SIZE"),
            Messages.getInstance().getMessage("DATE")};

    /**
     * Parallel to columnNames. JTable picks a renderer from each column class, so dates get the
     * date renderer, while the size column is plain text because formatSize returns a string.
     */
    static final Class[] columnClasses = new Class[]{String.class, Version.class, String.class,
            Date.class};

    /**
     * Remote cache manager interface.
     */
    final CacheManager cacheManager;

    /**
     * Contains cached client structures.
     */
    List clientStructures;

    /**
     * Label for showing summary information.
     */
    JLabel summaryLabel;

    /**
     * Label for showing details.
     */
    JLabel detailLabel;

    /**
     * Deletes selected cache space from the cache.
     */
    JButton clearSelectedButton;

    /**
     * Displays the cache spaces in a two-dimensional table of cells.
     */
    JTable versionTable;

    /**
     * Creates dialog.
     *
     * @param parentWindow parent window
     * @param cacheManager instance manager interface
     */
    public CacheManagerDialog(Window parentWindow, CacheManager cacheManager) {
        super(parentWindow, Dialog.ModalityType.APPLICATION_MODAL);
        // Both fields are set before initDialog, because the body built from it reloads from
        // cacheManager and the table model reads the list.
        this.cacheManager = cacheManager;
        clientStructures = new ArrayList(0);
        this.setTitle(Messages.getInstance().getMessage("CACHE_MANAGEMENT"));
        this.setResizable(true);
        // The label texts passed here are later used as keys into the buttons map in
        // initComponents, so the same message keys must be used in both places.
        initDialog(null, new String[]{Messages.getInstance().getMessage("CLEAR_CACHE"), Messages.getInstance().getMessage("CLOSE_BUTTON_TEXT")});
    }

    /**
     * Creates dialog's body. Called by base class.
     *
     * @return dialog body
     */
    @Override
    protected JComponent createBody() {
        JPanel panel = new JPanel();
        versionTable = new JTable();

        panel.setLayout(new BorderLayout());
        panel.setOpaque(false);

        // The model holds no data of its own. Replacing clientStructures and firing a data change
        // is enough to refresh the view.
        CacheTableModel model = new CacheTableModel(this);

        versionTable.setModel(model);

        versionTable.setOpaque(false);
        // Only the server and date columns get preferred widths; the other two keep the default.
        versionTable.getColumnModel().getColumn(0).setPreferredWidth(150);
        versionTable.getColumnModel().getColumn(3).setPreferredWidth(100);

        JScrollPane scrollPane = new JScrollPane(versionTable);

        scrollPane.setOpaque(false);
        scrollPane.setPreferredSize(new Dimension(400, 200));

        panel.add(scrollPane, BorderLayout.CENTER);

        JPanel summaryPanel = new JPanel();

        summaryPanel.setOpaque(false);
        summaryPanel.setLayout(new BorderLayout());
        panel.add(summaryPanel, BorderLayout.PAGE_START);

        clearSelectedButton = BaseDialog.createButton(Messages.getInstance().getMessage("CLEAR_SELECTED_BUTTON_TEXT"), BaseDialog.secondaryButtonUI);

        // Starts disabled; no row is selected yet.
        clearSelectedButton.setEnabled(false);
        clearSelectedButton.addActionListener(new CleanSelectedCacheListener(this));

        summaryLabel = BaseDialog.createLabel(" ", SwingConstants.LEFT, BaseDialog.headingFont.deriveFont(14.0f), BaseDialog.textColor);
        detailLabel = BaseDialog.createLabel(" ", SwingConstants.LEFT, BaseDialog.headingFont.deriveFont(14.0f), BaseDialog.textColor);

        JPanel labelPane = new JPanel();

        labelPane.setOpaque(false);
        labelPane.setLayout(new BoxLayout(labelPane, BoxLayout.Y_AXIS));
        labelPane.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        labelPane.add(summaryLabel);
        labelPane.add(detailLabel);

        JPanel buttonPane = new JPanel();

        buttonPane.setOpaque(false);
        buttonPane.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        buttonPane.add(clearSelectedButton);

        summaryPanel.add(labelPane, BorderLayout.CENTER);
        summaryPanel.add(buttonPane, BorderLayout.EAST);

        versionTable.getSelectionModel().addListSelectionListener(new CacheSizeUpdateListener(this));

        // Must stay last: the reload touches versionTable and summaryLabel, which are created
        // above.
        reloadClientStructures();

        return panel;
    }

    /**
     * Reload client structures from instance manager.
     */
    final void reloadClientStructures() {
        try {
            // If the call fails, the previous list stays in place and the table is redrawn from
            // it.
            this.clientStructures = cacheManager.getCachedClientStructures();
        } catch (RemoteException ex) {
            LOGGER.error("Error occurred during calling remote InstanceManager", ex);
            MessageBox.showMessage(this, Messages.getInstance().getMessage("REMOTE_INSTANCE_MANAGER_DOWN"),
                    Messages.getInstance().getMessage("INFO"), JOptionPane.WARNING_MESSAGE);
        }

        ((AbstractTableModel) this.versionTable.getModel()).fireTableDataChanged();
        // Clearing after the data change drops row indices that may no longer point to the same
        // entries.
        versionTable.getSelectionModel().clearSelection();

        // The table model hides the first list entry, so fewer than two entries means an empty
        // table. For example, a size of 1 gives 0 rows. Otherwise the summary text is left as it
        // was.
        if (clientStructures.size() < 2) {
            summaryLabel.setText(Messages.getInstance().getMessage("NO_CACHED_VERSIONS_MESSAGE"));
        }
    }

    /**
     * Adds extra listeners to dialog's buttons.
     */
    @Override
    protected void initComponents() {
        super.initComponents();

        // The label must be the same message text given to initDialog, or the lookup finds no
        // button.
        JButton closeButton = buttons.get(Messages.getInstance().getMessage("CLOSE_BUTTON_TEXT"));
        CacheManagerCloseListener closeButtonListener = new CacheManagerCloseListener(this);

        closeButton.addActionListener(closeButtonListener);
        // Escape pressed anywhere in the focused dialog runs the same listener as clicking Close.
        closeButton.registerKeyboardAction(closeButtonListener,
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        buttons.get(Messages.getInstance().getMessage("CLEAR_CACHE")).addActionListener(new ClearAllCacheListener(this));
    }

}
