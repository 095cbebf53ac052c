/*
 * Renders one or more X.509 certificates as label/value grids: subject and issuer names, serial
 * and version, validity dates, public-key details and SHA-1/MD5 fingerprints. A one-element list
 * gets a single grid; any other list gets a tabbed pane with one numbered tab per certificate.
 * getSelectedCertificate maps the selected tab back to the list by index. One GridBagConstraints
 * object is passed through every addSection call, each of which moves gridy down row by row.
 * Static helpers split distinguished-name strings into attribute maps, turn key-usage bits and
 * extended-key-usage OIDs into names, and format bytes as spaced hex.
 */
package com.ca.client.security;

import com.ca.client.ui.BaseDialog;
import com.ca.client.ui.Messages;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECPoint;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

import sun.security.x509.ExtendedKeyUsageExtension;
import sun.security.x509.X509CertImpl;

/**
 * A panel for viewing the details of X.509 certificates.
 * 
 */

public class CertificatePanel extends JPanel {

    private static final long serialVersionUID = 1381584101070073677L;

    /**
     * Stored as given; tab order follows list order, and getSelectedCertificate relies on that.
     */
    private final List certificates;

    /**
     * When true, each certificate grid is wrapped in its own scroll pane.
     */
    private final boolean scrollable;

    /** Used for displaying a collection of certificates. */
    private JTabbedPane tabbedPane;

    /**
     * Display a single certificate in the details panel. Does not add special
     * decorations like scroll bars etc.
     * 
     * @param certificate certificate to render
     */
    public CertificatePanel(X509Certificate certificate) {
        // Arrays.asList yields a one-element list, so the single-grid branch runs without tabs.
        this(Arrays.asList(certificate), false);
    }

    /**
     * Create a panel that displays a collection of certificates in tabs, e.g.
     * those from a certificate chain.
     * 
     * @param certificates collection of X509Certificates to render
     * @param scrollable whether the panel should be wrapped in a scroll pane
     */
    public CertificatePanel(List certificates, boolean scrollable) {
        // The BorderLayout center holds either the single grid or the tabbed pane.
        super(new BorderLayout());
        this.certificates = certificates;
        this.scrollable = scrollable;
        // An empty list falls into the tab branch and yields an empty tabbed pane.
        if (certificates.size() == 1) {
            X509Certificate cert = (X509Certificate)certificates.get(0);
            add(createCertificatePanel(cert), BorderLayout.CENTER);
        } else {
            tabbedPane = new JTabbedPane();
            int i = 0;
            for (Iterator it = certificates.iterator(); it.hasNext();) {
                X509Certificate cert = (X509Certificate)it.next();
                JComponent tabPanel = createCertificatePanel(cert);
                // Tabs are titled "Certificate 1", "Certificate 2" and so on in list order; the
                // pre-increment starts the numbering at 1.
                tabbedPane.addTab("Certificate " + Integer.toString(++i), tabPanel);
            }
            add(tabbedPane, BorderLayout.CENTER);
        }
    }

