/*
 * Builds a modal dialog showing one certificate entry: a header grid with issuer common name,
 * expiry, alias and validity status, above a scrolling CertificatePanel of details. initDialog
 * adds a single OK button. initComponents wires that button, and the Escape key, to
 * CertificateCloseListener to hide the dialog, then queues ScrollResetTask so the details open
 * scrolled to the top-left.
 */
package com.ca.client.ui;

import com.ca.client.security.CertificateEntry;
import com.ca.client.security.CertificatePanel;
import com.ca.client.security.CertificateStore;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * This modal dialog is a used to show a digital certificate.
 */
class CertificateDialog
    extends BaseDialog {
  /**
   * Serves as both the initial dialog size and the scroll pane's preferred size; the constructor
   * allows resizing down to 400 x 300.
   */
  private static final Dimension DIALOG_SIZE = new Dimension(580, 330);

  /**
   * Creates new dialog.
   *
   * @param owner Owner component.
   * @param certificate Digital certificate.
   */
  CertificateDialog(Window owner, CertificateEntry certificate) {
    super(owner, Dialog.ModalityType.APPLICATION_MODAL, DIALOG_SIZE);

    // Must be set before createBody runs, since the header and the content panel both read this
    // entry.
    this.certificate = certificate;

    setTitle(Messages.getInstance().getMessage("CERTIFICATE_DIALOG_TILE"));

    setResizable(true);

    setMinimumSize(new Dimension(400, 300));

    add(createBody());

    initDialog(null, new String[] {Messages.getInstance().
        getMessage("OK_BUTTON_TEXT")});
  }

  /** {@inheritDoc} */
  @Override
  protected JComponent createBody() {
    JPanel headerPanel = new JPanel(new GridBagLayout());
    headerPanel.setOpaque(false);
    GridBagConstraints c = new GridBagConstraints();
    // One constraints object is reused for all cells, so anchor, fill, insets and weight apply
    // throughout; column 0 holds captions and column 1 values, one row per field.
    c.anchor = GridBagConstraints.NORTH;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(2, 5, 2, 5);
    c.weightx = 0.3;
    c.gridy = 0;
    c.gridx = 0;

    headerPanel.add(createLabel(Messages.getInstance().
        getMessage("CERT_ISSUED_BY"), SwingConstants.LEFT, bodyFont, textColor),
        c);
    c.gridx = 1;
    headerPanel.add(createLabel(CertificateStore.getRdnValue(certificate.certificate.
        getIssuerDN().getName(),
        "CN"), SwingConstants.LEFT, bodyFont.deriveFont(Font.BOLD), textColor), c);
    c.gridy++;
    c.gridx = 0;
    headerPanel.add(createLabel(Messages.getInstance().
        getMessage("CERT_EXPIRES"), SwingConstants.LEFT, bodyFont, textColor),
        c);
    c.gridx = 1;
    headerPanel.add(createLabel(certificate.certificate.getNotAfter().
        toLocaleString(), SwingConstants.LEFT, bodyFont, textColor), c);
    c.gridy++;
    c.gridx = 0;
    headerPanel.add(createLabel(Messages.getInstance().
        getMessage("CERT_ALIAS"), SwingConstants.LEFT, bodyFont, textColor),
        c);
    c.gridx = 1;
    headerPanel.add(createLabel(certificate.alias, SwingConstants.LEFT,
        bodyFont, textColor), c);

    // The status row spans both columns.
    c.gridy++;
    c.gridx = 0;
    c.gridwidth = 2;

    String text;
    ImageIcon icon;
    Color color;

    // Any exception from checkValidity marks the certificate invalid, shown with the red cross;
    // otherwise the dark green check appears.
    try {
      certificate.certificate.checkValidity();
      text = Messages.getInstance().getMessage("CERT_VALID");
      icon = loadIcon(UiResources.CHECK_ICON);
      color = Color.GREEN.darker().darker();
    } catch (Exception ex) {
      text = Messages.getInstance().getMessage("CERT_INVALID");
      icon = loadIcon(UiResources.CROSS_ICON);
      color = Color.RED;
    }

    JLabel statusLabel = createLabel(text, SwingConstants.LEFT,
        bodyFont, color);
    statusLabel.setIcon(icon);
    statusLabel.setHorizontalTextPosition(SwingConstants.LEFT);
    statusLabel.setIconTextGap(5);
    headerPanel.add(statusLabel, c);

    // A left-aligned FlowLayout with no gaps keeps the grid at its preferred width instead of
    // stretching it across the BorderLayout NORTH area.
    JPanel centerHeaderPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,
        0, 0));
    centerHeaderPanel.add(headerPanel);

    CertificatePanel contentPanel = new CertificatePanel(certificate.certificate);

    scrollPane = new JScrollPane();
    scrollPane.setPreferredSize(DIALOG_SIZE);
    scrollPane.setViewportView(contentPanel);

    // While the scroll pane has focus, the up and down arrows run its unit scroll actions.
    InputMap inputMap = scrollPane.getInputMap(JComponent.WHEN_FOCUSED);
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "unitScrollDown");
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "unitScrollUp");
    JPanel bodyPanel = new JPanel(new BorderLayout());
    bodyPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
    bodyPanel.setOpaque(false);
    bodyPanel.add(centerHeaderPanel, BorderLayout.NORTH);
    bodyPanel.add(scrollPane, BorderLayout.CENTER);

    return bodyPanel;
  }

  /** {@inheritDoc} */
  @Override
  protected void initComponents() {
    super.initComponents();

    // Found by the same localized text passed to initDialog, so both places must use the
    // OK_BUTTON_TEXT key.
    JButton okButton = buttons.get(Messages.getInstance().
                                            getMessage("OK_BUTTON_TEXT"));
    ActionListener al = new CertificateCloseListener(this);

    okButton.addActionListener(al);
    // Escape anywhere in the focused window fires the same close listener.
    okButton.registerKeyboardAction(al,
                                    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0,
        false), JComponent.WHEN_IN_FOCUSED_WINDOW);

    // Queued so the reset runs after events already pending on the event thread.
    SwingUtilities.invokeLater(new com.ca.client.ui.ScrollResetTask(this));
  }

  private CertificateEntry certificate;
  /**
   * Assigned in createBody and read by ScrollResetTask.
   */
  JScrollPane scrollPane;
}
