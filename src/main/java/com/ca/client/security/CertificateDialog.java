/*
 * Builds a document-modal Swing dialog that warns about a certificate chain problem. It is driven
 * by a mode bit mask that must carry the add-chain flag, the ignore-CN flag or both. The
 * constructor takes the host name from the first certificate's CN and builds a hidden details
 * panel, then stacks the message, buttons and details in one column. The package-visible
 * showDetails and hideDetails let other classes here reveal or hide the details, repacking each
 * time. Callers read getResult and isImportSelected once the dialog closes; the continue action is
 * what turns the result from ABORT to CONTINUE.
 */
package com.ca.client.security;

import com.ca.client.ui.BaseDialog;
import com.ca.client.ui.Messages;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Label;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeListener;

/**
 * Implements the logic for displaying an X.509 certificate chain validation
 * error dialog.
 *
 */

public class CertificateDialog extends JDialog {

	private static final long serialVersionUID = -6049417422097744387L;

	private static final Dimension HEADER_SIZE = new Dimension(420, 40);
    private static final Dimension FOOTER_SIZE = new Dimension(420, 44);
    private static final Dimension BUTTON_SIZE = new Dimension(123, 25);

    /**
     * Defaults to ABORT, so a dialog closed through the window's close box, which only disposes
     * it, reports ABORT; ContinueAction sets CONTINUE before disposing.
     */
    DialogResult result = DialogResult.ABORT;
    /**
     * Holds either the certificate viewer or the no-details note; it is built hidden and switched
     * by showDetails and hideDetails.
     */
    JPanel detailsPanel;
    private final int mode;
    /**
     * Shown in the CN-mismatch message; keeps this default when no chain is given.
     */
    private String hostName = "Unknown host";

    /**
     * Created in createMessagePanel; isImportSelected guards against it being null.
     */
    private JCheckBox importCheckBox;

    /** Creates new dialog */
    public CertificateDialog(Window app_owner, List chain, String location, int dialog_mode) {

        // Document-modal: while shown it blocks input to the owner's window hierarchy, not to
        // unrelated top-level windows.
        super(app_owner, Dialog.ModalityType.DOCUMENT_MODAL);
        
        // Rejects a mode with neither flag set, such as 0; this check also guarantees that
        // createMessagePanel always finds a checkbox key.
        if ((dialog_mode & (CertificateTrustManager.ADD_CHAIN_FLAG |
            CertificateTrustManager.IGNORE_CN_FLAG)) == 0)
            throw new IllegalArgumentException("Incorrect CertificateDialog mode");
        
        this.mode = dialog_mode;

        // A null or empty chain gets a placeholder panel; otherwise the CN of the chain's first
        // entry becomes hostName.
        if (chain != null && chain.size() > 0) {
            detailsPanel = createCertificatePanel(chain);
            hostName = CertificateStore
                .getRdnValue(
                    ((X509Certificate)chain.get(0)).getSubjectDN()
                    .getName(), "CN");
        } else {
            detailsPanel = createNoDetailsPanel();
        }
        // Hidden before layout so that the first pack sizes the dialog without the details.
        detailsPanel.setVisible(false);

        setTitle ( Messages.getInstance().getMessage("CERT_WINDOW_TITLE"));
        setResizable(false);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setIconImage(BaseDialog.loadIcon("/ui/images/icon.png").getImage());
        // Layout reads detailsPanel and hostName, so it must follow their setup; pack then fits
        // the content, and centering comes last because it uses the packed size.
        layoutContent(location);
        pack();
        setLocationRelativeTo(app_owner);
    }

