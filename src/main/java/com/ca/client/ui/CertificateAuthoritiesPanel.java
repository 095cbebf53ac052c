/*
 * Shows the certificates from the system store in a sortable, searchable table and lets the user
 * import, export, remove and inspect them. The table is built once in the constructor and refilled
 * by reloadCertificates, which the search field listener also calls on each edit. Import, export
 * and delete each run the keytool executable in a child process against the store location, then
 * read its output to choose between a success and an error message. Every row action finds its
 * entry the same way: the single selected view row is mapped to a model row, and the hidden fourth
 * column yields the CertificateEntry.
 */
package com.ca.client.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Date;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import com.ca.client.security.CertificateEntry;
import com.ca.client.security.CertificateStore;

public class CertificateAuthoritiesPanel extends WizardPanel {

    private static final long serialVersionUID = -6294318682057231141L;

    /**
     * Parent window for the details dialog opened by showDetails.
     */
    private Window owner;

    /**
     * Package-visible so the listener classes can read the selection and convert view rows to
     * model rows.
     */
    JTable table;

    /**
     * Four model columns: subject CN, issuer CN, expiry text, and the CertificateEntry itself.
     */
    DefaultTableModel tableModel;

    /**
     * Single-selection model of the table; the button listener and every row action read its
     * minimum index.
     */
    ListSelectionModel selectionModel;

    /**
     * Shared by import and export, so the directory last visited in one is where the other opens.
     */
    private final JFileChooser fileChooser;
    private JButton importButton;
    JButton exportButton;
    JButton removeButton;
    JButton detailsButton;
    public JPanel mainPanel;
    /**
     * Read by reloadCertificates as the filter text and by the search listeners.
     */
    JTextField searchField;

    private String keytoolPath;

