/*
 * Opens the Settings dialog of a first-launch window in this JVM and checks its tabs: proxy (index
 * 0), general (1), cache (2) and certificate authorities (3). start() empties CLIENT_ROOT, removes
 * the saved preferences node and starts an instance manager. It takes that manager's private cache
 * manager by reflection, so tests can seed cached versions with cacheVersion() and read them with
 * versions(). Each test opens Settings anew through openSettings(), works on the tab from the
 * event thread and ends with OK or Cancel. Message boxes are answered with answer(), which returns
 * their text.
 */
package com.ca.client.ui;

import static com.ca.client.ui.LauncherWindowTest.find;
import static com.ca.client.ui.LauncherWindowTest.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.SystemInit;
import com.ca.client.proxy.ProxyMode;
import com.ca.client.security.CertificateStore;
import com.ca.client.security.ConnectivityPreferences;
import com.ca.client.ui.config.GeneralConfiguration;
import com.ca.client.ui.config.LauncherPreferences;
import com.ca.client.ui.config.SettingsFile;
import com.ca.client.updater.CacheConfiguration;
import com.ca.client.updater.CacheManagerImpl;
import com.ca.client.updater.CachedStructure;
import com.ca.client.updater.FileEntry;
import com.ca.client.updater.InstanceImpl;
import com.ca.client.updater.InstanceManagerImpl;
import com.ca.client.updater.model.ClientFile;
import com.ca.client.updater.model.ClientStructure;
import com.ca.client.updater.model.FileData;
import com.ca.client.updater.model.Version;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J15–J19: the Settings dialog of a first launch in this JVM, each tab saved by OK, the cache
 * being the running instance manager's.
 */
class SettingsDialogTest {
    /**
     * The server address saved with each seeded cached version; the cache manager's table shows it
     * in column 0.
     */
    private static final String SERVER = "https://127.0.0.1:8443/";
    /**
     * The message keys of the proxy fields' accessible names, in the order enter() fills them:
     * host, port, bypass list, PAC URL.
     */
    private static final List<String> PROXY_FIELDS = List.of("HOST", "PORT", "BYPASS_LABEL", "AUTOMATIC_PROXY");
    private static Path root;
    private static LauncherXsuiteDialog dialog;
    private static CacheManagerImpl cache;

    @BeforeAll
    static void start() throws Exception {
        root = Path.of(System.getenv("CLIENT_ROOT")).toAbsolutePath();
        if (Files.exists(root)) {
            // Deletes the deepest paths first. Reverse order puts each child before its folder, so
            // every folder is empty when it is deleted. The root itself is kept.
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(p -> !p.equals(root)).sorted(Comparator.reverseOrder()).map(Path::toFile)
                        .forEach(File::delete);
            }
        }
        Files.createDirectories(root);
        Files.writeString(root.resolve("version"), "4.2.7\n");
        // Drops the preferences saved by earlier runs, so proxy, general and cache settings start
        // from their defaults.
        Preferences.userRoot().node("com/ca").removeNode();
        SystemInit.init();

