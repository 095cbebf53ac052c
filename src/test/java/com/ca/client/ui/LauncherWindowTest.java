/*
 * Starts one launcher instance in this JVM as a first launch and drives its window from the Swing
 * event thread to check the connect page, the About dialog and the rejection of bad addresses.
 * start() writes the version file and an address into the history before the instance starts, so
 * the window built from them shows both. Tests read Swing state only inside invokeAndWait. Clicks
 * that open a dialog are posted with invokeLater, which leaves the test thread free to wait for
 * that dialog with shown(). shown() and find() are reused by the other test classes of this
 * package.
 */
package com.ca.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.ca.client.ui.config.LauncherPreferences;
import com.ca.client.updater.InstanceImpl;
import com.ca.client.updater.InstanceManagerImpl;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J1, J14 and J3's address checks on the window of a first launch in this JVM, under the
 * installation root CLIENT_ROOT.
 */
class LauncherWindowTest {
    /**
     * The window of the single instance, shared by every test of the class.
     */
    private static LauncherXsuiteDialog dialog;

    @BeforeAll
    static void start() throws Exception {
        Path root = Path.of(System.getenv("CLIENT_ROOT"));
        Files.createDirectories(root);
        Files.writeString(root.resolve("version"), "4.2.7\n");
        new LauncherPreferences().addAddress("localhost:8443");

        // The second argument true starts the instance as the main process, the case of a first
        // launch; windows that join a running manager pass false.
        InstanceImpl instance = new InstanceImpl(new InstanceManagerImpl().start(), true);
        instance.start(new String[0]);
        dialog = instance.getDialog();
        // An empty task run with invokeAndWait returns only after every event queued before it, so
        // the window's setup posted to the event thread has finished before any test looks at it.
        SwingUtilities.invokeAndWait(() -> { });
    }

    @Test
    void opensOnConnectPageWithHistoryModesIconsAndButtons() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            assertTrue(dialog.isShowing());
            assertSame(dialog.startState, dialog.currentState);
            // Item 0 of the address history is the address saved in start().
            assertEquals("localhost:8443", combo("LABEL_ADDRESS").getItemAt(0));
            JComboBox<?> mode = combo("LABEL_MODE");
            // The mode list holds exactly two entries, web first.
            assertEquals(2, mode.getItemCount());
            assertEquals(msg("WEB"), mode.getItemAt(0));
            assertEquals(msg("CONNECT"), mode.getItemAt(1));
            assertTrue(icon("SETTINGS_TOOL_TIP").isShowing());
            assertTrue(icon("ABOUT_TOOL_TIP").isShowing());
            // The button stored under the Continue caption key shows the Connect caption on this
            // page.
            assertEquals(msg("CONNECT_BUTTON_TEXT"), button("CONTINUE_BUTTON_TEXT").getText());
            assertTrue(button("CONTINUE_BUTTON_TEXT").isShowing());
            assertTrue(button("CANCEL_BUTTON_TEXT").isShowing());
        });
    }

    @Test
    void aboutShowsTheClientVersionOfTheVersionFile() throws Exception {
        // doClick is posted with invokeLater because, if the click opens a modal dialog,
        // invokeAndWait would not return until that dialog closed.
        SwingUtilities.invokeLater(icon("ABOUT_TOOL_TIP")::doClick);
        AboutDialog about = shown(AboutDialog.class);
        SwingUtilities.invokeAndWait(() -> {
            // The label text is the VERSION message, a colon, two spaces and the content of the
            // version file without its newline.
            assertNotNull(find(about, JLabel.class, l -> (msg("VERSION") + ":  4.2.7").equals(l.getText())));
            about.buttons.get(msg("OK_BUTTON_TEXT")).doClick();
        });
        // This is read after the OK click's task has run, so the dialog is already hidden.
        assertFalse(about.isShowing());
    }

    @Test
    void connectRejectsEmptyPlainHttpAndUnsafePortAddresses() throws Exception {
        assertEquals(msg("EMPTY_URL"), connectMessage(""));
        assertEquals(msg("WRONG_SCHEMA") + ": http://localhost:8443", connectMessage("http://localhost:8443"));
        // The port is passed as a message argument, so the expected text is formatted with 6000.
        assertEquals(msg("UNSAFE_PORT", 6000), connectMessage("localhost:6000"));
    }

    /**
     * Enters the address, presses Connect and returns the message shown, closing it with OK.
     */
    private static Object connectMessage(String address) throws Exception {
        // Setting the selected item enters text that need not be in the history, such as the empty
        // string.
        SwingUtilities.invokeAndWait(() -> combo("LABEL_ADDRESS").setSelectedItem(address));
        SwingUtilities.invokeLater(button("CONTINUE_BUTTON_TEXT")::doClick);
        JOptionPane pane = shown(JOptionPane.class);
        Object message = pane.getMessage();
        // Option 0 is the pane's first button, the OK.
        SwingUtilities.invokeAndWait(((JButton) pane.getOptions()[0])::doClick);
        assertFalse(pane.isShowing());
        return message;
    }

    private static String msg(String key, Object... args) {
        String text = Messages.getInstance().getMessage(key, args);
        // The key is the assertion message, so a key with no text fails here by name instead of as
        // a mismatch later.
        assertFalse(text.isEmpty(), key);
        return text;
    }

    private static JComboBox<?> combo(String name) {
        return find(dialog, JComboBox.class, c -> name.equals(c.getName()));
    }

    private static JButton icon(String toolTipKey) {
        // Icon buttons carry no caption, so they are found by their tooltip.
        return find(dialog, JButton.class, b -> msg(toolTipKey).equals(b.getToolTipText()));
    }

    private static JButton button(String key) {
        // The buttons map is keyed by caption text, not by message key, so the key is turned into
        // its caption first.
        return dialog.buttons.get(msg(key));
    }

    /**
     * Waits for a showing window that is, or holds, a component of the type.
     */
    static <T extends Component> T shown(Class<T> type) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about ten seconds, over all windows. A window matches
        // if it is the type itself or holds a component of it, and only while it is showing.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                T found = type.isInstance(w) ? type.cast(w) : find(w, type, c -> true);
                if (found != null && w.isShowing()) {
                    return found;
                }
            }
            Thread.sleep(100);
        }
        // fail throws, so nothing is returned; its generic return type lets it stand as the last
        // statement.
        return fail("No " + type.getSimpleName() + " shown");
    }

    /**
     * A depth-first search that tests each child before descending into it and returns the first
     * match, or null. The parent itself is never tested.
     */
    static <T extends Component> T find(Container parent, Class<T> type, Predicate<T> test) {
        for (Component c : parent.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) {
                return type.cast(c);
            }
            T found = c instanceof Container ? find((Container) c, type, test) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