    public CertificateAuthoritiesPanel(java.awt.Window owner) {
        super(null);
        this.owner = owner;
        // The content panel, and with it the first reloadCertificates call, is built before
        // keytoolPath and fileChooser are assigned; that order works only while reloading needs
        // neither of them.
        add(createContentPanel());
        
        // The keytool executable is expected in the directory named by the jvm.bin.path system
        // property.
        keytoolPath = System.getProperty("jvm.bin.path") + File.separator + "keytool";

        fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File(System.getProperty("user.home")));
        // Limits the chooser's filter to .cer, .crt and .der files.
        fileChooser.setFileFilter(new FileNameExtensionFilter(Messages.getInstance().getMessage("CER_EXT"), "cer",
                "crt", "der"));
    }

    /**
     * Lays out three rows in a GridBagLayout: the title and search bar, the certificate table,
     * then the action buttons. One constraints object is reused, and only gridy, plus the insets
     * for the last row, changes between rows.
     */
    private JComponent createContentPanel() {
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 1;
        constraints.weightx = 0.4;
        constraints.insets = new Insets(5, 5, 5, 5);
        constraints.fill = GridBagConstraints.HORIZONTAL;

        mainPanel = new JPanel();
        mainPanel.setLayout(layout);
        mainPanel.setOpaque(false);

        JPanel wrapPanel = new JPanel();
        wrapPanel.setOpaque(false);
        mainPanel.add(wrapPanel, constraints);
        wrapPanel.setLayout(new BorderLayout());

        searchField = BaseDialog.createTextField();
        JLabel searchIcon = new JLabel(new ImageIcon(BaseDialog.class.getResource(UiResources.SEARCH_ICON)));
        searchIcon.setToolTipText(Messages.getInstance().getMessage("SEARCH_TOOL_TIP"));
        JButton clearSearch = BaseDialog.createIconButton(UiResources.CLEAR_ICON, UiResources.CLEAR_PRESSED_ICON,
                UiResources.CLEAR_SELECTED_ICON, Messages.getInstance().getMessage("CLEAR_TOOL_TIP"));
        // The clear button starts hidden; SearchFieldListener swaps it with the search icon once
        // the field holds text.
        clearSearch.addActionListener(new ClearSearchListener(this));
        clearSearch.setVisible(false);

        searchField.setPreferredSize(new Dimension(BaseDialog.fieldSize.width, BaseDialog.fieldSize.height));
        // Every edit to the search text refilters the table through SearchFieldListener.
        searchField.getDocument().addDocumentListener(new SearchFieldListener(this, searchIcon, clearSearch));
        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.setOpaque(false);
        JPanel searchPanel = new JPanel(new BorderLayout());
        searchPanel.setOpaque(false);

        JPanel fillPanel = new JPanel(new BorderLayout());
        fillPanel.setOpaque(false);
        fillPanel.add(searchField, BorderLayout.WEST);
        fillPanel.add(Box.createRigidArea(new Dimension(3, 0)), BorderLayout.EAST);

        searchPanel.add(fillPanel, BorderLayout.WEST);
        searchPanel.add(searchIcon, BorderLayout.CENTER);
        searchPanel.add(clearSearch, BorderLayout.EAST);

        JLabel title = BaseDialog.createLabel(Messages.getInstance().getMessage("TRUSTED_CERTIFICATE_AUTHORITIES"),
                SwingConstants.LEFT, BaseDialog.bodyFont, BaseDialog.textColor);

        topPanel.add(searchPanel, BorderLayout.EAST);
        topPanel.add(title, BorderLayout.WEST);

        wrapPanel.add(topPanel, BorderLayout.NORTH);

        wrapPanel.add(BaseDialog.createLabel(Messages.getInstance().getMessage("TRUSTED_CERTIFICATE_AUTHORITIES_DETAIL"),
                SwingConstants.LEFT, BaseDialog.bodyFont, BaseDialog.textColor), BorderLayout.CENTER);

        String[] columnNames = { Messages.getInstance().getMessage("SUBJECT"),
                Messages.getInstance().getMessage("ISSUER"), Messages.getInstance().getMessage("EXPIRES"), "" };

        table = new JTable();
        selectionModel = table.getSelectionModel();
        // Single selection keeps each row action to one certificate, since they all read only the
        // minimum selected index.
        selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        selectionModel.addListSelectionListener(new CertButtonStateListener(this));
        table.addMouseListener(new CertificateDoubleClickListener(this));

        // The model starts empty; the column identifiers set next give it its four columns.
        tableModel = new NonEditableTableModel(this, 0, 0);
        table.setModel(tableModel);
        tableModel.setColumnIdentifiers(columnNames);

        // the fourth model column holds the certificate entry and is not shown
        table.removeColumn(table.getColumnModel().getColumn(3));
        // This installs a default sorter, which setRowSorter below replaces with the configured
        // one.
        table.setAutoCreateRowSorter(true);
        TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(tableModel);
        // Column 2 holds the expiry as locale-formatted text and is sorted with
        // DateStringComparator instead of the sorter's default comparison.
        sorter.setComparator(2, new DateStringComparator(this));
        // Toggling an unsorted column once starts the table sorted ascending by subject.
        sorter.toggleSortOrder(0);
        
        table.setRowSorter(sorter);
        
        table.getTableHeader().setFocusable(true);

        // searchField must already exist at this point, because reloadCertificates reads its text.
        reloadCertificates();

        JScrollPane scrollPane = new JScrollPane(table);
        constraints.gridy = 1;
        mainPanel.add(scrollPane, constraints);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout());
        buttonPanel.setOpaque(false);

        importButton = BaseDialog.createButton(Messages.getInstance().getMessage("IMPORT_CRED"));
        importButton.addActionListener(new ImportCertificateListener(this));
        buttonPanel.add(importButton);

        exportButton = BaseDialog.createButton(Messages.getInstance().getMessage("EXPORT_CRED"));
        // Export, remove and details start disabled; CertButtonStateListener enables them once a
        // row is selected.
        exportButton.setEnabled(false);
        exportButton.addActionListener(new ExportCertificateListener(this));
        buttonPanel.add(exportButton);

        removeButton = BaseDialog.createButton(Messages.getInstance().getMessage("REMOVE_CRED"));
        removeButton.setEnabled(false);
        removeButton.addActionListener(new RemoveCertificateListener(this));
        buttonPanel.add(removeButton);

        detailsButton = BaseDialog.createButton(Messages.getInstance().getMessage("DETAILS_CRED"));
        detailsButton.setEnabled(false);
        detailsButton.addActionListener(new DetailsButtonListener(this));
        buttonPanel.add(detailsButton);

        constraints.gridy = 2;
        // The button row drops the vertical insets that the rows above use.
        constraints.insets = new Insets(0, 5, 0, 5);
        mainPanel.add(buttonPanel, constraints);
        return mainPanel;
    }

    @Override
    public boolean isInputValid() {

        return true;
    }

    /**
     * Clears the model and refills it from the system certificate store, keeping only certificates
     * whose subject CN contains the search text, ignoring case. An empty search keeps every
     * certificate. A load or parse failure shows an error box and leaves whatever rows were added
     * before it.
     */
    final void reloadCertificates() {
        String search = searchField.getText().toLowerCase();
        tableModel.setRowCount(0);

        try {
            for (CertificateEntry entry : CertificateStore.loadSystemCertificates()) {
                String cert = entry.certificate.getSubjectDN().getName();
                String subjectDN = CertificateStore.getRdnValue(cert, "CN");
                cert = entry.certificate.getIssuerDN().getName();
                String issuerDN = CertificateStore.getRdnValue(cert, "CN");
                // Only the subject CN is matched; for example, search "root" keeps a subject
                // "Sample Root CA" but not a certificate whose issuer alone contains that word.
                if (search == null || search.isEmpty() || subjectDN.toLowerCase().contains(search)) {
                    // The entry goes into the hidden fourth column so the row actions can reach
                    // its alias and certificate.
                    tableModel.addRow(new Object[] { subjectDN, issuerDN, entry.certificate.getNotAfter().toLocaleString(),
                            entry });
                }
            }
        } catch (CertificateException | IOException e) {
            MessageBox.showMessage(this, e.getLocalizedMessage(), Messages.getInstance().getMessage("ERROR_GETTING_CERT"),
                JOptionPane.ERROR_MESSAGE);
        }

    }

    /**
     * Lets the user pick a certificate file, checks that it parses as X.509 and is not already in
     * the store, then adds it to the keystore with keytool under a new alias. A parse, duplicate
     * or file error shows a message and returns before keytool runs.
     */
    final void importCertificate() {
        // Resetting the selected file clears a name left over from an earlier export.
        fileChooser.setSelectedFile(new File(""));
        int option = fileChooser.showDialog(this, Messages.getInstance().getMessage("BUTTON_OPEN"));
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        if (option == JFileChooser.APPROVE_OPTION) {
            File inputFile = fileChooser.getSelectedFile();
            try {
                // The file is parsed here only to validate it and to test for a duplicate; keytool
                // reads the file again by its path.
                Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(
                        new FileInputStream(inputFile));
                if (CertificateStore.containsCertificate(cert)) {
                    MessageBox.showMessage(this, Messages.getInstance().getMessage("CERT_ALREADY_EXISTS"),
                        Messages.getInstance().getMessage("ERROR_ADDING_CERT"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
            } catch (CertificateException e) {
                MessageBox.showMessage(this, Messages.getInstance().getMessage("ONLY_X509_CERT"),
                    Messages.getInstance().getMessage("ERROR_ADDING_CERT"), JOptionPane.ERROR_MESSAGE);
                return;
            } catch (FileNotFoundException e) {
                MessageBox.showMessage(this, Messages.getInstance().getMessage("SELECTED_FILE_NOT_FOUND"),
                    Messages.getInstance().getMessage("ERROR_ADDING_CERT"), JOptionPane.ERROR_MESSAGE);
                return;
            } catch (IOException e) {
                MessageBox.showMessage(this, e.getMessage(), Messages.getInstance().getMessage("ERROR_ADDING_CERT"),
                    JOptionPane.ERROR_MESSAGE);
                return;
            }

            Date date = new Date();
            String fileName = inputFile.getAbsolutePath();
            // The alias is the file name followed by the current time in milliseconds, for example
            // ca.crt at time 1234 gives ca.crt1234, so importing another file of the same name
            // still gets a distinct alias.
            String alias = inputFile.getName() + date.getTime();
            String keyStore = CertificateStore.getKeystoreLocation();
            // Passing an argument array keeps paths with spaces as single arguments, and -noprompt
            // stops keytool from waiting for a confirmation.
            String[] command = new String[] { keytoolPath, "-importcert", "-keystore", keyStore,
                                              "-noprompt", "-file", fileName, "-alias", alias, "-storepass",
                                              "changeit" };
            try {
                Process proc = Runtime.getRuntime().exec(command);
                // waitFor runs before either stream is read, so the caller blocks until keytool
                // exits.
                proc.waitFor();
                BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                // Any line on standard output is treated as failure and shown as the error text;
                // empty standard output means success.
                String out = reader.readLine();
                // keytool reports success on its error stream
                if (out == null) {
                    reader = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
                    out = reader.readLine();
                    // The table is refilled before the modal message, so the new certificate is
                    // already listed when the box appears.
                    reloadCertificates();
                    MessageBox.showMessage(this, out, Messages.getInstance().getMessage("SUCCESS_ADDING_CERT"),
                        JOptionPane.INFORMATION_MESSAGE);
                } else {
                    MessageBox.showMessage(this, out, Messages.getInstance().getMessage("ERROR_ADDING_CERT"),
                        JOptionPane.ERROR_MESSAGE);
                }
            } catch (InterruptedException | IOException e) {
                MessageBox.showMessage(this, e.getLocalizedMessage(), Messages.getInstance().getMessage("ERROR_ADDING_CERT"),
                    JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Asks for a target file, defaulting to cert.crt, and has keytool write the selected row's
     * certificate there by its alias. Success follows the same rule as import: nothing on standard
     * output counts as success, and the first error-stream line is shown.
     */
    final void exportCertificate() {
        fileChooser.setSelectedFile(new File("cert.crt"));
        int option = fileChooser.showSaveDialog(this);
        if (option == JFileChooser.APPROVE_OPTION) {
            String filename = fileChooser.getSelectedFile().getAbsolutePath();
            int index = selectionModel.getMinSelectionIndex();
            index = table.convertRowIndexToModel(index);
            // Column 3 of the model row holds the entry whose alias names the certificate in the
            // keystore.
            CertificateEntry entry = (CertificateEntry) tableModel.getValueAt(index, 3);
            String alias = entry.alias;
            String keyStore = CertificateStore.getKeystoreLocation();
            String[] command = new String[] { keytoolPath, "-exportcert", "-keystore",
                    keyStore, "-noprompt", "-file", filename, "-alias", alias,
                    "-storepass", "changeit" };
            try {
                Process proc = Runtime.getRuntime().exec(command);
                proc.waitFor();
                BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                String out = reader.readLine();
                if (out == null) {
                    reader = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
                    out = reader.readLine();
                    reloadCertificates();
                    MessageBox.showMessage(this, out, Messages.getInstance().getMessage("SUCCESS_EXPORTING_CERT"),
                        JOptionPane.INFORMATION_MESSAGE);
                } else {
                    MessageBox.showMessage(this, out, Messages.getInstance().getMessage("ERROR_EXPORTING_CERT"),
                        JOptionPane.ERROR_MESSAGE);
                }
            } catch (InterruptedException | IOException e) {
                MessageBox.showMessage(this, e.getLocalizedMessage(), Messages.getInstance().getMessage("ERROR_EXPORTING_CERT"),
                    JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * After a yes/no confirmation, removes the selected certificate's alias from the keystore
     * through keytool and refills the table on success. Any answer but yes, including closing the
     * box, leaves the store untouched.
     */
    final void deleteCertificate() {
        int option = MessageBox.showConfirm(this, Messages.getInstance().getMessage("VERIFY_DELETE"),
                Messages.getInstance().getMessage("CONFIRMATION"), JOptionPane.YES_NO_OPTION);
        if (option == JOptionPane.YES_OPTION) {
            int index = selectionModel.getMinSelectionIndex();
            index = table.convertRowIndexToModel(index);
            CertificateEntry entry = (CertificateEntry) tableModel.getValueAt(index, 3);
            String alias = entry.alias;
            String keyStore = CertificateStore.getKeystoreLocation();
            String[] command = new String[] { keytoolPath, "-delete", "-keystore",
                    keyStore, "-noprompt", "-alias",
                    alias, "-storepass", "changeit" };
            try {
                Process proc = Runtime.getRuntime().exec(command);
                proc.waitFor();
                BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                String out = reader.readLine();
                // As with import and export, empty standard output is taken as success.
                if (out == null) {
                    reader = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
                    out = reader.readLine();
                    reloadCertificates();
                    MessageBox.showMessage(this, Messages.getInstance().getMessage("SUCCESS_DELETING_CERT"),
                        Messages.getInstance().getMessage("SUCCESS_DELETING_CERT"), JOptionPane.INFORMATION_MESSAGE);
                } else {
                    MessageBox.showMessage(this, out, Messages.getInstance().getMessage("ERROR_DELETING_CERT"),
                        JOptionPane.ERROR_MESSAGE);
                }
            } catch (InterruptedException | IOException e) {
                MessageBox.showMessage(this, e.getLocalizedMessage(), Messages.getInstance().getMessage("ERROR_DELETING_CERT"),
                    JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Opens a CertificateDialog for the selected row's entry, owned by the window passed to the
     * constructor. It needs a selected row, since the row index comes from the selection model.
     */
    final void showDetails() {
        int index = selectionModel.getMinSelectionIndex();
        index = table.convertRowIndexToModel(index);
        CertificateEntry entry = (CertificateEntry) tableModel.getValueAt(index, 3);
        new CertificateDialog(owner, entry).showDialog();
    }

}
