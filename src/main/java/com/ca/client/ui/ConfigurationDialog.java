/*
 * Builds a modal settings dialog with proxy, general, cache and certificate authority tabs; the
 * first three each edit their own SettingsHolder, and the last works against this dialog. Every
 * tab page gets a TabShownListener that queues a repack when the page is shown. packDialog sizes
 * the dialog through ResizeRunnable, immediately and centred the first time and deferred
 * afterwards. Cancel and Escape close through CloseActionListener, while OK, which is also the
 * default button, goes to RestartOrCloseListener.
 */
package com.ca.client.ui;

import com.ca.client.updater.CacheManager;
import com.ca.client.updater.InstanceImpl;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class ConfigurationDialog extends BaseDialog {

  private static final long serialVersionUID = -6294318682057231141L;

  /**
   * Creates new Configuration dialog.
   *
   * @param owner Owner.
   * @param cacheManager Instance of cache manager.
   * @param proxySettings Proxy settings holder.
   * @param generalSettings General settings holder.
   * @param cacheSettings Cache settings holder.
   */
  public ConfigurationDialog(LauncherXsuiteDialog owner,
      CacheManager cacheManager, SettingsHolder proxySettings,
      SettingsHolder generalSettings, SettingsHolder cacheSettings) {
    super(owner, Dialog.ModalityType.APPLICATION_MODAL);
    // Casts the owner's instance to InstanceImpl, so the owner must supply that implementation.
    this.instance = (InstanceImpl) owner.getInstance();
    this.cacheManager = cacheManager;
    // Stored for createBody, which builds the tab panels from them.
    this.proxySettings = proxySettings;
    this.generalSettings = generalSettings;
    this.cacheSettings = cacheSettings;
    setTitle(Messages.getInstance().getMessage("CONFIGURATION_DIALOG_TILE"));
    setResizable(true);

    initDialog(null, new String[] {
        Messages.getInstance().getMessage("OK_BUTTON_TEXT"),
        Messages.getInstance().getMessage("CANCEL_BUTTON_TEXT")
    });
  }

  /** {@inheritDoc} */
  @Override
  protected JComponent createBody() {
    tabbedPane = new JTabbedPane();
    tabbedPane.setFont(helveticaFont.deriveFont(16f));
    tabbedPane.setForeground(new Color(61, 141, 160));
    tabbedPane.setUI(new CustomTabbedPaneUI(this));
    tabbedPane.add(Messages.getInstance().getMessage("PROXY"),
        new ProxySettingsPanel(proxySettings));
    tabbedPane.add(Messages.getInstance().getMessage("GENERAL"),
        new GeneralSettingsPanel(generalSettings));
    tabbedPane.add(Messages.getInstance().getMessage("CACHE"),
        new CacheSettingsPanel(cacheSettings, cacheManager));

    CertificateAuthoritiesPanel certificateAuthoritiesPanel =
        new CertificateAuthoritiesPanel(this);
    tabbedPane.add(Messages.getInstance().getMessage("CERT"),
        certificateAuthoritiesPanel);
    final TabShownListener tabShownListener = new TabShownListener(this);

    // Pages other than the certificate page are widened to at least the dialog width and keep
    // their preferred height; for example, a 300 x 200 page with a 500-pixel dialogSize becomes
    // 500 x 200. The certificate authorities page keeps its own preferred size.
    for (int i = 0; i < tabbedPane.getTabCount(); i++) {
      final JComponent component = (JComponent) tabbedPane.getComponentAt(i);

      component.addComponentListener(tabShownListener);

      if (component != certificateAuthoritiesPanel) {
        Dimension size = component.getPreferredSize();
        component.setPreferredSize(new Dimension(Math.max(size.width, dialogSize.width), size.height));
      }
    }
    return tabbedPane;
  }

  /** {@inheritDoc} */
  @Override
  protected void packDialog(boolean firstTime) {
    Runnable packDialog = new ResizeRunnable(this);
    // On the first pack the resize runs at once and the dialog is centred on the screen; later
    // packs are deferred to the event thread.
    if (firstTime) {
      packDialog.run();
      setLocationRelativeTo(null);
    } else {
      SwingUtilities.invokeLater(packDialog);
    }
  }

  /** {@inheritDoc} */
  @Override
  protected void initComponents() {
    super.initComponents();

    // Both buttons are looked up by the localized labels passed to initDialog, so the message keys
    // must match.
    JButton button =
        buttons.get(Messages.getInstance().getMessage("CANCEL_BUTTON_TEXT"));
    ActionListener al = new CloseActionListener(this);
    button.addActionListener(al);
    button.registerKeyboardAction(al, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,
        0,
        false), JComponent.WHEN_IN_FOCUSED_WINDOW);

    JButton okButton =
        buttons.get(Messages.getInstance().getMessage("OK_BUTTON_TEXT"));
    okButton.addActionListener(new RestartOrCloseListener(this));
    // Making OK the root pane's default button lets Enter trigger it.
    getRootPane().setDefaultButton(okButton);
  }

  final InstanceImpl instance;
  JTabbedPane tabbedPane;
  private final SettingsHolder generalSettings;
  private final SettingsHolder proxySettings;
  private final SettingsHolder cacheSettings;
  private final CacheManager cacheManager;
}
