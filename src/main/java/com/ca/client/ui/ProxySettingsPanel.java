/*
 * Wizard page for choosing how the client reaches the network: no proxy, auto-detect, system
 * settings, a manual host and port with a bypass list, or a PAC script URL. It also carries a
 * VPN-login option. Controls are built once in the constructor and filled from the holder's
 * ProxyInfo. Two listeners call updateEnabledState so only the chosen mode's inputs are editable.
 * isInputValid turns the selected mode into a ProxyConfiguration, showing an error dialog and
 * returning false on bad input. It then packs the raw field text together with that configuration
 * into a ProxyInfo for the holder to apply.
 */
package com.ca.client.ui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import com.ca.client.proxy.ProxyConfiguration;

/**
 * Proxy wizard panel.
 */
public class ProxySettingsPanel extends WizardPanel {
    private static final long serialVersionUID = -674573330478350887L;
    /**
     * Regex splitting on commas together with any whitespace around them.
     */
    private static final String PROXY_LIST_SEPARATOR = "\\s*,\\s*";
    private JRadioButton noProxyButton;
    private JRadioButton autoDetectButton;
    private JRadioButton useSystemButton;
    private JRadioButton manualProxyButton;
    private JRadioButton pacButton;
    private JTextField hostField;
    private JTextField portField;
    private JTextField pacUrlField;
    private JTextArea bypassArea;
    private JCheckBox vpnLoginCheckBox;
    private ActionListener radioListener;
    public JPanel panel;

    /**
     * Constructor.
     * @param context settings provider
     */
    public ProxySettingsPanel(final SettingsHolder context) {
        // The base class receives the holder first. The null check runs after that call, then the
        // UI is built from its settings.
        super(context);
        Objects.requireNonNull(context);
        add(buildPanel());
    }

    /**
     * Builds panel content.
     * @return panel content
     */
    private JComponent buildPanel() {
        panel = new JPanel();
        GridBagLayout layout = new GridBagLayout();
        panel.setLayout(layout);
        panel.setOpaque(false);

        noProxyButton = BaseDialog.createRadioButton("NO_PROXY");
        autoDetectButton = BaseDialog.createRadioButton("AUTO_DETECT_PROXY");
        useSystemButton = BaseDialog.createRadioButton("USE_SYSTEM");
        manualProxyButton = BaseDialog.createRadioButton("MANUAL_PROXY");
        manualProxyButton.getAccessibleContext().setAccessibleDescription(Messages.getInstance().getMessage("MANUAL_PROXY_DESCRIPTION"));
        pacButton = BaseDialog.createRadioButton("AUTOMATIC_PROXY");
        pacButton.getAccessibleContext().setAccessibleDescription(Messages.getInstance().getMessage("AUTOMATIC_PROXY_DESCRIPTION"));
        // The group allows only one proxy mode to be selected at a time. No button is preselected
        // here; populateFields selects one.
        ButtonGroup radioGroup = new ButtonGroup();
        radioGroup.add(noProxyButton);
        radioGroup.add(autoDetectButton);
        radioGroup.add(useSystemButton);
        radioGroup.add(manualProxyButton);
        radioGroup.add(pacButton);

        hostField = BaseDialog.createTextField();
        BaseDialog.fixSize(hostField, BaseDialog.fieldSize);
        // All mode-specific inputs start disabled. updateEnabledState enables them once the
        // selection is known.
        hostField.setEnabled(false);
        hostField.getAccessibleContext().setAccessibleName(Messages.getInstance().getMessage("HOST"));
        hostField.getAccessibleContext().setAccessibleDescription(Messages.getInstance().getMessage("MANUAL_PROXY_HOST_DESCRIPTION"));
        portField = BaseDialog.createTextField();
        BaseDialog.fixSize(portField, new Dimension(60, 22));
        portField.setEnabled(false);
        portField.getAccessibleContext().setAccessibleName(Messages.getInstance().getMessage("PORT"));
        portField.getAccessibleContext().setAccessibleDescription(Messages.getInstance().getMessage("MANUAL_PROXY_PORT_DESCRIPTION"));

        pacUrlField = BaseDialog.createTextField();
        BaseDialog.fixSize(pacUrlField, new Dimension(pacUrlField.getPreferredSize().width, 22));
        pacUrlField.setEnabled(false);
        pacUrlField.getAccessibleContext().setAccessibleName(Messages.getInstance().getMessage("AUTOMATIC_PROXY"));
        pacUrlField.getAccessibleContext().setAccessibleDescription(Messages.getInstance().getMessage("AUTOMATIC_PROXY_URL_DESCRIPTION"));

        bypassArea = BaseDialog.createTextArea(3, 10);
        bypassArea.setEnabled(false);
        bypassArea.getAccessibleContext().setAccessibleName(Messages.getInstance().getMessage("BYPASS_LABEL"));
        bypassArea.getAccessibleContext().setAccessibleDescription(Messages.getInstance().getMessage("MANUAL_PROXY_BYPASS_DESCRIPTION"));

        vpnLoginCheckBox = BaseDialog.createCheckBox(Messages.getInstance().getMessage("XSUITE_VPN_LOGIN"), BaseDialog.headingPlainFont, BaseDialog.textColor);
        vpnLoginCheckBox.setEnabled(false);
        vpnLoginCheckBox.getAccessibleContext().setAccessibleDescription(Messages.getInstance().getMessage("XSUITE_VPN_LOGIN_DESCRIPTION"));

        // One shared listener serves all five buttons, because every click needs the same full
        // recompute.
        radioListener = new ProxyActionListener(this);
        noProxyButton.addActionListener(radioListener);
        autoDetectButton.addActionListener(radioListener);
        useSystemButton.addActionListener(radioListener);
        manualProxyButton.addActionListener(radioListener);
        pacButton.addActionListener(radioListener);

        // populateFields selects a button without firing action events. Recomputing when the panel
        // is shown is what enables the fields for the stored mode.
        addComponentListener(new ProxyVisibilityListener(this));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 0;
        gbc.gridy = 0;
        // The empty column 0 takes 60% of the spare width, which pushes the controls into the
        // right-hand column.
        gbc.weightx = 0.6;
        JPanel empty = new JPanel();
        empty.setOpaque(false);
        panel.add(empty, gbc);

        gbc.weightx = 0.4;
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 0, 0, 0);
        panel.add(noProxyButton, gbc);
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.insets = new Insets(0, 0, 0, 0);
        panel.add(autoDetectButton, gbc);
        gbc.gridx = 1;
        gbc.gridy = 2;
        panel.add(useSystemButton, gbc);
        gbc.gridx = 1;
        gbc.gridy = 3;
        panel.add(manualProxyButton, gbc);