    /**
     * Puts the details button on the left and glue in the middle, then continue and cancel on the
     * right with an 8-pixel gap. Enter fires continue as the root pane's default button; Escape
     * anywhere in the focused window runs the same listener as the cancel button.
     */
    private JPanel createButtonPanel() {
        JPanel buttonPanel = new JPanel();
        buttonPanel.setPreferredSize(FOOTER_SIZE);
        JButton continueButton = BaseDialog.createButton ( Messages.getInstance().getMessage("CONTINUE_BUTTON_TEXT"), BaseDialog.primaryButtonUI);
        JButton abortButton = BaseDialog.createButton ( Messages.getInstance().getMessage("CANCEL_BUTTON_TEXT"), BaseDialog.tertiaryButtonUI);
        JButton detailsButton = BaseDialog.createButton ( Messages.getInstance().getMessage("VIEW_CERTIFICATE_BUTTON_TEXT"));
        continueButton.addActionListener(new ContinueAction(this));
        this.getRootPane().setDefaultButton(continueButton);
        AbortButtonListener abortButtonListener = new AbortButtonListener(this);
        abortButton.addActionListener(abortButtonListener);
        abortButton.registerKeyboardAction(abortButtonListener, KeyStroke
                .getKeyStroke(KeyEvent.VK_ESCAPE, 0, false),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        detailsButton.addActionListener(new CertDetailsToggleListener(this, detailsButton));
        // Keeps the text-based width but never narrower than 123 pixels, and fixes the height at
        // 25.
        detailsButton.setPreferredSize(
            new Dimension(
                Math.max(detailsButton.getPreferredSize().width, BUTTON_SIZE.width),
                BUTTON_SIZE.height
            )
        );
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(detailsButton);
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(continueButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(8, 0)));
        buttonPanel.add(abortButton);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
        return buttonPanel;
    }

    /**
     * Places a scrollable certificate viewer with a 420x360 preferred size above a centered import
     * button. ButtonEnableListener keeps that button's enabled state in line with the viewer.
     */
    private JPanel createCertificatePanel(List certificateChain) {
        CertificatePanel certificatePanel = new CertificatePanel(certificateChain, true);
        certificatePanel.setPreferredSize(new Dimension(FOOTER_SIZE.width, 360));
        JButton addCertificateButton = BaseDialog.createButton ( Messages.getInstance().getMessage("IMPORT_CRED"));
        addCertificateButton.addActionListener(new ImportCertificateListener(this,
                certificatePanel, addCertificateButton));
        ChangeListener buttonListener = new ButtonEnableListener(this, addCertificateButton,
                certificatePanel);
        // The viewer creates a tabbed pane only for chains of more than one certificate, so a
        // one-certificate chain has no tab changes to listen for.
        if (certificatePanel.getTabbedPane() != null)
            certificatePanel.getTabbedPane()
                    .addChangeListener(buttonListener);
        // Called once with a null event to set the button's initial state before any tab switch
        // happens.
        buttonListener.stateChanged(null);
        JPanel buttonPanel = BaseDialog.wrapComponent(addCertificateButton, FlowLayout.CENTER);
        JPanel panel = new JPanel(new BorderLayout(0, 5));
        panel.add(certificatePanel, BorderLayout.CENTER);
        panel.add(buttonPanel, BorderLayout.SOUTH);
        return panel;
    }

    private JPanel createNoDetailsPanel() {
        JPanel noDetailsPanel = new JPanel();
        Label label = new Label( Messages.getInstance().getMessage("CERT_NO_DETAILS"));
        label.setFont(BaseDialog.bodyFont);
        noDetailsPanel.add(label);
        return noDetailsPanel;
    }
    
