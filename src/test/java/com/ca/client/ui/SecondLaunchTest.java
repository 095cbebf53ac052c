/*
 * Runs a second JVM on Main as the first launcher and waits until it answers over RMI. It then
 * calls Main.main in this JVM, so this JVM joins as the second launch. The two tests run in order
 * and share the second window. The first checks that it joined without ending anything. The second
 * closes it, then presses Cancel on the first launcher's window with real mouse events until that
 * process ends. exits records the codes of exit calls made in this JVM.
 */
package com.ca.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.Main;
import com.ca.client.updater.InstanceManager;

import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.Naming;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * J2 and J13: a launcher process started as the README does runs first; this JVM is the second
 * launch (Main.main), with System.exit turned into a recorded SecurityException. It clicks the
 * screen, so it needs a display of its own (xvfb-run -a).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SecondLaunchTest {
    private static final List<Integer> exits = new CopyOnWriteArrayList<>();
    private static Process first;
    private static LauncherXsuiteDialog second;

    @BeforeAll
    static void startFirstLauncher() throws Exception {
        Path root = Path.of(System.getenv("CLIENT_ROOT"));
        Files.createDirectories(root);
        // The child uses this JVM's java binary, its JVM arguments and its class path, and runs
        // with CLIENT_ROOT as its working directory.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), Main.class.getName()));
        // The child's combined output goes to a log beside the installation root, not inside it.
        File log = root.resolveSibling("first-launcher.log").toFile();
        first = new ProcessBuilder(command).directory(root.toFile()).redirectErrorStream(true).redirectOutput(log)
                .start();
        // The first launcher is up once its instance manager answers on the port in temp/.port.
        for (int i = 0; ; i++) {
            // Gives up after about 300 tries at 100 ms, or at once if the child has died, by
            // rethrowing the last failure. The RMI name is the manager's name with the port
            // appended.
            try {
                int port = Integer.parseInt(Files.readString(root.resolve("temp/.port")).trim());
                Naming.lookup("rmi://127.0.0.1:" + port + "/" + InstanceManager.INSTANCE_MANAGER_RMI_NAME + port);
                break;
            } catch (Exception e) {
                if (i == 300 || !first.isAlive()) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        // Installed only after the child is up and before Main.main, so the exit calls of this
        // JVM's launch are recorded.
        UpdatePathTest.trapExits(exits);
    }

    @AfterAll
    static void stop() throws Exception {
        // Removes the exit trap before the child is killed; destroyForcibly also covers a second
        // test that failed before Cancel ended the child.
        System.setSecurityManager(null);
        first.destroyForcibly().waitFor();
    }

    @Test
    @Order(1)
    void secondLaunchJoinsTheRunningManagerAndShowsItsOwnWindow() throws Exception {
        Main.main(new String[0]);

        second = LauncherWindowTest.shown(LauncherXsuiteDialog.class);
        // A joined instance is not the main process.
        assertFalse(second.instance.isMainProcess());
        SwingUtilities.invokeAndWait(() -> assertSame(second.startState, second.currentState));
        assertTrue(first.isAlive());
        assertEquals(List.of(), exits);
    }

    @Test
    @Order(2)
    void closingEndsTheInstanceAndCancelOnTheLastEndsTheProcess() throws Exception {
        Point cancel = new Point();
        // Cancel's screen position is taken before the window closes, while the button is still
        // showing, since getLocationOnScreen throws for a component that is not.
        SwingUtilities.invokeAndWait(() -> {
            JButton button = second.buttons.get(Messages.getInstance().getMessage("CANCEL_BUTTON_TEXT"));
            cancel.setLocation(button.getLocationOnScreen());
            cancel.translate(button.getWidth() / 2, button.getHeight() / 2);
            second.dispatchEvent(new WindowEvent(second, WindowEvent.WINDOW_CLOSING));
        });
        // Waits up to about ten seconds for the exit call.
        for (int i = 0; i < 100 && exits.isEmpty(); i++) {
            Thread.sleep(100);
        }
        // Closing the last window of this JVM makes exactly one exit call, with 0, while the child
        // keeps running.
        assertEquals(List.of(0), exits);
        assertFalse(second.isShowing());
        assertTrue(first.isAlive());

        // The first launcher's window lies where this one was: press its Cancel.
        Robot robot = new Robot();
        // Clicks until the child ends, at most 20 times, waiting up to 500 ms after each click.
        for (int i = 0; i < 20 && first.isAlive(); i++) {
            robot.mouseMove(cancel.x, cancel.y);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            first.waitFor(500, TimeUnit.MILLISECONDS);
        }
        assertFalse(first.isAlive());
        assertEquals(0, first.exitValue());
    }
}