        // add manual proxy section
        JPanel manualPanel = new JPanel();
        manualPanel.setOpaque(false);
        manualPanel.setLayout(new GridBagLayout());
        // These settings stay on the shared constraints object and carry over to later adds on the
        // main panel.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(0, 20, 0, 30);
        gbc.gridx = 1;
        gbc.gridy = 4;
        panel.add(manualPanel, gbc);
        
        GridBagConstraints mgbc = new GridBagConstraints();
        mgbc.gridx = 0;
        mgbc.gridy = 0;
        // Host takes most of the row's spare width (0.9 against 0.1 for port). The same weights
        // apply to the field row below, because the constraints object is reused.
        mgbc.weightx = 0.9;
        mgbc.insets = new Insets(0, 0, 0, 5);
        mgbc.fill = GridBagConstraints.HORIZONTAL;
        mgbc.anchor = GridBagConstraints.WEST;
        manualPanel.add(BaseDialog.createLabel(Messages.getInstance().getMessage("HOST"), SwingConstants.LEFT, BaseDialog.headingPlainFont, BaseDialog.textColor), mgbc);
        mgbc.gridx = 1;
        mgbc.gridy = 0;
        mgbc.insets = new Insets(0, 0, 0, 0);
        mgbc.weightx = 0.1;
        manualPanel.add(BaseDialog.createLabel(Messages.getInstance().getMessage("PORT"), SwingConstants.LEFT, BaseDialog.headingPlainFont, BaseDialog.textColor), mgbc);
        
        mgbc.gridx = 0;
        mgbc.gridy = 1;
        mgbc.insets = new Insets(0, 0, 0, 5);
        mgbc.fill = GridBagConstraints.HORIZONTAL;
        manualPanel.add(hostField, mgbc);
        mgbc.gridx = 1;
        mgbc.gridy = 1;
        mgbc.insets = new Insets(0, 0, 0, 0);
        manualPanel.add(portField, mgbc);
        
        mgbc.gridx = 0;
        mgbc.gridy = 2;
        mgbc.weightx = 0.9;
        mgbc.insets = new Insets(5, 0, 0, 5);
        mgbc.fill = GridBagConstraints.HORIZONTAL;
        mgbc.anchor = GridBagConstraints.WEST;
        manualPanel.add(BaseDialog.createLabel(Messages.getInstance().getMessage("BYPASS_LABEL"), SwingConstants.LEFT, BaseDialog.headingPlainFont, BaseDialog.textColor), mgbc);
        mgbc.gridx = 0;
        mgbc.gridy = 3;
        // The bypass area spans both the host and port columns and fills in both directions.
        mgbc.gridwidth = 2;
        mgbc.gridheight = 3;
        mgbc.insets = new Insets(0, 0, 10, 0);
        mgbc.fill = GridBagConstraints.BOTH;
        mgbc.anchor = GridBagConstraints.WEST;
        bypassArea.setLineWrap(true);
        bypassArea.setAutoscrolls(true);
        manualPanel.add(new JScrollPane(bypassArea), mgbc);