    /**
     * Fills a two-column GridBag grid, with right-aligned labels in column 0 and wrapping values
     * in column 1. The grid is then centered and optionally wrapped in a scroll pane. A null
     * certificate shows a placeholder label instead.
     */
    private JComponent createCertificatePanel(X509Certificate certificate) {
        JPanel contentPanel = new JPanel(new GridBagLayout());
        contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        contentPanel.setOpaque(false);

        GridBagConstraints cons = new GridBagConstraints();
        // The NORTH anchor and horizontal fill keep a label level with the top of a tall, wrapped
        // value.
        cons.anchor = GridBagConstraints.NORTH;
        cons.fill = GridBagConstraints.HORIZONTAL;
        cons.insets = new Insets(2, 5, 2, 5);
        cons.weightx = 0.3; /* Make the labels a little smaller. */
        // Starts at -1 because addSection increments gridy before adding each row, so the first
        // row lands at 0.
        cons.gridy = -1;

        if (certificate != null) {

            addSection(contentPanel, cons, Messages.getInstance().getMessage("CERT_SUBJECT"), 
                    parseSubjectName(certificate.getSubjectDN().getName()), true);
            addSection(contentPanel, cons, Messages.getInstance().getMessage("CERT_ISSUER"), 
                    parseSubjectName(certificate.getIssuerDN().getName()), true);

            // LinkedHashMap keeps insertion order, which becomes the row order on screen.
            Map serialVersionGroup = new LinkedHashMap();
            // BigInteger.toByteArray is two's complement, so a serial number whose top bit is set
            // shows an extra leading 00 byte.
            serialVersionGroup.put(Messages.getInstance().getMessage("CERT_SERIAL_NUMBER"),
                    toHex(certificate.getSerialNumber().toByteArray()));
            serialVersionGroup.put(Messages.getInstance().getMessage("CERT_VERSION"), Integer
                    .toString(certificate.getVersion()));

            addSection(contentPanel, cons, null, serialVersionGroup, true);

            Map notBeforeNotAfterGroup = new LinkedHashMap();
            notBeforeNotAfterGroup.put(Messages.getInstance().getMessage("CERT_NOT_BEFORE"), certificate
                    .getNotBefore().toString());
            notBeforeNotAfterGroup.put(Messages.getInstance().getMessage("CERT_NOT_AFTER"), certificate
                    .getNotAfter().toString());

            addSection(contentPanel, cons, null, notBeforeNotAfterGroup, true);

            PublicKey key = certificate.getPublicKey();
            Map keyGroup = new LinkedHashMap();
            keyGroup.put(Messages.getInstance().getMessage("CERT_ALGORITHM"), key.getAlgorithm());
            if (key instanceof RSAPublicKey) {
                // For a positive modulus with its top bit set, toByteArray adds a leading zero
                // sign byte. Offset 1 drops that byte from the hex, and the key size subtracts it.
                // For example, a 2048-bit modulus gives 257 bytes: 256 hex pairs are shown, and
                // (257 - 1) * 8 = 2048 bits.
                byte[] modBytes = ((RSAPublicKey)key).getModulus().toByteArray();
                keyGroup.put(Messages.getInstance().getMessage("CERT_PUBLIC_KEY"), toHex(modBytes, 1));
                keyGroup.put(Messages.getInstance().getMessage("CERT_EXPONENT"), ((RSAPublicKey)key)
                        .getPublicExponent().toString());
                int keysize = (modBytes.length - 1) * 8;
                keyGroup.put(Messages.getInstance().getMessage("CERT_KEY_SIZE"), Integer.toString(keysize) + " bits");
            } else if (key instanceof ECPublicKey) {
                ECPoint w = ((ECPublicKey)key).getW();
                keyGroup.put(Messages.getInstance().getMessage("CERT_AFFINE_X"), toHex(w.getAffineX().toByteArray()));
                keyGroup.put(Messages.getInstance().getMessage("CERT_AFFINE_Y"), toHex(w.getAffineY().toByteArray()));
            }

            // Key usage and extended key usage are read through the JDK's internal X509CertImpl
            // class, so certificates of any other implementation show neither row.
            if (certificate instanceof X509CertImpl) {
                X509CertImpl certx = (X509CertImpl)certificate;
                // Each usage row is added only when its extension is present.
                if (certx.getKeyUsage() != null) keyGroup.put(Messages.getInstance().getMessage("CERT_KEY_USAGE"),
                        keyUsageNames(certx.getKeyUsage()));
                ExtendedKeyUsageExtension eku = certx.getExtendedKeyUsageExtension();
                if (eku != null) keyGroup.put(Messages.getInstance().getMessage("CERT_EXT_KEY_USAGE"),
                        extendedKeyUsageNames(eku));
            }
            addSection(contentPanel, cons, Messages.getInstance().getMessage("CERT_PUBLIC_KEY"), keyGroup, true);

            // Both fingerprints hash the full DER encoding. This is the last section, so it gets
            // no trailing spacer.
            Map fpGroup = new LinkedHashMap();
            fpGroup.put(Messages.getInstance().getMessage("CERT_SHA1"), fingerprint(certificate, "SHA-1"));
            fpGroup.put(Messages.getInstance().getMessage("CERT_MD5"), fingerprint(certificate, "MD5"));
            addSection(contentPanel, cons, Messages.getInstance().getMessage("CERT_FINGERPRINTS"), fpGroup, false);

        } else {
            /* No certificate available: show a placeholder text instead. */
            JLabel noCert = new JLabel(Messages.getInstance().getMessage("CERT_NOT_AVAILABLE_HOLDER"));
            noCert.setAlignmentX(0.5f);
            contentPanel.add(noCert);
        }

        /* Wrap the content panel in a centering panel. */
        JPanel centerPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        centerPanel.setBackground(BaseDialog.lightColor);
        centerPanel.setForeground(BaseDialog.foregroundColor);
        centerPanel.add(contentPanel);

        // Wrapping happens per certificate, so in the tabbed case each tab scrolls on its own.
        if (scrollable) {
            JScrollPane scrollPane = new JScrollPane(centerPanel);
            scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
            scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            /* Scroll by one unit with the arrow keys. */
            InputMap inputMap = scrollPane.getInputMap(JComponent.WHEN_FOCUSED);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "unitScrollDown");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "unitScrollUp");