    /**
     * Builds a bold header and an icon label whose HTML text joins one message per flag in mode
     * with the location line. A checkbox goes below them.
     */
    private JPanel createMessagePanel(String location) {
        
        String messageText;

        JTextArea header = new JTextArea();
        header.setText ( Messages.getInstance().getMessage("CERT_WINDOW_HEADER"));
        header.setLineWrap(true);
        header.setWrapStyleWord(true);
        header.setPreferredSize(HEADER_SIZE);
        header.setFont(BaseDialog.bodyFont.deriveFont(Font.BOLD));
        header.setOpaque(false);
        header.setEditable(false);
        
        StringBuilder sb = new StringBuilder();
        
        // HTML text lets the JLabel wrap at the given body width.
        sb.append("<html><body style='width: 260 px'/><p>");
        
        if ((mode & CertificateTrustManager.ADD_CHAIN_FLAG) != 0)
            sb.append ( Messages.getInstance().getMessage("CERT_WINDOW_TEXT"));
        
        // When both flags are set, both messages appear. Location and host are escaped because
        // they are placed inside HTML.
        if ((mode & CertificateTrustManager.IGNORE_CN_FLAG) != 0)
            sb.append ( Messages.getInstance().getMessage("UNMATCHED_WINDOW_TEXT", new Object[] { escape(location), escape(hostName) }));
        
        sb.append ( Messages.getInstance().getMessage("CERT_LOCATION", new Object[] { escape(location) }));
        sb.append("</p></html>");
        
        messageText = sb.toString();
        
        ImageIcon infoIcon = BaseDialog.loadIcon("/ui/images/info.png");
        JLabel messageLabel = new JLabel(infoIcon, SwingConstants.LEADING);
        messageLabel.setText(messageText);
        messageLabel.setVerticalAlignment(SwingConstants.TOP);
        messageLabel.setToolTipText(location);
        messageLabel.setIconTextGap(10);
        messageLabel.setFont(BaseDialog.bodyFont);
        JPanel headerPanel = new JPanel();
        headerPanel.setPreferredSize(HEADER_SIZE);
        headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.X_AXIS));
        headerPanel.add(header);
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(headerPanel, BorderLayout.NORTH);
        panel.add(messageLabel, BorderLayout.CENTER);
        
        String cbKey = null;
        
        // ADD_CHAIN_FLAG is tested first, so with both flags set the checkbox offers auto-import
        // rather than ignoring the mismatch.
        if ((mode & CertificateTrustManager.ADD_CHAIN_FLAG) != 0) {
            cbKey = "AUTO_IMPORT_CERT_CHECK_BOX_TEXT";
        } else if ((mode & CertificateTrustManager.IGNORE_CN_FLAG) != 0){
            cbKey = "CERT_UNMATCHED_CHECK_BOX_TEXT";
        }
        
        if (cbKey != null) {
            importCheckBox = BaseDialog.createCheckBox (Messages.getInstance().getMessage(cbKey),
                BaseDialog.bodyFont, BaseDialog.textColor);
            // A left inset of the icon width plus the label's 10-pixel icon-text gap lines the
            // checkbox up with the message text.
            importCheckBox.setBorder(BorderFactory.createEmptyBorder(14, infoIcon.getIconWidth() + 10, 0, 0));
            panel.add(importCheckBox, BorderLayout.SOUTH);
        }
        
        return panel;
    }

    /**
     * False when no checkbox exists; otherwise its current selection.
     */
    public boolean isImportSelected() {
        return importCheckBox == null ? false : importCheckBox.isSelected();
    }
    
    public DialogResult getResult() {
        return result;
    }

    /**
     * Repacks so the window grows to fit the details; hideDetails shrinks it back the same way.
     */
    final void showDetails() {
        detailsPanel.setVisible(true);
        pack();
    }

    final void hideDetails() {
        detailsPanel.setVisible(false);
        pack();
    }

    /** Keeps a name or location as plain text in the HTML label. */
    private static String escape(String text) {
        // Ampersands are replaced first, because doing them last would turn the "&lt;" just
        // produced into "&amp;lt;". For example, "a<b&c" becomes "a&lt;b&amp;c".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Stacks message, buttons and details top to bottom inside a 6/12-pixel margin; the details go
     * last so showing them extends the dialog downward.
     */
    private void layoutContent(String location) {
        JPanel editorPanel = new JPanel();
        editorPanel.setBorder(BorderFactory.createEmptyBorder(6, 12, 6, 12));
        editorPanel.setLayout(new BoxLayout(editorPanel, BoxLayout.Y_AXIS));
        editorPanel.add(createMessagePanel(location));
        editorPanel.add(createButtonPanel());
        detailsPanel.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
        editorPanel.add(detailsPanel);
        setContentPane(editorPanel);
    }

}