        InstanceManagerImpl manager = new InstanceManagerImpl();
        InstanceImpl instance = new InstanceImpl(manager.start(), true);
        // The cache manager is private to InstanceManagerImpl; reading it by reflection lets the
        // tests work on the same cache that the Settings dialog shows.
        Field field = InstanceManagerImpl.class.getDeclaredField("cacheManager");
        field.setAccessible(true);
        cache = (CacheManagerImpl) field.get(manager);
        // Records 4.2.7, the version in the version file, as the current structure with no files;
        // seeded versions are listed after it.
        cache.saveClientStructure(new ClientStructure(Version.parse("4.2.7"), List.of(), List.of()), "", "");
        instance.start(new String[0]);
        dialog = instance.getDialog();
    }

    @AfterEach
    void closeDialogs() throws Exception {
        // Hides every window but the launcher's, so a dialog left open by one test is not returned
        // by shown() in the next.
        SwingUtilities.invokeAndWait(() -> Stream.of(Window.getWindows()).filter(w -> w != dialog)
                .forEach(w -> w.setVisible(false)));
    }

    @Test
    void proxyModesAreSavedShownAgainAndUsedByTheNextConnection() throws Exception {
        String pac = Files.writeString(root.resolve("proxy.pac"), "function FindProxyForURL(url, host) {"
                + " return isInNet(host, '10.0.0.0', '255.0.0.0') ? 'PROXY 127.0.0.1:3128' : 'DIRECT'; }")
                .toUri().toString();
        List<String> entered = List.of("127.0.0.1", "3128", "a, b", pac);
        Container first = openSettings(0);
        // The fields are filled while USE_SYSTEM is selected. Each later mode keeps them, so the
        // reopened tab must show the same four texts whatever mode is saved.
        enter(first, "USE_SYSTEM", entered);
        ok(first);
        // manual twice: the bypass list shown is saved again
        for (String radio : List.of("NO_PROXY", "AUTO_DETECT_PROXY", "USE_SYSTEM", "MANUAL_PROXY", "MANUAL_PROXY",
                "AUTOMATIC_PROXY")) {
            // Each mode is saved with OK and then checked twice: against preferences read anew,
            // and in a reopened tab that is closed with Cancel.
            Container tab = openSettings(0);
            SwingUtilities.invokeAndWait(() -> radio(tab, radio).doClick());
            ok(tab);
            // read again as at the next start, the saved proxy is the one in use
            assertEquals(dialog.clientSettings.getProxySettings().getProxy().toString(),
                    new LauncherPreferences().getProxySettings().getProxy().toString());
            Container reopened = openSettings(0);
            SwingUtilities.invokeAndWait(() -> {
                assertTrue(radio(reopened, radio).isSelected(), radio);
                assertEquals(entered, PROXY_FIELDS.stream().map(key -> field(reopened, key).getText()).toList());
                button(reopened, "CANCEL_BUTTON_TEXT").doClick();
            });
        }

        int closedPort;
        // Binding port 0 takes a free loopback port; closing the socket at once leaves a port
        // where the connect fails.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // as Connect and the auto-connect of -a do; nothing listens there
        SwingUtilities.invokeLater(() -> dialog.dialogContext.connect("127.0.0.1:" + closedPort, "WEB"));
        // The failed connect shows a message, which is answered with its first option.
        answer(0);
        assertEquals(List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 3128))),
                ProxySelector.getDefault().select(URI.create("https://10.1.2.3/")));
        assertEquals(List.of(Proxy.NO_PROXY), ProxySelector.getDefault().select(URI.create("https://192.0.2.1/")));
    }

    @Test
    void proxyTabRejectsEmptyHostBadPortsAndBadPacUrlWithTheirMessages() throws Exception {
        Container tab = openSettings(0);
        // A host made of a single space counts as empty.
        assertEquals(msg("EMPTY_PROXY_HOST"), rejected(tab, "MANUAL_PROXY", " ", "3128", ""));
        // 65536 is one above the highest TCP port, 65535, so it is rejected as out of range, not
        // as malformed.
        assertEquals(msg("INVALID_PORT"), rejected(tab, "MANUAL_PROXY", "127.0.0.1", "65536", ""));
        // A port containing a letter gets the format message instead.
        assertEquals(msg("INCORRECT_PROXY_PORT"), rejected(tab, "MANUAL_PROXY", "127.0.0.1", "31x", ""));
        // A PAC URL without a scheme is rejected.
        assertEquals(msg("INCORRECT_PROXY_AUTO"), rejected(tab, "AUTOMATIC_PROXY", "", "", "127.0.0.1/proxy.pac"));
        // After the four rejections the tab is still showing, so none of them saved the settings
        // or closed the dialog.
        SwingUtilities.invokeAndWait(() -> assertTrue(tab.isShowing()));

        // a manual proxy stored without its port: the next start connects directly
        Preferences stored = Preferences.userRoot().node("com/ca");
        // Keys are written directly as the launcher stores them; a manual mode with an empty port
        // is read back as a direct connection.
        stored.put("xcd_proxy_mode", "MANUAL");
        stored.put("xcd_proxy_manual_port", "");
        assertEquals(ProxyMode.DIRECT, new LauncherPreferences().getProxySettings().getProxy().getMode());
        // The mode key is removed so later reads fall back to the default mode.
        stored.remove("xcd_proxy_mode");
    }

    @Test
    void generalSettingsSaveMemoryAndLanguageOfferRestartAndRestoreHiddenWarnings() throws Exception {
        // A saved host whose certificate name mismatch is ignored; the restore button must clear
        // it.
        ConnectivityPreferences.saveIgnoredCNMatching("127.0.0.1:8443");
        Container tab = openSettings(1);
        // Posted with invokeLater because the click opens a message box, which answer() confirms
        // with its first option.
        SwingUtilities.invokeLater(button(tab, "RESTORE_SECURITY_POPUPS_BUTTON_TEXT")::doClick);
        assertEquals(msg("SECURITY_POPUPS_RESTORED_MESSAGE"), answer(0));
        assertTrue(ConnectivityPreferences.loadIgnoredCNMatching().isEmpty());

        SwingUtilities.invokeAndWait(() -> {
            JComboBox<?> languages = find(tab, JComboBox.class, c -> true);
            // language.properties: en-US=English
            assertEquals(List.of("English"), IntStream.range(0, languages.getItemCount())
                    .mapToObj(languages::getItemAt).toList());
            // Auto-detect is turned off so that the chosen language is saved as it is.
            find(tab, JCheckBox.class, c -> msg("AUTO_DETECT_LANGUAGE").equals(c.getText())).setSelected(false);
            languages.setSelectedItem("English");
            // Sets 512 as the maximum memory, which makes OK ask for a restart.
            find(tab, JSpinner.class, s -> true).setValue(512);
        });
        SwingUtilities.invokeLater(button(tab, "OK_BUTTON_TEXT")::doClick);
        // Option 1 declines the restart; the settings are saved all the same.
        assertEquals(msg("MAX_MEM_CHANGED") + "\n" + msg("DO_YOU_WANT_TO_RESTART"), answer(1)); // No
        await(() -> !tab.isShowing());
        // Memory goes to the settings file as memory.max, and the language is saved as the locale
        // code of the chosen entry.
        assertEquals("512", SettingsFile.loadSettings().getProperty("memory.max"));
        GeneralConfiguration general = new LauncherPreferences().getGeneralConfiguration();
        assertEquals("en-US", general.getClientLanguage());
        assertFalse(general.isAutoDetectLanguage());
    }

    @Test
    void cacheSettingsAreSavedAndAppliedShowTheCacheAndClearIt() throws Exception {
        // 2 << 20 is 2,097,152 bytes, more than the 1 MB limit set below; the 100-byte 4.2.6 fits
        // under it.
        cacheVersion("4.2.5", Map.of("lib/big.jar", 2 << 20));
        cacheVersion("4.2.6", Map.of("lib/small.jar", 100));
        CacheSettingsPanel tab = (CacheSettingsPanel) openSettings(2);
        SwingUtilities.invokeAndWait(() -> {
            // Size and count cover only the seeded versions, 2,097,152 + 100 bytes and 2; the
            // current 4.2.7 is not counted.
            assertEquals(List.of(BaseDialog.formatSize((2 << 20) + 100), "2"), sizeAndCount(tab));
            tab.maxSizeSpinner.setValue(1);
            find(tab, JCheckBox.class, c -> msg("KEEP_INSTANCES").equals(c.getText())).setSelected(true);
            tab.keepCountSpinner.setValue(7);
        });
        ok(tab);
        CacheConfiguration saved = new LauncherPreferences().getCacheConfiguration();
        // The four values read back are: cache on, 1 MB, keep instances on, keep 7.
        assertEquals(List.of(true, 1, true, 7), List.of(saved.isEnabled(), saved.getMaxSizeMb(),
                saved.isKeepInstancesEnabled(), saved.getKeepInstances()));
        // 1 MB applied to the running cache: the older version no longer fits
        assertEquals(List.of("4.2.7", "4.2.6"), versions());

        CacheSettingsPanel reopened = (CacheSettingsPanel) openSettings(2);
        // Only 4.2.6's 100 bytes and one version remain.
        SwingUtilities.invokeAndWait(() -> assertEquals(List.of(BaseDialog.formatSize(100), "1"),
                sizeAndCount(reopened)));
        SwingUtilities.invokeLater(button(reopened, "CLEAR_CACHE")::doClick);
        // The confirmation's first option clears every version but the current one, and the
        // cache/lib folder goes with them.
        assertEquals(msg("CONFIRM_CLEAR_CACHE_QUESTION"), answer(0));
        SwingUtilities.invokeAndWait(() -> assertEquals(List.of(BaseDialog.formatSize(0), "0"),
                sizeAndCount(reopened)));
        assertEquals(List.of("4.2.7"), versions());
        assertFalse(Files.exists(root.resolve("cache/lib")));
    }

    @Test
    void cacheManagerListsOtherVersionsSizesASelectionAndClearsThem() throws Exception {
        // Both versions share lib/shared.jar of 100 bytes, so 4.2.5 totals 400 bytes and 4.2.6
        // totals 300.
        cacheVersion("4.2.5", Map.of("lib/shared.jar", 100, "lib/old.jar", 300));
        cacheVersion("4.2.6", Map.of("lib/shared.jar", 100, "lib/new.jar", 200));
        // Index 0 is the current 4.2.7, followed by 4.2.6 and 4.2.5; the table lists only the
        // latter two, newer first.
        List<?> cached = cache.getCachedClientStructures();
        CacheSettingsPanel tab = (CacheSettingsPanel) openSettings(2);
        SwingUtilities.invokeLater(button(tab, "MANAGE")::doClick);
        CacheManagerDialog manager = shown(CacheManagerDialog.class);
        SwingUtilities.invokeAndWait(() -> {
            JTable table = manager.versionTable;
            CachedStructure newer = (CachedStructure) cached.get(1);
            CachedStructure older = (CachedStructure) cached.get(2);
            assertEquals(List.of(SERVER, SERVER), cells(table, 0));
            assertEquals(List.of(newer.getStructure().getVersion(), older.getStructure().getVersion()),
                    cells(table, 1));
            // Sizes per row include the shared file: 200 + 100 = 300 for 4.2.6 and 300 + 100 = 400
            // for 4.2.5.
            assertEquals(List.of(BaseDialog.formatSize(300), BaseDialog.formatSize(400)), cells(table, 2));
            assertEquals(List.of(newer.getLastUsage(), older.getLastUsage()), cells(table, 3));
            table.setRowSelectionInterval(0, 0);
            // Selecting 4.2.6 counts only new.jar's 200 bytes as freed; shared.jar's 100 is
            // reported as shared because 4.2.5 still uses it.
            assertEquals(msg("CACHE_SIZE_TO_DELETE", BaseDialog.formatSize(200)), manager.summaryLabel.getText());
            assertEquals(msg("CACHE_SIZE_SHARED", BaseDialog.formatSize(100)), manager.detailLabel.getText());
            manager.clearSelectedButton.doClick();
            assertEquals(List.of(older.getStructure().getVersion()), cells(table, 1));
        });
        assertEquals(List.of("4.2.7", "4.2.5"), versions());
        // new.jar's cached copy is named with its size in hex, and 200 gives c8; it is gone once
        // 4.2.6 is cleared.
        assertFalse(Files.exists(root.resolve("cache/lib/new.jar.c8")));

        // Clear cache in the manager dialog removes the rest after confirmation and closes the
        // dialog; the tab's count then reads 0.
        SwingUtilities.invokeLater(manager.buttons.get(msg("CLEAR_CACHE"))::doClick);
        assertEquals(msg("CONFIRM_CLEAR_CACHE_QUESTION"), answer(0));
        await(() -> !manager.isShowing());
        assertEquals(List.of("4.2.7"), versions());
        assertFalse(Files.exists(root.resolve("cache/lib")));
        SwingUtilities.invokeAndWait(() -> assertEquals("0", sizeAndCount(tab).get(1)));
    }

    @Test
    void cacheSizeZeroIsNoLimitAndCacheOffKeepsOnlyTheCurrentVersion() throws Exception {
        cacheVersion("4.2.5", Map.of("lib/big.jar", 2 << 20));
        cacheVersion("4.2.6", Map.of("lib/small.jar", 100));
        // A maximum size of 0 sets no limit, so both seeded versions stay even though 4.2.5 alone
        // exceeds 1 MB.
        cache.applyCacheConfiguration(new CacheConfiguration(true, 0, false, 0));
        assertEquals(List.of("4.2.7", "4.2.6", "4.2.5"), versions());
        // With the cache off, only the current version is kept and the cached files are removed.
        cache.applyCacheConfiguration(new CacheConfiguration(false, 0, false, 0));
        assertEquals(List.of("4.2.7"), versions());
        assertFalse(Files.exists(root.resolve("cache/lib")));
    }

    @Test
    void switchingBetweenCachedVersionsStoresTheFileThatTheNextOneReplaces() throws Exception {
        // The same path holds 300 bytes in 4.2.5 and 200 bytes in 4.2.6, so each switch replaces
        // the file.
        cacheVersion("4.2.5", Map.of("lib/app.jar", 300));
        cacheVersion("4.2.6", Map.of("lib/app.jar", 200));
        List<ClientStructure> cached = cache.getCachedClientStructures().stream()
                .map(c -> ((CachedStructure) c).getStructure()).toList();
        // Index 1 is 4.2.6 and index 2 is 4.2.5, as listed after the current version.
        cache.switchToClientStructure(cached.get(1), "");
        cache.switchToClientStructure(cached.get(2), "");
        // After the switch to 4.2.5, its 300-byte file is in place, and 4.2.6's 200-byte file is
        // kept as cache/lib/app.jar.c8.
        assertEquals(300, Files.size(root.resolve("lib/app.jar")));
        assertTrue(Files.exists(root.resolve("cache/lib/app.jar.c8")), "4.2.6's file stored in cache/");
        // Returns to the current version and empties the cache before the test ends.
        cache.switchToClientStructure(cached.get(0), "");
        cache.cleanupAll();
    }

    @Test
    void certificatesAreListedSearchedSortedImportedExportedRemovedAndShown() throws Exception {
        // A new keystore holding one CA under the system alias prefix replaces the launcher's
        // keystore file, so the tab starts with that single system entry.
        KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
        keystore.load(null, null);
        // Gamma is valid for 10 days and Beta for 20, so sorting by expiry puts Gamma first.
        keystore.setCertificateEntry(CertificateStore.SYSTEM_ALIAS_PREFIX + "gamma", newCa("Gamma CA", 10));
        try (OutputStream out = Files.newOutputStream(Path.of(CertificateStore.getKeystoreLocation()))) {
            keystore.store(out, "changeit".toCharArray());
        }
        X509Certificate beta = newCa("Beta CA", 20);
        Path exported = root.resolve("exported.crt");

        CertificateAuthoritiesPanel tab = (CertificateAuthoritiesPanel) openSettings(3);
        SwingUtilities.invokeAndWait(() -> assertEquals(List.of("Gamma CA"), cells(tab.table, 0)));
        SwingUtilities.invokeLater(button(tab, "IMPORT_CRED")::doClick);
        // The chooser gets the DER bytes of Beta CA; the import ends with a message answered with
        // its first option.
        choose(Files.write(root.resolve("beta.cer"), beta.getEncoded()));
        answer(0);
        SwingUtilities.invokeAndWait(() -> {
            // Rows are listed by name, Beta before Gamma.
            assertEquals(List.of("Beta CA", "Gamma CA"), cells(tab.table, 0));
            // The search field filters the rows by their text, so "gam" keeps only Gamma CA.
            tab.searchField.setText("gam");
            assertEquals(List.of("Gamma CA"), cells(tab.table, 0));
            tab.searchField.setText("");
            tab.table.getRowSorter().toggleSortOrder(2); // Expires
            assertEquals(List.of("Gamma CA", "Beta CA"), cells(tab.table, 0));
            tab.table.setRowSelectionInterval(0, 0);
            // Gamma was stored under the system prefix, so it cannot be removed.
            assertFalse(tab.removeButton.isEnabled()); // a system one
            // Row 1 is now the imported Beta CA, which details, export and remove act on.
            tab.table.setRowSelectionInterval(1, 1);
        });
        SwingUtilities.invokeLater(tab.detailsButton::doClick);
        CertificateDialog details = shown(CertificateDialog.class);
        SwingUtilities.invokeAndWait(() -> {
            assertNotNull(find(details, JLabel.class, l -> "Beta CA".equals(l.getText())));
            details.buttons.get(msg("OK_BUTTON_TEXT")).doClick();
        });
        SwingUtilities.invokeLater(tab.exportButton::doClick);
        choose(exported);
        answer(0);
        try (InputStream in = Files.newInputStream(exported)) {
            // The exported file parses back into a certificate equal to Beta.
            assertEquals(beta, CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        // The sort by expiry still holds, so row 1 is again Beta.
        SwingUtilities.invokeAndWait(() -> tab.table.setRowSelectionInterval(1, 1));
        SwingUtilities.invokeLater(tab.removeButton::doClick);
        // Removal asks first and then reports success; both messages are answered with option 0.
        assertEquals(msg("VERIFY_DELETE"), answer(0));
        assertEquals(msg("SUCCESS_DELETING_CERT"), answer(0));
        SwingUtilities.invokeAndWait(() -> assertEquals(List.of("Gamma CA"), cells(tab.table, 0)));
    }

    /** Opens Settings from the launcher window and returns its tab at the index. */
    private static Container openSettings(int tab) throws Exception {
        // Settings is the icon button found by its tooltip.
        JButton settings = find(dialog, JButton.class, b -> msg("SETTINGS_TOOL_TIP").equals(b.getToolTipText()));
        SwingUtilities.invokeLater(settings::doClick);
        ConfigurationDialog configuration = shown(ConfigurationDialog.class);
        // Selecting the tab makes it the shown component, so the returned tab's isShowing()
        // follows the dialog.
        SwingUtilities.invokeAndWait(() -> configuration.tabbedPane.setSelectedIndex(tab));
        return (Container) configuration.tabbedPane.getComponentAt(tab);
    }

    private static void ok(Container tab) throws Exception {
        SwingUtilities.invokeLater(button(tab, "OK_BUTTON_TEXT")::doClick);
        // The tab stops showing once OK has closed the dialog; a rejected value keeps the dialog
        // open, and the wait then fails.
        await(() -> !tab.isShowing());
    }

    /** Selects the proxy mode and fills the fields host, port, bypass list and PAC URL. */
    private static void enter(Container tab, String radio, List<String> texts) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            radio(tab, radio).doClick();
            // Texts go to PROXY_FIELDS in order, so a shorter list leaves the later fields as they
            // were.
            IntStream.range(0, texts.size()).forEach(i -> field(tab, PROXY_FIELDS.get(i)).setText(texts.get(i)));
        });
    }

    /** Enters the proxy, presses OK and returns the message shown instead of saving. */
    private static Object rejected(Container tab, String radio, String host, String port, String pac)
            throws Exception {
        // The bypass list is left empty; only the field tied to each rejection matters.
        enter(tab, radio, List.of(host, port, "", pac));
        SwingUtilities.invokeLater(button(tab, "OK_BUTTON_TEXT")::doClick);
        return answer(0);
    }

    /** Waits for a message box, answers it with the option at the index and returns its message. */
    private static Object answer(int option) throws Exception {
        JOptionPane pane = shown(JOptionPane.class);
        Object message = pane.getMessage();
        // The options are buttons, and the index picks one in their order on the pane.
        SwingUtilities.invokeAndWait(((JButton) pane.getOptions()[option])::doClick);
        return message;
    }

    private static void choose(Path file) throws Exception {
        JFileChooser chooser = shown(JFileChooser.class);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file.toFile());
            // Approves as if the user had pressed the approve button with that file chosen.
            chooser.approveSelection();
        });
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 100 ms, then asserts once more, so a condition that never holds
        // fails.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String msg(String key, Object... args) {
        return Messages.getInstance().getMessage(key, args);
    }

    /** A button of the tab's window, by its caption. */
    private static JButton button(Container tab, String key) {
        // OK, Cancel and the like lie outside the tab panel, so the search runs over the tab's
        // whole window.
        return find(SwingUtilities.getWindowAncestor(tab), JButton.class, b -> msg(key).equals(b.getText()));
    }

    private static JRadioButton radio(Container tab, String key) {
        return find(tab, JRadioButton.class, b -> msg(key).equals(b.getText()));
    }

    private static JTextComponent field(Container tab, String key) {
        // Fields are found by their accessible name, which equals their caption message.
        return find(tab, JTextComponent.class, f -> msg(key).equals(f.getAccessibleContext().getAccessibleName()));
    }

    /** The texts of the labels next to the captions of the cache size and the number of versions. */
    private static List<String> sizeAndCount(CacheSettingsPanel tab) {
        List<?> labels = List.of(tab.contentPanel.getComponents());
        // Each value label is taken as the component right after its caption among contentPanel's
        // children. The caption text is the message followed by a colon.
        return Stream.of("CURRENT_CACHE_SIZE", "NUMBER_OF_CACHED_VERSIONS").map(key -> ((JLabel) labels.get(
                labels.indexOf(find(tab, JLabel.class, l -> (msg(key) + ":").equals(l.getText()))) + 1)).getText())
                .toList();
    }

    private static List<Object> cells(JTable table, int column) {
        return IntStream.range(0, table.getRowCount()).mapToObj(row -> table.getValueAt(row, column)).toList();
    }

    /**
     * Puts a version into the running cache as an update leaves the one it replaced: its files
     * under cache/, its structure after the current one.
     */
    private static void cacheVersion(String version, Map<String, Integer> files) throws Exception {
        List<ClientFile> clientFiles = new ArrayList<>();
        for (Map.Entry<String, Integer> file : files.entrySet()) {
            ClientFile clientFile = new ClientFile(file.getKey(),
                    new FileData(file.getValue(), BigInteger.valueOf(file.getValue())));
            // The cached copy's name is the file path plus its size in hex; for example,
            // lib/small.jar of 100 bytes becomes cache/lib/small.jar.64.
            Path cached = root.resolve("cache/" + file.getKey() + "." + Integer.toHexString(file.getValue()));
            Files.createDirectories(cached.getParent());
            // Zero-filled bytes of the given size, so file sizes on disk match the declared ones.
            Files.write(cached, new byte[file.getValue()]);
            // The file is registered with its path relative to root, under cache/.
            cache.addFile(FileEntry.fromFileDescriptor(clientFile), root.relativize(cached).toString());
            clientFiles.add(clientFile);
        }
        // The version is saved with SERVER as its address and is listed after the current version.
        cache.saveClientStructure(new ClientStructure(Version.parse(version), clientFiles, List.of()), SERVER, "");
    }

    private static List<String> versions() {
        return cache.getCachedClientStructures().stream()
                .map(cached -> ((CachedStructure) cached).getStructure().getVersion().toString()).toList();
    }

    /** A self-signed CA made by keytool, valid for the days. */
    private static X509Certificate newCa(String name, int days) throws Exception {
        // Each CA gets its own PKCS12 store, named after the CA with spaces as hyphens, for
        // example Beta-CA.p12.
        Path store = root.resolve(name.replace(' ', '-') + ".p12");
        // keytool, from the directory in jvm.bin.path, makes an EC key pair with a self-signed
        // certificate for the name, valid for the given number of days.
        Process keytool = new ProcessBuilder(System.getProperty("jvm.bin.path") + "/keytool", "-genkeypair",
                "-keystore", store.toString(), "-storepass", "changeit", "-alias", "ca", "-dname", "CN=" + name,
                "-keyalg", "EC", "-validity", String.valueOf(days)).inheritIO().start();
        // Exit code 0 confirms the store was written before it is loaded.
        assertEquals(0, keytool.waitFor());
        return (X509Certificate) CertificateStore.loadKeyStore(store.toString()).getCertificate("ca");
    }
}