            return scrollPane;
        }

        return centerPanel;

    }

    /** @return tabbed pane if multiple certs are shown */
    public JTabbedPane getTabbedPane() {
        // Null when exactly one certificate was given.
        return tabbedPane;
    }

    /** @return selected certificates - combines getCertificates and getTabbedPane */
    public X509Certificate getSelectedCertificate() {
        // Returns null for an empty list and the only entry for a one-element list. Otherwise the
        // selected tab's index picks the list entry, which works because tabs were added in list
        // order.
        if (certificates.size() == 0) {
            return null;
        }
        if (certificates.size() == 1) {
            return (X509Certificate)certificates.get(0);
        }
        return (X509Certificate)certificates.get(tabbedPane.getSelectedIndex());
    }

    /** @return all certificates that were provided */
    public List getCertificates() {
        // Returns the list passed to the constructor itself.
        return certificates;
    }

    /*
     * Utility methods for laying out the certificate properties.
     */

    private static void addSection(JPanel panel, GridBagConstraints cons, String heading, Map values,
                                   boolean spacingEnd) {
        // Adds an optional bold heading row, then one row per map entry: the key goes in column 0
        // and a wrapping 33-column text area in column 1. If spacingEnd is set, a 10x4 spacer row
        // follows. Every row increments cons.gridy first, so the caller's constraints point at the
        // last used row and carry over to the next call.
        Font boldFont = BaseDialog.bodyFont.deriveFont(Font.BOLD);
        if (heading != null) {
            cons.gridy++;
            cons.gridx = 0;
            panel.add(BaseDialog.createLabel(heading, SwingConstants.RIGHT, boldFont, BaseDialog.foregroundColor), cons);
        }
        for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry)it.next();
            cons.gridy++;
            cons.gridx = 0;
            panel.add(BaseDialog.createLabel((String)entry.getKey(), SwingConstants.RIGHT, boldFont, BaseDialog.textColor
                    .brighter()), cons);
            cons.gridx = 1;
            JTextArea label = BaseDialog.createTextArea((String)entry.getValue(), BaseDialog.bodyFont,
                                                        BaseDialog.foregroundColor);
            label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            label.setColumns(33);
            label.setLineWrap(true);
            label.setWrapStyleWord(true);
            panel.add(label, cons);
        }
        if (spacingEnd) {
            cons.gridy++;
            cons.gridx = 0;
            JPanel spacer = new JPanel();
            spacer.setOpaque(false);
            BaseDialog.fixSize(spacer, new Dimension(10, 4));
            panel.add(spacer, cons);
        }
    }

    /**
     * Index i names bit i of the certificate's key-usage boolean array, in X.509 KeyUsage bit
     * order.
     */
    private static final String[] KEY_USAGE_NAMES = new String[] {
            // 0
            "Digital Signature",
            // 1
            "Non Repudiation",
            // 2
            "Key Encipherment",
            // 3
            "Data Encipherment",
            // 4
            "Key Agreement",
            // 5
            "Key CertSign",
            // 6
            "CRL Sign",
            // 7
            "Encipher Only",
            // 8
            "Decipher Only" };

    /**
     * Joins the names of the set bits with ", ". Positions beyond the nine names are ignored, and
     * an all-false array yields an empty string. For example, {true, false, true} gives "Digital
     * Signature, Key Encipherment".
     */
    private static String keyUsageNames(boolean[] keyUsage) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < Math.min(keyUsage.length, KEY_USAGE_NAMES.length); i++) {
            if (keyUsage[i]) {
                if (buf.length() > 0) {
                    buf.append(", ");
                }
                buf.append(KEY_USAGE_NAMES[i]);
            }
        }
        return buf.toString();
    }
    

    /**
     * Extended-key-usage OIDs that the table below maps to display names.
     */
    public static final String ANY_EXTENDED_KEY_USAGE_OID = "2.5.29.37.0";
    public static final String SERVER_AUTH_OID = "1.3.6.1.5.5.7.3.1";
    public static final String CLIENT_AUTH_OID = "1.3.6.1.5.5.7.3.2";
    public static final String CODE_SIGNING_OID = "1.3.6.1.5.5.7.3.3";
    public static final String EMAIL_PROTECTION_OID = "1.3.6.1.5.5.7.3.4";
    public static final String IPSEC_END_SYSTEM_OID = "1.3.6.1.5.5.7.3.5";
    public static final String IPSEC_TUNNEL_OID = "1.3.6.1.5.5.7.3.6";
    public static final String IPSEC_USER_OID = "1.3.6.1.5.5.7.3.7";
    public static final String TIME_STAMPING_OID = "1.3.6.1.5.5.7.3.8";
    public static final String OCSP_SIGNING_OID = "1.3.6.1.5.5.7.3.9";
    public static final String SMART_CARD_LOGON_OID = "1.3.6.1.4.1.311.20.2.2";

    /**
     * Maps an OID string to its display name; it is filled once in the static block and only read
     * afterwards.
     */
    private static final Map EXTENDED_KEY_USAGE_NAMES;
    static {
        Map m = new HashMap();
        m.put(ANY_EXTENDED_KEY_USAGE_OID, "Any Extended Key Usage");
        m.put(SERVER_AUTH_OID, "Server Auth");
        m.put(CLIENT_AUTH_OID, "Client Auth");
        m.put(CODE_SIGNING_OID, "Code Signing");
        m.put(EMAIL_PROTECTION_OID, "Email Protection");
        m.put(IPSEC_END_SYSTEM_OID, "IPsec End System");
        m.put(IPSEC_TUNNEL_OID, "IPsec Tunnel");
        m.put(IPSEC_USER_OID, "IPsec User");
        m.put(TIME_STAMPING_OID, "Time Stamping");
        m.put(OCSP_SIGNING_OID, "OCSP Signing");
        m.put(SMART_CARD_LOGON_OID, "Smart Card Logon");
        EXTENDED_KEY_USAGE_NAMES = m;
    }

    /**
     * Joins the display names of the extension's OIDs in their listed order. OIDs missing from the
     * table are skipped, so an extension with only unknown OIDs yields an empty string.
     */
    private static String extendedKeyUsageNames(ExtendedKeyUsageExtension ext) {
        StringBuilder buf = new StringBuilder();
        for (Iterator it = ext.getExtendedKeyUsage().iterator(); it.hasNext();) {
            String oid = (String)it.next();
            String usage = (String)EXTENDED_KEY_USAGE_NAMES.get(oid);
            if (usage == null) {
                continue;
            }
            if (buf.length() > 0) {
                buf.append(", ");
            }
            buf.append(usage);
        }
        return buf.toString();
    }

    /**
     * Returns rows for CN, O, OU, C, ST, L and EMAILADDRESS in that order, with missing attributes
     * shown as empty strings. If parsing throws, the stack trace is printed and whatever rows were
     * already added are returned.
     */
    private static Map parseSubjectName(String name) {
        Map subjectNameGroup = new LinkedHashMap();
        try {
            Map map = parseDistinguishedName(name);
            subjectNameGroup.put(Messages.getInstance().getMessage("CERT_CN"), getAttribute(map,
                    "CN"));
            subjectNameGroup.put(Messages.getInstance().getMessage("CERT_O"), getAttribute(map,
                    "O"));
            subjectNameGroup.put(Messages.getInstance().getMessage("CERT_OU"), getAttribute(map,
                    "OU"));
            subjectNameGroup.put(Messages.getInstance().getMessage("CERT_C"), getAttribute(map,
                    "C"));
            subjectNameGroup.put(Messages.getInstance().getMessage("CERT_ST"), getAttribute(map,
                    "ST"));
            subjectNameGroup.put(Messages.getInstance().getMessage("CERT_L"), getAttribute(map,
                    "L"));
            subjectNameGroup.put(Messages.getInstance().getMessage("CERT_E"), getAttribute(map,
                    "EMAILADDRESS"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return subjectNameGroup;
    }

    /**
     * Maps an absent attribute to an empty string so every row shows a value.
     */
    private static String getAttribute(Map map, String key) {
        String v = (String)map.get(key);
        return v != null ? v : "";
    }

    /* Parse the full DN string into a map of name-values. */
    private static Map parseDistinguishedName(String dn)
            throws IOException {

        // A null or empty DN gives the shared immutable empty map, which the callers here only
        // read.
        if (dn == null || dn.length() == 0) {
            return Collections.EMPTY_MAP;
        }

        List list = new ArrayList();

        int start = 0;
        int from = 0;
        int quoteCount = 0;
        // Walks the separators left to right; at each step the nearer of the next comma and the
        // next semicolon is examined.
        int commaIndex = dn.indexOf(',');
        int semiColonIndex = dn.indexOf(';');
        while (commaIndex >= 0 || semiColonIndex >= 0) {
            int currentIndex;
            if (semiColonIndex < 0) {
                currentIndex = commaIndex;
            } else if (commaIndex < 0) {
                currentIndex = semiColonIndex;
            } else {
                currentIndex = Math.min(commaIndex, semiColonIndex);
            }
            // quoteCount holds the unescaped quotes seen since the last split; a value of exactly
            // 1 means the separator sits inside a quoted value and is skipped. For CN="Doe,
            // J",O=X, the first comma sees 1 quote and is skipped; the second comma adds the
            // closing quote for a total of 2, so the string splits there.
            quoteCount += countQuotes(dn, from, currentIndex);
            if (currentIndex >= 0 && quoteCount != 1) {
                // A separator preceded by an escaping backslash stays part of the value, and start
                // does not move.
                if (!isEscaped(currentIndex, from, dn)) {
                    list.add(dn.substring(start, currentIndex));
                    start = currentIndex + 1;
                    quoteCount = 0;
                }
            }
            // from moves past the separator just examined whether or not a split happened, so no
            // quote is counted twice.
            from = currentIndex + 1;
            commaIndex = dn.indexOf(',', from);
            semiColonIndex = dn.indexOf(';', from);
        }

        // The text after the last split becomes the final attribute.
        list.add(dn.substring(start));

        String[] attrs = new String[2];
        Map map = new HashMap();

        for (Iterator it = list.iterator(); it.hasNext();) {
            String attr = (String)it.next();
            // Splits at the first '=', so a value may itself contain '='; pieces without any '='
            // are dropped.
            int i = attr.indexOf('=');
            if (i != -1) {
                attrs[0] = attr.substring(0, i);
                attrs[1] = attr.substring(i + 1, attr.length());
                // Removes only one leading space from the key, the one that follows a ", "
                // separator; values keep their spacing.
                if (attrs[0].charAt(0) == ' ') {
                    attrs[0] = attrs[0].substring(1, attrs[0].length());
                }
                // A repeated key, such as two OU entries, keeps only the last value.
                map.put(attrs[0], attrs[1]);
            }
        }
        return map;
    }

    /**
     * Counts the number of valid quotes in a string.
     */
    private static int countQuotes(String dn, int startIndex, int endIndex) {
        // Counts quotes in [startIndex, endIndex) that are not preceded by a backslash; a quote at
        // startIndex counts without checking the character before it.
        int count = 0;
        for (int i = startIndex; i < endIndex; i++) {
            if ((dn.charAt(i) == '\"' && i == startIndex)
                || (dn.charAt(i) == '\"' && dn.charAt(i - 1) != '\\')) {
                count++;
            }
        }
        return count;
    }

    /**
     * Find out if a position is escaped or not. This method checks for escaped
     * commas and quotes.
     */
    private static boolean isEscaped(int pos, int startIndex, String dn) {
        // The first branch covers a separator right after a backslash at index 0, and the second a
        // single preceding backslash. The third handles two or more: it counts the backslashes
        // from pos - 1 back to startIndex and treats an odd count as escaped. For example, three
        // backslashes before a comma escape it, while two do not.
        if (pos == 1 && dn.charAt(pos - 1) == '\\') {
            return true;
        } else if (pos > 1 && dn.charAt(pos - 1) == '\\' && dn.charAt(pos - 2) != '\\') {
            return true;
        } else if (pos > 1 && dn.charAt(pos - 1) == '\\' && dn.charAt(pos - 2) == '\\') {
            int backSlashCount = 0;
            pos -= 1;
            while (pos >= startIndex) {
                if (dn.charAt(pos) == '\\') {
                    backSlashCount++;
                }
                pos--;
            }
            if (backSlashCount % 2 != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Digests the DER encoding with the named algorithm. Any failure, such as an unknown algorithm
     * or an encoding error, yields the text "error".
     */
    private static String fingerprint(X509Certificate certificate, String algorithm) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(certificate.getEncoded());
            return toHex(md.digest());
        } catch (Exception e) {
            return "error";
        }
    }

    private static String toHex(byte[] data) {
        return toHex(data, 0);
    }

    /**
     * Each byte from offset on becomes two upper-case hex digits and a space, and the final space
     * is cut. Masking with 0xF0 before the shift keeps the sign extension of negative bytes out of
     * the index. For example, {0x0A, (byte)0xFF} gives "0A FF".
     */
    private static String toHex(byte[] data, int offset) {
        StringBuilder buf = new StringBuilder(data.length * 2);
        for (int i = offset; i < data.length; i++) {
            buf.append(HEX_DIGITS[(data[i] & 0xF0) >> 4]).append(HEX_DIGITS[data[i] & 0x0F])
                    .append(" ");
        }
        buf.setLength(buf.length() - 1); /* Remove trailing space */
        return buf.toString();
    }

    /**
     * Indexed by a 4-bit value from 0 to 15.
     */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

}
