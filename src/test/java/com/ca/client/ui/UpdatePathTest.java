/*
 * Runs the launcher's update path end to end against a separately started update server process: a
 * fresh installation at version 1.0.0 is laid out, a site for 1.0.1 is built from it and served,
 * and an in-process instance connects, handles the certificate trust prompt, is offered the
 * update, installs it and restarts. The tests run in @Order sequence and share static state (the
 * dialog, the instance manager and the prompt, header and exit recorders), so each test relies on
 * the page the previous one left the dialog on. UI actions go through invokeAndWait on the event
 * thread. Every wait goes through await, which polls a condition on that same thread. An AWT
 * listener records each CertificateDialog that opens, and trapped System.exit statuses are
 * collected for the restart test.
 */
package com.ca.client.ui;

import static com.ca.client.ui.LauncherWindowTest.find;
import static com.ca.client.ui.LauncherWindowTest.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.SystemInit;
import com.ca.client.security.CertificateDialog;
import com.ca.client.security.CertificatePanel;
import com.ca.client.security.CertificateTrustManager;
import com.ca.client.ui.update.BasePage;
import com.ca.client.updater.InstanceImpl;
import com.ca.client.updater.InstanceManagerImpl;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.math.BigInteger;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Permission;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * J3-J8 and J13 against the update server stand-in: an installation of version 1.0.0 under CLIENT_ROOT,
 * a site of version 1.0.1 made from it by stubs/make-site.sh (TLS certificate left out of the keystore),
 * one instance connecting, updating and restarting (J3, J5, J13, J6, J8), then an instance started with
 * the restart's arguments (J4, J7). System.exit is turned into a recorded SecurityException.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpdatePathTest {
    /**
     * Exit statuses recorded by the SecurityManager from trapExits; it stays empty until the
     * restart test, which expects exactly [0].
     */
    private static final List<Integer> exits = new CopyOnWriteArrayList<>();
    /**
     * Each CertificateDialog whose window opened, in order; tests compare its size with fixed
     * counts (1 after Abort, 3 after the import) to show whether another prompt appeared.
     */
    private static final List<Object> prompts = new CopyOnWriteArrayList<>();
    /**
     * Each new text of the dialog's title label, so the update test can check the last two headers
     * that were shown.
     */
    private static final List<String> headers = new CopyOnWriteArrayList<>();
    private static Path root;
    private static Path site;
    private static Process server;
    /**
     * "localhost:<port>" of the server, as typed into the address box and as expected in
     * restart.args.
     */
    private static String address;
    private static InstanceManagerImpl manager;
    private static int managerPort;
    private static InstanceImpl instance;
    private static LauncherXsuiteDialog dialog;
    /**
     * Created in the restart test before the restart is clicked, and started in the last test with
     * the arguments the restart recorded.
     */
    private static InstanceImpl next;

    @BeforeAll
    static void start() throws Exception {
        root = installation();
        site = root.resolveSibling("test-site");
        server = serve(root, site, "1.0.1", true);
        address = address(server);
        // Exits are trapped before any instance exists, because the restart ends the instance with
        // System.exit, which would otherwise end the test JVM.
        trapExits(exits);
        // Added before the instance starts so that the first trust prompt is counted; the listener
        // sees every window event and keeps only opened CertificateDialog sources.
        Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
            if (e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof CertificateDialog) {
                prompts.add(e.getSource());
            }
        }, AWTEvent.WINDOW_EVENT_MASK);

        manager = new InstanceManagerImpl();
        // start() returns the port that both instances are given to register with the manager.
        managerPort = manager.start();
        // As a second process would be (its stop exits), so that the instance registered for the restart
        // does not hold the restart up.
        instance = new InstanceImpl(managerPort, false);
        instance.start(new String[] {root.resolve("launcher.sh").toString()});
        dialog = instance.getDialog();
        dialog.titleLabel.addPropertyChangeListener("text", e -> headers.add((String) e.getNewValue()));
    }

    @AfterAll
    static void stop() throws Exception {
        // The security manager is removed first, so that trapExits no longer turns exits into
        // exceptions once the tests are done.
        System.setSecurityManager(null);
        server.destroy();
        server.waitFor();
    }

    @Test
    @Order(0)
    void theTrustPromptShowsTheCertificateNameAsText() throws Exception {
        Path store = root.resolveSibling("named.p12");
        Files.deleteIfExists(store);
        // keytool makes a key pair whose CN holds &, < and >, characters that would be read as
        // markup if the name were inserted into HTML unescaped.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "a",
                "-keyalg", "RSA", "-dname", "CN=\"R&D <Lab>\"", "-keystore", store.toString(), "-storepass", "changeit")
                .start().waitFor());
        Certificate named = KeyStore.getInstance(store.toFile(), "changeit".toCharArray()).getCertificate("a");
        SwingUtilities.invokeAndWait(() -> {
            CertificateDialog prompt = new CertificateDialog(dialog, List.of(named), "https://" + address,
                    CertificateTrustManager.IGNORE_CN_FLAG);
            // The label must carry the escaped form, so a label that renders HTML shows the name's
            // characters literally instead of as tags.
            assertNotNull(find(prompt, JLabel.class, l -> String.valueOf(l.getText()).contains("R&amp;D &lt;Lab&gt;")));
            prompt.dispose();
        });
    }

    @Test
    @Order(1)
    void untrustedCertificateBringsTheTrustPrompt() throws Exception {
        CertificateDialog prompt = connectToPrompt();
        SwingUtilities.invokeAndWait(() -> {
            // The certificate details stay hidden until View Certificate is clicked.
            assertFalse(find(prompt, CertificatePanel.class, p -> true).isShowing());
            button(prompt, "VIEW_CERTIFICATE_BUTTON_TEXT").doClick();
            assertTrue(find(prompt, CertificatePanel.class, p -> true).isShowing());
            assertNotNull(find(prompt, JTextArea.class, t -> t.isShowing() && "localhost".equals(t.getText())));
            button(prompt, "CANCEL_BUTTON_TEXT").doClick();
        });
        // Either the aborted check ends (the manager no longer locks the instance) or a second
        // prompt appears, which the next assertion then rejects.
        await("the aborted check to end", () -> !manager.isLocked(instance) || prompts.size() > 1);
        assertEquals(1, prompts.size(), "prompts after Abort");
        assertEquals(dialog.startState, dialog.currentState);

        // Continue without the import box accepts the certificate for this connection, so the
        // offer page is reached.
        SwingUtilities.invokeAndWait(button(connectToPrompt(), "CONTINUE_BUTTON_TEXT")::doClick);
        awaitPage(dialog.availableState);
        back();

        // The third connection must prompt again, showing that plain Continue did not keep the
        // certificate; this time the auto-import box is checked first.
        CertificateDialog third = connectToPrompt();
        SwingUtilities.invokeAndWait(() -> {
            find(third, JCheckBox.class, c -> msg("AUTO_IMPORT_CERT_CHECK_BOX_TEXT").equals(c.getText())).doClick();
            button(third, "CONTINUE_BUTTON_TEXT").doClick();
        });
        awaitPage(dialog.availableState);
        back();

        // After the import, the fourth connection must reach the offer page with no new prompt, so
        // the count stays at 3.
        connect();
        await("the offer page", () -> dialog.currentState == dialog.availableState || prompts.size() > 3);
        assertEquals(3, prompts.size(), "prompts after the certificate was imported");
    }

    @Test
    @Order(2)
    void newerServerVersionIsOfferedWithBothVersionsAndTheSize() throws Exception {
        // The size is formatted by the same BaseDialog.formatSize the dialog uses, so the label
        // text can be matched exactly.
        List<String> values = List.of("1.0.0", "1.0.1", BaseDialog.formatSize(updateSize(site)));
        await("the offer of " + values, () -> values.stream()
                .allMatch(v -> find(dialog, JLabel.class, l -> l.isShowing() && v.equals(l.getText())) != null));
        SwingUtilities.invokeAndWait(() -> {
            assertEquals(msg("WINDOW_HEADER_REQUEST_UPDATE"), dialog.titleLabel.getText());
            assertEquals(msg("UPDATE_BUTTON_TEXT"), continueButton().getText());
        });
    }

    @Test
    @Order(3)
    void backOnTheOfferPageCancelsTheUpdateAndReturnsToTheConnectPage() throws Exception {
        // Back from the offer page must land on the connect page with Connect as the action text,
        // Back hidden and the settings button shown.
        back();
        SwingUtilities.invokeAndWait(() -> {
            assertEquals(msg("CONNECT_BUTTON_TEXT"), continueButton().getText());
            assertFalse(dialog.buttons.get(msg("BACK_BUTTON_TEXT")).isVisible());
            assertTrue(find(dialog, JButton.class, b -> msg("SETTINGS_TOOL_TIP").equals(b.getToolTipText())).isShowing());
        });
        // Reconnecting leaves the dialog on the offer page for the update test.
        connect();
        awaitPage(dialog.availableState);
    }

    @Test
    @Order(4)
    void updateDownloadsIntoTheCacheAndSwitchesFromItThenAsksForRestart() throws Exception {
        // The expected name in cache/ is "version." plus the MD5 of the new version file's
        // contents as unsigned hex; BigInteger(1, …) keeps the digest positive, and toString(16)
        // drops leading zeros.
        String cached = "version." + new BigInteger(1, MessageDigest.getInstance("MD5").digest("1.0.1\n".getBytes()))
                .toString(16);
        // The watcher is registered before Update is clicked because the cached file is gone once
        // it has been switched in, so its creation event is the only evidence it existed.
        try (WatchService cache = FileSystems.getDefault().newWatchService()) {
            root.resolve("cache").register(cache, StandardWatchEventKinds.ENTRY_CREATE);
            SwingUtilities.invokeAndWait(continueButton()::doClick);
            awaitPage(dialog.restartPendingState);
            List<String> created = new ArrayList<>();
            // Each poll waits up to 10 seconds; the loop ends once the name is seen or a poll
            // times out and returns null, and reset re-arms the key for further events.
            for (WatchKey key; !created.contains(cached) && (key = cache.poll(10, TimeUnit.SECONDS)) != null; key.reset()) {
                key.pollEvents().forEach(e -> created.add(e.context().toString()));
            }
            assertTrue(created.contains(cached), "created in cache/: " + created);
        }
        assertFalse(Files.exists(root.resolve("cache").resolve(cached)));
        assertEquals("1.0.1\n", Files.readString(root.resolve("version")));
        assertTrue(Files.isRegularFile(root.resolve("app/client.jar")));
        // The last two headers must be the progress header followed by the restart header.
        assertEquals(List.of(msg("WINDOW_HEADER_UPDATE_PROGRESS"), msg("WINDOW_HEADER_RESTART")),
                headers.subList(headers.size() - 2, headers.size()));
        JProgressBar bar = find(dialog.updatingState.getContent(), JProgressBar.class, b -> true);
        // A full progress bar shows that the download reported completion.
        assertEquals(bar.getMaximum(), bar.getValue());
    }

    @Test
    @Order(5)
    void restartStartsTheStartScriptWithTheAddressAndEndsThisInstance() throws Exception {
        // Registered now, as the restarted process will be, so that the instance manager outlives this instance.
        next = new InstanceImpl(managerPort, true);
        // invokeLater keeps the test thread from waiting on a click whose path leads to the
        // trapped exit; the outcome is observed through restart.args and exits instead.
        SwingUtilities.invokeLater(continueButton()::doClick);
        Path args = root.resolve("restart.args");
        await("the start script to run", () -> Files.exists(args) && !exits.isEmpty());
        // The script echoes "$@", so the file holds "-a <address>" and a newline.
        assertEquals("-a " + address + "\n", Files.readString(args));
        assertEquals(List.of(0), exits);
    }

    @Test
    @Order(6)
    void startWithAddressConnectsAtOnceAndShowsTheClientOfTheCurrentVersion() throws Exception {
        List<String> args = new ArrayList<>(List.of(root.resolve("launcher.sh").toString()));
        // The recorded arguments are split on spaces ("-a", address) and placed after the script
        // path, as the restarted process would receive them.
        args.addAll(List.of(Files.readString(root.resolve("restart.args")).trim().split(" ")));
        next.start(args.toArray(new String[0]));
        LauncherXsuiteDialog window = next.getDialog();
        // A one-element array lets the lambda hand the found label back to the test.
        JLabel[] client = new JLabel[1];
        // Stops either when a fourth prompt appears, which the next assertion rejects, or when the
        // label named clientStandIn is showing.
        await("the client's page", () -> prompts.size() > 3
                || (client[0] = find(window, JLabel.class, l -> "clientStandIn".equals(l.getName()) && l.isShowing())) != null);
        assertEquals(3, prompts.size(), "prompts: the imported certificate is trusted");
        assertTrue(client[0].getText().contains("https://" + address), client[0].getText());
    }

    /**
     * Empties the installation root CLIENT_ROOT, the working directory (emptied, not removed), and lays out
     * version 1.0.0 with the start script's stand-in, which records the arguments it is started with.
     */
    static Path installation() throws Exception {
        Path root = Path.of(System.getenv("CLIENT_ROOT")).toAbsolutePath();
        // -mindepth 1 deletes everything below the root but keeps the root directory itself.
        assertEquals(0, new ProcessBuilder("find", root.toString(), "-mindepth", "1", "-delete").start().waitFor());
        Files.writeString(root.resolve("version"), "1.0.0\n");
        Path script = root.resolve("launcher.sh");
        // The script changes into its own directory, writes its arguments to args.tmp and then
        // renames it, so restart.args appears only complete and polling never reads a half-written
        // file.
        Files.writeString(script, "#!/bin/sh\ncd \"$(dirname \"$0\")\" && echo \"$@\" > args.tmp && mv args.tmp restart.args\n");
        assertTrue(script.toFile().setExecutable(true));
        // SystemInit.init runs only after the version file and script exist.
        SystemInit.init();
        return root;
    }

    /**
     * Makes the site of the version from the installation with stubs/make-site.sh (with PROMPT=1 when
     * prompt: the TLS certificate stays out of the keystore) and starts the server stand-in on it.
     */
    static Process serve(Path root, Path site, String version, boolean prompt) throws Exception {
        String basedir = System.getProperty("basedir");
        // The site is removed first so make-site.sh always starts from an empty directory.
        assertEquals(0, new ProcessBuilder("rm", "-rf", site.toString()).start().waitFor());
        // One log beside the site (for example test-site.log) takes make-site.sh's output and then
        // the server's stderr, appended.
        File log = site.resolveSibling(site.getFileName() + ".log").toFile();
        ProcessBuilder makeSite = new ProcessBuilder("bash", basedir + "/stubs/make-site.sh", root.toString(), site.toString(), version)
                .redirectErrorStream(true).redirectOutput(log);
        // The launcher's class path comes from surefire's test class path, falling back to
        // java.class.path outside surefire.
        makeSite.environment().put("LAUNCHER_CP", System.getProperty("surefire.test.class.path",
                System.getProperty("java.class.path")));
        makeSite.environment().put("PROMPT", prompt ? "1" : "0");
        assertEquals(0, makeSite.start().waitFor(), "stubs/make-site.sh failed, see " + log);
        // The server runs as a single source file on the site with port "0"; its stdout stays
        // piped so that address() can read the first line.
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", basedir + "/stubs/server/UpdateServer.java",
                site.toString(), "0").redirectError(Redirect.appendTo(log)).start();
    }

    /**
     * The server's address, from the first line it writes.
     */
    static String address(Process server) throws IOException {
        // Only the first line is read; readLine returns null if the process ends without writing
        // anything.
        String serving = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertNotNull(serving, "the server did not start, see its site's log");
        // The port is whatever follows the last colon; for example a line ending in ":43817" gives
        // "localhost:43817".
        return "localhost:" + serving.substring(serving.lastIndexOf(':') + 1);
    }

    /**
     * Turns System.exit into a SecurityException, recording the status.
     */
    static void trapExits(List<Integer> exits) {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
                // Exit permissions are named "exitVM.<status>", so substring(7) yields the status,
                // e.g. "exitVM.0" gives 0; all other permissions pass.
                if (perm.getName().startsWith("exitVM.")) {
                    exits.add(Integer.valueOf(perm.getName().substring(7)));
                    throw new SecurityException("System.exit trapped by the test");
                }
            }
        });
    }

    /**
     * The size of the update from the installation of 1.0.0 to the site: its version file and its client jar.
     */
    static long updateSize(Path site) throws IOException {
        try (ZipFile module = new ZipFile(site.resolve("modules/client.zip").toFile())) {
            // The version file's size plus the client jar's uncompressed size as recorded in the
            // module zip.
            return Files.size(site.resolve("files/version")) + module.getEntry("app/client.jar").getSize();
        }
    }

    private static CertificateDialog connectToPrompt() throws Exception {
        // The count is taken before connecting, so only a prompt opened by this connection ends
        // the wait.
        int before = prompts.size();
        connect();
        await("the trust prompt", () -> prompts.size() > before);
        return shown(CertificateDialog.class);
    }

    private static void connect() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Address selection and the click run in one event-thread task, so the click sees the
            // new address.
            find(dialog, JComboBox.class, c -> "LABEL_ADDRESS".equals(c.getName())).setSelectedItem(address);
            continueButton().doClick();
        });
    }

    private static void back() throws Exception {
        SwingUtilities.invokeAndWait(dialog.buttons.get(msg("BACK_BUTTON_TEXT"))::doClick);
        // Waits for the manager to release the instance as well, so the next connect starts only
        // after the previous check is finished.
        await("the connect page", () -> dialog.currentState == dialog.startState && !manager.isLocked(instance));
    }

    /**
     * Waits until the page is shown: the last thing that showing it changes is the Continue button's text.
     */
    private static void awaitPage(BasePage page) throws Exception {
        // Matching the action text as well as the state means the page is fully shown, not merely
        // selected.
        await(page.getClass().getSimpleName(),
                () -> dialog.currentState == page && continueButton().getText().equals(page.getActionButtonText()));
    }

    private static JButton continueButton() {
        // The map is keyed by the Continue text, yet the same button later shows Connect or
        // Update, which is why its text is compared separately.
        return dialog.buttons.get(msg("CONTINUE_BUTTON_TEXT"));
    }

    private static JButton button(CertificateDialog prompt, String key) {
        return find(prompt, JButton.class, b -> msg(key).equals(b.getText()));
    }

    private static String msg(String key) {
        return Messages.getInstance().getMessage(key);
    }

    /**
     * Polls the condition on the event thread until it holds, for at most half a minute.
     */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        // Each round wraps the condition in a FutureTask run by invokeLater; get blocks until the
        // event thread has run it, and an exception thrown by the condition surfaces as an
        // ExecutionException.
        for (long end = System.currentTimeMillis() + 30_000; ; Thread.sleep(100)) {
            FutureTask<Boolean> check = new FutureTask<>(condition);
            SwingUtilities.invokeLater(check);
            if (check.get()) {
                return;
            }
            // The deadline is checked only after a failed check, so the condition is always
            // evaluated at least once.
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
        }
    }
}