        // add PAC script section
        gbc.gridx = 1;
        gbc.gridy = 5;
        gbc.insets = new Insets(0, 0, 0, 0);
        panel.add(pacButton, gbc);
        JPanel pacPanel = new JPanel();
        pacPanel.setOpaque(false);
        pacPanel.setLayout(new GridBagLayout());
        gbc.gridx = 1;
        gbc.gridy = 6;
        gbc.insets = new Insets(0, 20, 0, 30);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(pacPanel, gbc);
        
        // The main panel's constraints are reused here, so fill HORIZONTAL and weightx 0.4 carry
        // over into the PAC sub-panel.
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.gridx = 0;
        gbc.gridy = 0;
        pacPanel.add(pacUrlField, gbc);

        gbc.gridx = 1;
        gbc.gridy = 7;
        gbc.insets = new Insets(15, 0, 0, 0);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(vpnLoginCheckBox, gbc);

        // The holder's settings must be a ProxyInfo; any other type fails the cast.
        populateFields((ProxyInfo) context.getSettings());
        return panel;
    }

    /**
     * Updates enabled state for all panel controls.
     */
    protected void updateEnabledState() {
        // Host, port and bypass list are editable only in manual mode, and the PAC URL only in PAC
        // mode. Focus moves to the first field of the active mode.
        hostField.setEnabled(manualProxyButton.isSelected());
        portField.setEnabled(manualProxyButton.isSelected());
        bypassArea.setEnabled(manualProxyButton.isSelected());
        pacUrlField.setEnabled(pacButton.isSelected());
        if (manualProxyButton.isSelected()) {
            hostField.requestFocus();
        } else if (pacButton.isSelected()) {
            pacUrlField.requestFocus();
        }
        // The VPN option applies to every mode except a direct connection.
        vpnLoginCheckBox.setEnabled(!noProxyButton.isSelected());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInputValid() {
        // A null configuration means an error dialog was already shown. The page is then reported
        // invalid without calling apply.
        ProxyConfiguration cfg = buildProxyConfig();
        if (cfg != null) {
            // The raw text of every field is stored, even fields the chosen mode does not use, so
            // they reappear when the page is filled again.
            ProxyInfo info = new ProxyInfo(hostField.getText(),
                    portField.getText(),
                    bypassArea.getText(),
                    pacUrlField.getText(), vpnLoginCheckBox.isSelected());
            info.setProxy(cfg);
            return context.apply(info);
        }
        return false;
    }
    
    private boolean isBadPacPath(final String path) {
        // Rejects missing, empty or directory-like paths: "" , "/pac/", "/pac/." and "/pac/.."
        // fail, while "/pac/proxy.pac" passes.
        return path == null || path.isEmpty() || path.endsWith("/") || path.endsWith("/.") || path.endsWith("/..");
    }

    /**
     * Creates {@link ProxyConfiguration} based on panel.
     * @return proxy configuration based on panel
     */
    ProxyConfiguration buildProxyConfig() {
        // Buttons are checked in this fixed order, and the first selected one decides the mode.
        if (noProxyButton.isSelected()) {
            return ProxyConfiguration.directConfiguration();
        } else if (useSystemButton.isSelected()) {
            return ProxyConfiguration.systemConfiguration();
        } else if (autoDetectButton.isSelected()) {
            return ProxyConfiguration.autoDetectConfiguration();
        } else if (pacButton.isSelected()) {
            try {
                if (Pattern.matches("\\b(https?|ftp|file)://\\S+$", pacUrlField.getText())) {
                    final URL url = new URL(pacUrlField.getText());
                    final String host = url.getHost();
                    final String path = url.getPath();
                    switch (url.getProtocol()) {
                        case "http":
                        case "https":
                            if (host == null || host.isEmpty()) {
                                throw new MalformedURLException();
                            }
                            break;
                        case "ftp":
                            if (host == null || host.isEmpty() || isBadPacPath(path)) {
                                throw new MalformedURLException();
                            }
                            break;
                        case "file":
                            if (isBadPacPath(path)) {
                                throw new MalformedURLException();
                            }
                            break;
                        default:
                            MessageBox.showMessage(this, Messages.getInstance().getMessage("INCORRECT_PROXY_AUTO_PROTOCOL"),
                                    Messages.getInstance().getMessage("ERROR"), JOptionPane.ERROR_MESSAGE);
                            return null;
                    }
                    return ProxyConfiguration.pacScript(url);
                } else {
                    // A failed pattern match is routed through the same catch block as the
                    // scheme-specific checks, so all produce one message.
                    throw new MalformedURLException();
                }
            } catch (MalformedURLException ex) {
                MessageBox.showMessage(this, Messages.getInstance().getMessage("INCORRECT_PROXY_AUTO"),
                                       Messages.getInstance().getMessage("ERROR"), JOptionPane.ERROR_MESSAGE);
                return null;
            }
        } else if (manualProxyButton.isSelected()) {
            String hostString = hostField.getText();
            // Whitespace-only host text counts as empty.
            if (hostString == null || hostString.trim().isEmpty()) {
                MessageBox.showMessage(this, Messages.getInstance().getMessage("EMPTY_PROXY_HOST"),
                        Messages.getInstance().getMessage("ERROR"), JOptionPane.ERROR_MESSAGE);
                return null;
            } else {
                int port;
                try {
                    // The port text is not trimmed: " 8080" throws and gives INCORRECT_PROXY_PORT.
                    // "0" or "70000" parses but gives INVALID_PORT.
                    port = Integer.parseInt(portField.getText());
                    if (port < 1 || port > 65535) {
                        MessageBox.showMessage(this, Messages.getInstance().getMessage("INVALID_PORT"),
                                Messages.getInstance().getMessage("ERROR"), JOptionPane.ERROR_MESSAGE);
                        return null;
                    }
                } catch (Exception ex) {
                    MessageBox.showMessage(this, Messages.getInstance().getMessage("INCORRECT_PROXY_PORT"),
                            Messages.getInstance().getMessage("ERROR"), JOptionPane.ERROR_MESSAGE);
                    return null;
                }
                String host = hostString.trim();
                try {
                    // The host is checked by parsing it inside an http URI. "proxy.example" parses
                    // with a host. "my proxy" throws. Some text parses but yields no host, such as
                    // a name containing an underscore; that case is caught by the null check
                    // below.
                    URI u = new URI("http://" + host + ":" + port);
                    String h = u.getHost();
                    if (h == null) {
                        MessageBox.showMessage(this, Messages.getInstance().getMessage("INCORRECT_PROXY_HOST"),
                                Messages.getInstance().getMessage("ERROR"), JOptionPane.ERROR_MESSAGE);
                        return null;
                    }
                } catch (URISyntaxException ex) {
                    MessageBox.showMessage(this, Messages.getInstance().getMessage("INCORRECT_PROXY_HOST"),
                            Messages.getInstance().getMessage("ERROR"), JOptionPane.ERROR_MESSAGE);
                    return null;
                }

                String bypassList = bypassArea.getText();
                if (bypassList == null) {
                    bypassList = "";
                }
                // Split on commas, dropping the spaces around them: "a, b" gives "a" and "b", and
                // empty text gives a single empty entry.
                return ProxyConfiguration.manual(host, port, bypassList.split(PROXY_LIST_SEPARATOR));
            }
        } else {
            // Reached when no radio button is selected.
            MessageBox.showMessage(this, Messages.getInstance().getMessage("UNKOWN_PROXY_TYPE"),
                    Messages.getInstance().getMessage("ERROR"), JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }

    /**
     * Populates fields according to proxy info.
     * @param info proxy info
     */
    private void populateFields(final ProxyInfo info) {
        // Raw stored text goes in first, so modes other than manual still show the last values
        // entered.
        hostField.setText(info.getHost());
        portField.setText(info.getPort());
        pacUrlField.setText(info.getPacUrl());
        bypassArea.setText(info.getBypassList());
        vpnLoginCheckBox.setSelected(info.isVpnLogin());

        ProxyConfiguration cfg = info.getProxy();
        // The mode decides which buttons are selected. The manual case overwrites the field text
        // set above; the PAC URL stays as entered.
        switch (cfg.getMode()) {
            case DIRECT:
                noProxyButton.setSelected(true);
                break;
            case SYSTEM:
                useSystemButton.setSelected(true);
                break;
            case AUTO_DETECT:
                autoDetectButton.setSelected(true);
                break;
            case PAC_SCRIPT:
                pacButton.setSelected(true);
                break;
            case MANUAL:
                manualProxyButton.setSelected(true);
                // The HTTPS entry of the manual configuration is used as the source for the host
                // and port shown.
                final com.ca.client.proxy.ProxyInfo proxyInfo = cfg.getManualConfiguration().getProxyInfo(com.ca.client.proxy.ProxyProtocol.HTTPS);
                hostField.setText(proxyInfo.getHost());
                portField.setText(String.valueOf(proxyInfo.getPort()));
                // the bypass collection prints as "[a, b]"; strip the brackets
                String bypassList = cfg.getManualConfiguration().getBypassHosts().toString();
                // An empty collection "[]" becomes "". The ", " separator matches the split regex,
                // so the list round-trips through the text area.
                bypassArea.setText(bypassList.substring(1, bypassList.length() - 1));
                break;
            default:
                break;
        }
    }
}
