/*
 * Checks how the launcher reacts to the update site's answers: licence, refusals, an incompatible
 * version, low disk space, a blocked second window, a copy into an instance folder and a launch
 * with updates off. start() builds an installation, starts one site per version with serve() and
 * starts one instance manager in this JVM. open() then adds a window whose instance joins that
 * manager. The tests run in order and build on each other: test 5 updates the installation to
 * 1.0.1, which test 6 expects to find. The first site's answer file steers its reply and is
 * deleted after each test.
 */
package com.ca.client.ui;

import static com.ca.client.ui.LauncherWindowTest.find;
import static com.ca.client.ui.LauncherWindowTest.shown;
import static com.ca.client.ui.UpdatePathTest.address;
import static com.ca.client.ui.UpdatePathTest.await;
import static com.ca.client.ui.UpdatePathTest.installation;
import static com.ca.client.ui.UpdatePathTest.serve;
import static com.ca.client.ui.UpdatePathTest.trapExits;
import static com.ca.client.ui.UpdatePathTest.updateSize;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.client.ui.update.BasePage;
import com.ca.client.updater.InstanceImpl;
import com.ca.client.updater.InstanceManagerImpl;
import com.ca.client.updater.SmallDiskUpdater;

import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * J9-J12 and J20 against the update server stand-in: an installation of version 1.0.0 under CLIENT_ROOT,
 * sites of 1.0.1 and 1.0.2 made from it (TLS certificates trusted), one instance manager and a window
 * (instance) per part, each started as a second process's would be.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerAnswersTest {
    /**
     * Exit codes recorded by trapExits; test 5 counts them.
     */
    private static final List<Integer> exits = new CopyOnWriteArrayList<>();
    private static final List<Process> servers = new ArrayList<>();
    private static Path root;
    private static Path site;
    private static String address;
    private static String newerAddress;
    private static InstanceManagerImpl manager;
    private static int managerPort;

    @BeforeAll
    static void start() throws Exception {
        root = installation();
        site = root.resolveSibling("answers-site");
        // Only this first site's answer file is changed; the second site serves the newer version
        // used by tests 5 and 6.
        servers.add(serve(root, site, "1.0.1", false));
        servers.add(serve(root, root.resolveSibling("answers-site-2"), "1.0.2", false));
        address = address(servers.get(0));
        newerAddress = address(servers.get(1));
        trapExits(exits);
        manager = new InstanceManagerImpl();
        // Every window's instance is started against this port.
        managerPort = manager.start();
    }

    @AfterAll
    static void stop() throws Exception {
        System.setSecurityManager(null);
        // Updates off would keep the next tests' instance managers from taking the installation lock.
        Files.deleteIfExists(root.resolve("update"));
        for (Process server : servers) {
            server.destroy();
            server.waitFor();
        }
    }

    @AfterEach
    void answerNormally() throws Exception {
        // Without this, an answer set by a failing test would carry into the next one.
        Files.deleteIfExists(site.resolve("answer"));
    }

    @Test
    @Order(1)
    void licenceShowsTheSitesTextDeclineWarnsAgreeAcceptsAndTheCheckGoesOn() throws Exception {
        Files.writeString(site.resolve("eula.txt"), "<p>Licence of the test site</p>");
        // With answer 406, the connect shows the LicenseDialog holding the site's eula text.
        Files.writeString(site.resolve("answer"), "406");
        LauncherXsuiteDialog window = open();
        connect(window, address);
        LicenseDialog licence = shown(LicenseDialog.class);
        SwingUtilities.invokeAndWait(() -> {
            assertTrue(find(licence, JTextPane.class, t -> true).getText().contains("Licence of the test site"));
            licence.buttons.get(msg("DO_NOT_AGREE_BUTTON_TEXT")).doClick();
        });
        // Declining ends in the warning message; home() then waits for the connect page and the
        // released lock.
        assertEquals(msg("LICENCE_EULA_WARNING"), message());
        home(window);

        // Declining kept nothing, so the next connect asks for the licence again, and agreeing
        // lets the check reach the update page.
        connect(window, address);
        LicenseDialog again = shown(LicenseDialog.class);
        SwingUtilities.invokeAndWait(again.buttons.get(msg("AGREE_BUTTON_TEXT"))::doClick);
        awaitPage(window, window.availableState);
        back(window);
    }

    @Test
    @Order(2)
    void refusalsShowTheirMessagesAndIncompatibleShowsTheInstallerLink() throws Exception {
        LauncherXsuiteDialog window = open();
        // Map.of has no fixed order, which does not matter here because home() returns the window
        // to the same state after each code. The code is the assertion message, so a failure names
        // it.
        for (Map.Entry<String, String> answer : Map.of("403", "CLIENT_DISABLED_ERROR", "503", "PAM_STARTING_UP_ERROR",
                "509", "PAM_NODE_SYNCING_ERROR", "404", "CONNECT_INVALID_SERVER").entrySet()) {
            Files.writeString(site.resolve("answer"), answer.getKey());
            connect(window, address);
            assertEquals(msg(answer.getValue()), message(), answer.getKey());
            home(window);
        }

        String installer = "https://localhost/client-installer.sh";
        // The answer carries a version and the installer link that the incompatible page must show
        // in a visible text area.
        Files.writeString(site.resolve("answer"), "incompatible 2.0.0 " + installer);
        connect(window, address);
        awaitPage(window, window.incompatibleState);
        SwingUtilities.invokeAndWait(() -> {
            assertEquals(msg("LABEL_INCOMPATIBLE_VERSION"), window.titleLabel.getText());
            assertNotNull(find(window, JTextArea.class, t -> t.isShowing() && installer.equals(t.getText())));
        });
        back(window);
    }

    @Test
    @Order(3)
    void updateLargerThanTheFreeSpaceShowsTheLowSpacePageWhoseRetryComparesAgain() throws Exception {
        long required = updateSize(site);
        // Free space starts at a quarter of the required size; for example, 8 MB required gives 2
        // MB free.
        AtomicLong free = new AtomicLong(required / 4);
        LauncherXsuiteDialog window = open();
        // The replacing updater reads free space through the supplier, so setting free later
        // changes what the next check sees.
        window.updater = SmallDiskUpdater.create(manager, window.getListener(), free::get);
        connect(window, address);
        awaitPage(window, window.availableState);
        // Continue on the update page starts the update, which the space check stops.
        SwingUtilities.invokeAndWait(continueButton(window)::doClick);
        awaitPage(window, window.diskSpaceState);
        awaitLabels(window, BaseDialog.formatSize(required), BaseDialog.formatSize(free.get()));

        // Half the size still does not fit, so Retry keeps the low-space page but must show the
        // new free value.
        free.set(required / 2);
        SwingUtilities.invokeAndWait(continueButton(window)::doClick);
        awaitLabels(window, BaseDialog.formatSize(required), BaseDialog.formatSize(free.get()));
        back(window);
    }

    @Test
    @Order(4)
    void secondWindowIsBlockedWhileTheFirstHoldsTheUpdateAndGoesOnWhenItGoesBack() throws Exception {
        // Both windows join the same manager, so only one of them can hold the update lock.
        LauncherXsuiteDialog first = open();
        LauncherXsuiteDialog second = open();
        connect(first, address);
        awaitPage(first, first.availableState);
        connect(second, address);
        // The second window is blocked while the first holds the lock on its update page.
        awaitPage(second, second.blockedState);
        SwingUtilities.invokeAndWait(() -> {
            assertEquals(msg("WINDOW_HEADER_BLOCK"), second.titleLabel.getText());
            assertNotNull(find(second, JProgressBar.class, b -> b.isShowing() && msg("LABEL_UPDATE_BLOCKED").equals(b.getString())));
        });

        back(first);
        // Going back on the first window releases the lock, and the second moves on by itself to
        // the update page.
        awaitPage(second, second.availableState);
        back(second);
    }

    @Test
    @Order(5)
    void otherVersionWhileAClientRunsIsCopiedToAnInstanceFolderAndStartedFromThere() throws Exception {
        // The installation updated to 1.0.1 and restarted: its client runs and holds the folder.
        LauncherXsuiteDialog updated = open();
        connect(updated, address);
        awaitPage(updated, updated.availableState);
        // The first Continue installs 1.0.1 and leads to the restart page; the second Continue
        // restarts.
        SwingUtilities.invokeAndWait(continueButton(updated)::doClick);
        awaitPage(updated, updated.restartPendingState);
        // Posted with invokeLater because the restart ends in an exit call, which trapExits
        // records; the test waits for that record instead of for the click.
        SwingUtilities.invokeLater(continueButton(updated)::doClick);
        await("the restart", () -> !exits.isEmpty() && Files.exists(root.resolve("restart.args")));
        // The restart is replayed by opening a window with the arguments written to restart.args,
        // split on spaces, and waiting for its client page.
        awaitClient(open(Files.readString(root.resolve("restart.args")).trim().split(" ")));

        LauncherXsuiteDialog window = open();
        connect(window, newerAddress);
        awaitPage(window, window.availableState);
        SwingUtilities.invokeAndWait(continueButton(window)::doClick);
        // A one-element array lets the polling lambda hand back the folder it found.
        Path[] copy = new Path[1];
        await("the copy's start script to run", () -> {
            try (Stream<Path> copies = Files.list(root.resolve("instances"))) {
                copy[0] = copies.filter(c -> Files.exists(c.resolve("restart.args"))).findFirst().orElse(null);
            }
            return copy[0] != null;
        });
        // The copy in instances/ got its own restart arguments, the 1.0.2 version file and the
        // client jar, while the installation root stays at 1.0.1.
        assertEquals("-a " + newerAddress + "\n", Files.readString(copy[0].resolve("restart.args")));
        assertEquals("1.0.2\n", Files.readString(copy[0].resolve("version")));
        assertTrue(Files.isRegularFile(copy[0].resolve("app/client.jar")));
        assertEquals("1.0.1\n", Files.readString(root.resolve("version")));
        // That window's instance ends with a second recorded exit.
        await("this window's instance to end", () -> !window.isShowing() && exits.size() == 2);
    }

    @Test
    @Order(6)
    void withUpdatesOffConnectStartsTheClientFromTheAppAndLibJars() throws Exception {
        Files.createDirectories(root.resolve("lib"));
        // The update file set to false turns the update check off; the lib folder adds a second
        // place to the class path.
        Files.writeString(root.resolve("update"), "false\n");
        LauncherXsuiteDialog window = open();
        // without the client's jar its entry point is missing
        Path jar = Files.move(root.resolve("app/client.jar"), root.resolve("client.jar"));
        // With the jar moved out of app/, the launch fails with LAUNCH_ERROR naming the
        // entry-point class.
        connect(window, newerAddress);
        assertEquals(Messages.getInstance().getMessage("LAUNCH_ERROR", "com.ca.xsuite.client.ClientEntryPoint"), message());
        home(window);
        Files.move(jar, root.resolve("app/client.jar"));
        Files.copy(root.resolve("app/client.jar"), root.resolve("lib/copy.jar"));
        List<String> pages = new CopyOnWriteArrayList<>();
        // Records every title change after the second connect. A single entry, the client's
        // header, shows that no update page came in between.
        window.titleLabel.addPropertyChangeListener("text", e -> pages.add((String) e.getNewValue()));
        connect(window, newerAddress);
        BasePage client = awaitClient(window);
        assertEquals(List.of(client.getHeader()), pages, "pages after connect");
        // The client's class loader gets app/client.jar first and then the lib jar.
        assertEquals(List.of(root.resolve("app/client.jar").toUri().toURL(), root.resolve("lib/copy.jar").toUri().toURL()),
                List.of(((URLClassLoader) client.getClass().getClassLoader()).getURLs()));
        // With updates off, the version file is left untouched.
        assertEquals("1.0.1\n", Files.readString(root.resolve("version")));
    }

    /**
     * Opens a window of a new instance, started through the start script's stand-in with the arguments.
     */
    private static LauncherXsuiteDialog open(String... args) throws Exception {
        // The first argument is the path of launcher.sh under root, as a start script passes its
        // own path; args follow it.
        List<String> line = new ArrayList<>(List.of(root.resolve("launcher.sh").toString()));
        line.addAll(List.of(args));
        // false starts a window that joins the manager, not the main process.
        InstanceImpl instance = new InstanceImpl(managerPort, false);
        instance.start(line.toArray(new String[0]));
        return instance.getDialog();
    }

    private static void connect(LauncherXsuiteDialog window, String to) throws Exception {
        // Selection and click run in one event-thread task, so no other event comes between them.
        SwingUtilities.invokeAndWait(() -> {
            find(window, JComboBox.class, c -> "LABEL_ADDRESS".equals(c.getName())).setSelectedItem(to);
            continueButton(window).doClick();
        });
    }

    private static void back(LauncherXsuiteDialog window) throws Exception {
        SwingUtilities.invokeAndWait(window.buttons.get(msg("BACK_BUTTON_TEXT"))::doClick);
        home(window);
    }

    /**
     * Waits for the connect page, with the update lock released.
     */
    private static void home(LauncherXsuiteDialog window) throws Exception {
        awaitPage(window, window.startState);
        // A page can show before the instance has let go of the update lock, and a connect made
        // while the lock is held gets the blocked page, as test 4 shows.
        await("the lock released", () -> !manager.isLocked(window.instance));
    }

    /**
     * Waits until the page is shown, the last thing showing it changes being the Continue button.
     */
    private static void awaitPage(LauncherXsuiteDialog window, BasePage page) throws Exception {
        JButton next = continueButton(window);
        // A page counts as shown only when the Continue button matches it: visible with the page's
        // action text, or hidden when that text is null.
        await(page.getClass().getSimpleName(), () -> window.currentState == page
                && Objects.equals(page.getActionButtonText(), next.isVisible() ? next.getText() : null));
    }

    private static void awaitLabels(LauncherXsuiteDialog window, String... texts) throws Exception {
        // All texts must appear in showing labels during the same poll.
        await(List.of(texts).toString(), () -> Stream.of(texts)
                .allMatch(v -> find(window, JLabel.class, l -> l.isShowing() && v.equals(l.getText())) != null));
    }

    private static BasePage awaitClient(LauncherXsuiteDialog window) throws Exception {
        // The client's page is recognised by a showing label with this component name; the
        // window's current page is then returned.
        await("the client's page", () -> find(window, JLabel.class, l -> "clientStandIn".equals(l.getName()) && l.isShowing()) != null);
        return window.currentState;
    }

    /**
     * Returns the message shown, closing it with OK.
     */
    private static Object message() throws Exception {
        // Option 0, the OK button, closes the pane.
        JOptionPane pane = shown(JOptionPane.class);
        Object message = pane.getMessage();
        SwingUtilities.invokeAndWait(((JButton) pane.getOptions()[0])::doClick);
        return message;
    }

    private static JButton continueButton(LauncherXsuiteDialog window) {
        return window.buttons.get(msg("CONTINUE_BUTTON_TEXT"));
    }

    private static String msg(String key) {
        return Messages.getInstance().getMessage(key);
    }
}
