/*
 * Drives the launcher's update window, a modeless dialog whose body is swapped among update pages
 * as the client updater reports events. The updater calls the inner UpdaterListenerImpl, exposed
 * through getListener, which records the offered version, moves progress bars and loads the
 * matching page; all pages share one DialogContext and three share one ClientUpdaterHandler.
 * showDialog loads the start page, marks the instance STARTED and shows the window. When the
 * version is current the jars are loaded, and entryPointReady creates a client entry class from
 * them reflectively and loads its first page; failures go through error, which cancels the update
 * and shows a message box.
 */
package com.ca.client.ui;

import com.ca.Main;
import com.ca.client.ui.config.LauncherPreferences;
import com.ca.client.ui.update.BasePage;
import com.ca.client.ui.update.BlockedUpdateWindow;
import com.ca.client.ui.update.CacheRestartPage;
import com.ca.client.ui.update.ConnectPage;
import com.ca.client.ui.update.CriticalRestartPage;
import com.ca.client.ui.update.IncompatibleVersionPage;
import com.ca.client.ui.update.LowSpacePage;
import com.ca.client.ui.update.ProgressWindow;
import com.ca.client.ui.update.SyncProgressPage;
import com.ca.client.ui.update.UpdatePage;
import com.ca.client.ui.update.UpdateState;
import com.ca.client.ui.update.ValidationPage;
import com.ca.client.updater.ClientUpdater;
import com.ca.client.updater.ConcurrentUpdaterListener;
import com.ca.client.updater.ConfirmationCallback;
import com.ca.client.updater.Instance;
import com.ca.client.updater.InstanceState;
import com.ca.client.updater.UpdateDiff;
import com.ca.client.updater.model.Version;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.RemoteException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The UI for Client Updater. This dialog shows alerts to user regarding various update events and takes decisions
 * accordingly
 */
public class LauncherXsuiteDialog extends BaseDialog {
    static final transient Logger LOG = LoggerFactory.getLogger(LauncherXsuiteDialog.class);
    private static final long serialVersionUID = 10114249287987563L;
    private final JLabel loadingLabel;
    private final JButton settingsButton;
    private final JButton aboutButton;
    ClientUpdater updater;
    URL launcherUrl;

    /**
     * The page now shown; volatile so a write from one thread is seen by others. setStatus calls
     * methods on it, so it must be set before any error is reported.
     */
    volatile BasePage currentState;
    final ConnectPage startState;
    final ValidationPage downloadState;
    final UpdatePage availableState;
    final ProgressWindow updatingState;
    final SyncProgressPage copyingState;
    final CriticalRestartPage restartPendingState;
    final CacheRestartPage restartState;
    final LowSpacePage diskSpaceState;
    final BlockedUpdateWindow blockedState;
    final IncompatibleVersionPage incompatibleState;
    final DialogContext dialogContext;

    final ConfirmationCallback updaterSettings;
    final LauncherPreferences clientSettings;
    /**
     * Set by newVersionAvailable; restartRequest reads it to choose the critical restart page over
     * the cache restart page.
     */
    UpdateDiff newVersion;
    final ConcurrentUpdaterListener updaterListener;
    final Instance instance;

    /**
     * Order matters: the settings and about buttons must exist before initGlassPane adds them, the
     * shared DialogContext before any page is built, and initDialog comes last with the same
     * button labels that initComponents, switchTo and setLoadingVisible use as keys into buttons.
     */
    public LauncherXsuiteDialog(Instance instance, ConfirmationCallback updaterSettings, ClientUpdater updater) {
        // No owner and modeless, so this window does not block other windows.
        super(null, Dialog.ModalityType.MODELESS);
        this.instance = instance;
        this.updaterSettings = updaterSettings;
        this.updater = updater;
        this.updaterListener = new UpdaterListenerImpl();
        clientSettings = new LauncherPreferences(true);
        loadingLabel = new JLabel(loadIcon(UiResources.LOAD_ICON));
        settingsButton = createIconButton(UiResources.SETTINGS_ICON, UiResources.SETTINGS_PRESSED_ICON,
                UiResources.SETTINGS_SELECTED_ICON,
                Messages.getInstance().getMessage("SETTINGS_TOOL_TIP"));
        settingsButton.addActionListener(new SettingsListener(this, updater));
        aboutButton = createIconButton(UiResources.ABOUT_ICON, UiResources.ABOUT_SELECTED_ICON,
                UiResources.ABOUT_HOVER_ICON,
                Messages.getInstance().getMessage("ABOUT_TOOL_TIP"));
        aboutButton.addActionListener(new AboutListener(this));

        // The close box does nothing by itself; the WindowCloseListener added below decides what
        // closing means.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        setIconImage(loadIcon(UiResources.ICON_PATH).getImage());
        setTitle(Messages.getInstance().getMessage("WINDOW_TITLE"));

        setResizable(false);
        initGlassPane();

        addWindowListener(new WindowCloseListener(this));
        dialogContext = new DialogContext(this);
        startState = new ConnectPage(dialogContext);
        downloadState = new ValidationPage(dialogContext);
        // One handler serves the update-available, low-space and incompatible-version pages.
        final ClientUpdaterHandler handler = new ClientUpdaterHandler(this, updater);
        availableState = new UpdatePage(dialogContext, handler);
        updatingState = new ProgressWindow(dialogContext);
        copyingState = new SyncProgressPage(dialogContext);
        restartPendingState = new CriticalRestartPage(dialogContext);
        restartState = new CacheRestartPage(dialogContext);
        diskSpaceState = new LowSpacePage(dialogContext, handler);
        blockedState = new BlockedUpdateWindow(dialogContext);
        incompatibleState = new IncompatibleVersionPage(dialogContext, handler);
        initDialog("",
                Messages.getInstance().getMessage("CONTINUE_BUTTON_TEXT"),
                Messages.getInstance().getMessage("BACK_BUTTON_TEXT"),
                Messages.getInstance().getMessage("CANCEL_BUTTON_TEXT"));
    }

    /**
     * Stacks a logo label carrying the product name above the base header, so the base class's
     * title stays below the logo.
     */
    @Override
    protected JComponent createHeader(final String header) {
        final JLabel logo = new JLabel(loadIcon(UiResources.LOGO_ICON));
        logo.setText(Messages.getInstance().getMessage("PRODUCT_NAME"));
        logo.setIconTextGap(10);
        logo.setFont(BaseDialog.helveticaFont.deriveFont(Font.PLAIN, 18f));
        logo.setForeground(new Color(0x22465E));
        logo.setAlignmentX(CENTER_ALIGNMENT);
        logo.setBorder(BorderFactory.createEmptyBorder(6, 20, 2, 20));
        Box headerAll = Box.createVerticalBox();
        headerAll.add(logo);
        headerAll.add(super.createHeader(header));
        return headerAll;
    }

    /**
     * No fixed body: switchTo puts each page's content in place through setBody.
     */
    @Override
    protected JComponent createBody() {
        return null;
    }

    /**
     * Wires the three footer buttons found by their localized labels: Continue is the default
     * button so Enter fires it, Escape anywhere in the window triggers the cancel listener, and
     * Back starts hidden with Ctrl+B as its shortcut.
     */
    @Override
    protected void initComponents() {
        JButton continueButton = buttons.get(Messages.getInstance().getMessage("CONTINUE_BUTTON_TEXT"));
        continueButton.addActionListener(new ContinueListener(LauncherXsuiteDialog.this));
        getRootPane().setDefaultButton(continueButton);
        JButton cancelButton = buttons.get(Messages.getInstance().getMessage("CANCEL_BUTTON_TEXT"));
        CancelListener cancelListener = new CancelListener(this);
        cancelButton.addActionListener(cancelListener);
        cancelButton.registerKeyboardAction(
                cancelListener,
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        JButton backButton = buttons.get(Messages.getInstance().getMessage("BACK_BUTTON_TEXT"));
        backButton.setVisible(false);
        BackListener listener = new BackListener(this);
        backButton.addActionListener(listener);
        backButton.registerKeyboardAction(listener, KeyStroke.getKeyStroke(KeyEvent.VK_B, KeyEvent.CTRL_DOWN_MASK,
                false), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    protected Instance getInstance() {
        return instance;
    }

    @Override
    public void closeDialog() {
        LOG.info("Hide Launcher dialog");
        setVisible(false);
    }

    /**
     * Loads the start page first so the window has content, then startInstance marks the instance
     * STARTED and shows it.
     */
    @Override
    public void showDialog() {
        startState.load();
        startInstance();
    }

    /**
     * Asks the updater to cancel and closes the window even when the remote call fails; that
     * failure is only logged.
     */
    final void cancelUpdate() {
        try {
            updater.cancel();
        } catch (RemoteException e) {
            LOG.error("Error occurred during calling remote InstanceManager", e);
        }
        closeDialog();
    }

    /**
     * Closes the launcher by stopping this instance.
     * @param cancel true to cancel a running update first
     */
    public void exit(boolean cancel) {
        if (cancel) {
            cancelUpdate();
        }
        // The instance is stopped whether or not cancel was requested; a remote failure is logged
        // and not rethrown.
        try {
            instance.stop();
        } catch (RemoteException e) {
            LOG.error("Error stopping instance", e);
        }
    }

    /**
     * A remote failure while setting the state is printed and the dialog is still shown.
     */
    final void startInstance() {
        try {
            instance.setState(InstanceState.STARTED);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        super.showDialog();
    }

    /**
     * Overlays the settings and about buttons and the loading spinner on the glass pane. Both sit
     * in grid cell 0,0 and are told apart by anchor: the buttons at the bottom left, the spinner
     * at the bottom right inset 8 pixels. The buttons panel is not opaque so content shows
     * through, and the glass pane must be visible for either to appear.
     */
    private void initGlassPane() {
        GridBagLayout layout = new GridBagLayout();
        JPanel glass = (JPanel) getGlassPane();
        glass.setLayout(layout);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 4));
        buttons.setOpaque(false);
        buttons.add(settingsButton);
        buttons.add(aboutButton);
        GridBagConstraints buttonsConstraints = new GridBagConstraints();
        buttonsConstraints.insets = new Insets(0, 0, 0, 0);
        buttonsConstraints.anchor = GridBagConstraints.SOUTHWEST;
        buttonsConstraints.gridx = 0;
        buttonsConstraints.gridy = 0;
        buttonsConstraints.weightx = 0.01;
        buttonsConstraints.weighty = 1;
        glass.add(buttons, buttonsConstraints);
        GridBagConstraints loadingConstraints = new GridBagConstraints();
        loadingConstraints.insets = new Insets(0, 0, 8, 8);
        loadingConstraints.anchor = GridBagConstraints.SOUTHEAST;
        loadingConstraints.gridx = 0;
        loadingConstraints.gridy = 0;
        loadingConstraints.weightx = 0.5;
        loadingConstraints.weighty = 0.5;
        glass.add(loadingLabel, loadingConstraints);
        glass.setVisible(true);
    }

    /**
     * Shows or hides the spinner and passes the opposite flag to setFieldsEnabled together with
     * the cancel button.
     */
    void setLoadingVisible(boolean val) {
        loadingLabel.setVisible(val);
        setFieldsEnabled(!val,
                new JComponent[] { buttons.get(Messages.getInstance().getMessage("CANCEL_BUTTON_TEXT")) });
    }

    /**
     * Puts a page on screen: its content becomes the body and its header the title. The continue
     * button appears only when the page supplies both a label and a command, which become the
     * button's text and action command. Back follows isBackEnabled, settings and about show only
     * while currentState is the start page, and the dialog is then repacked to the new content.
     */
    void switchTo(BasePage state) {
        setBody(state.getContent());
        titleLabel.setText(state.getHeader());
        JButton continueButton = buttons.get(Messages.getInstance().getMessage("CONTINUE_BUTTON_TEXT"));
        boolean hasButton = state.getActionButtonText() != null && state.getActionButtonCommand() != null;
        continueButton.setVisible(hasButton);
        if (hasButton) {
            continueButton.setText(state.getActionButtonText());
            continueButton.setActionCommand(state.getActionButtonCommand());
            getRootPane().setDefaultButton(continueButton);
        }
        buttons.get(Messages.getInstance().getMessage("BACK_BUTTON_TEXT")).setVisible(state.isBackEnabled());
        boolean isStart = currentState == startState;
        settingsButton.setVisible(isStart);
        aboutButton.setVisible(isStart);
        packDialog(false);
    }

    /**
     * Hides the spinner and shows the text in a message box titled ERROR for ERROR_MESSAGE and
     * INFO for any other type; after the box is dismissed the current page reacts to the error and
     * gets focus back.
     */
    void setStatus(String error, int messageType) {
        LOG.info("Displaying error message: " + error);
        setLoadingVisible(false);
        MessageBox.showMessage(LauncherXsuiteDialog.this, error,
                Messages.getInstance().getMessage(messageType == JOptionPane.ERROR_MESSAGE ? "ERROR" : "INFO"), messageType);
        currentState.onError();
        currentState.requestFocus();
    }

    public ConcurrentUpdaterListener getListener() {
        return updaterListener;
    }

    /**
     * Any exception from the updater is logged here and not passed on.
     */
    final void loadJars() {
        try {
            updater.loadJars();
        } catch (Exception e) {
            LOG.error("Error starting instance - ", e);
        }
    }

    /**
     * Turns updater events into page changes and progress values on the enclosing dialog.
     */
    class UpdaterListenerImpl implements ConcurrentUpdaterListener {
        /**
         * Progress bars run from 0 to this value, so each update is current/total scaled to it;
         * for 3 of 8 the bar gets 375.
         */
        private static final int MAX_PROGRESS_BAR = 1000;

        /**
         * Keeps the diff for restartRequest, sets the update bar's range and shows the
         * update-available page.
         */
        @Override
        public void newVersionAvailable(UpdateDiff newVersion) {
            setLoadingVisible(false);
            LauncherXsuiteDialog.this.newVersion = newVersion;
            updatingState.setMaximum(MAX_PROGRESS_BAR);
            availableState.load();
        }

        /**
         * Cancelling comes first; the finally block makes sure the message is shown even when the
         * cancel call throws.
         */
        @Override
        public void error(String error, int messageType) {
            try {
                updater.cancel();
            } catch (RemoteException e) {
                LOG.error("Error occurred during calling remote InstanceManager", e);
            } finally {
                setStatus(error, messageType);
            }
        }

        @Override
        public void startCheckForUpdate() {
            setLoadingVisible(true);
        }

        /**
         * The shared context is reset before the validation page loads, with the spinner shown.
         */
        @Override
        public void validationOfClientFiles() {
            setLoadingVisible(true);
            dialogContext.reset();
            downloadState.load();
        }

        /**
         * Nothing needs downloading, so the spinner goes and the jars are loaded straight away.
         */
        @Override
        public void versionIsActual() {
            setLoadingVisible(false);
            loadJars();
        }

        @Override
        public void updatingProgress(String message, long current, long total) {
            // The scaling is done in double and the result cast to int, dropping any fraction, so
            // 1 of 3 gives 333.
            updatingState.setValue((int) ((double) MAX_PROGRESS_BAR * current / total));
        }

        /**
         * Sets the copy bar's range before the copy page is shown.
         */
        @Override
        public void fileCopyStarted() throws RemoteException {
            copyingState.setMaximum(MAX_PROGRESS_BAR);
            copyingState.load();
        }

        @Override
        public void filesCopyProgress(String message, long current, long total) throws RemoteException {
            copyingState.setValue((int) ((double) MAX_PROGRESS_BAR * current / total));
        }

        /**
         * Shows the spinner and asks the updater to switch from the cache; if the remote call
         * fails the user gets a warning that the remote manager is down.
         */
        @Override
        public void switchFromCacheRequest() {
            setLoadingVisible(true);
            try {
                updater.switchFromCache();
            } catch (RemoteException e) {
                LOG.error("Error occurred during calling remote InstanceManager", e);
                MessageBox.showMessage(LauncherXsuiteDialog.this,
                        Messages.getInstance().getMessage("REMOTE_INSTANCE_MANAGER_DOWN"),
                        Messages.getInstance().getMessage("INFO"), JOptionPane.WARNING_MESSAGE);
            }
        }

        @Override
        public void notEnoughSpace(long requiredSpace, long availableSpace) {
            diskSpaceState.setSizes(requiredSpace, availableSpace);
            diskSpaceState.load();
        }

        /**
         * A non-empty diff from newVersionAvailable means a restart after an update, shown by the
         * critical restart page; with no diff or an empty one the cache restart page shows the
         * from and to versions.
         */
        @Override
        public void restartRequest(Version fromVersion, Version toVersion) {
            setLoadingVisible(false);
            if (newVersion != null && !newVersion.isEmpty()) {
                restartPendingState.load();
            } else {
                restartState.setVersions(fromVersion, toVersion);
                restartState.load();
            }
        }

        /**
         * Passes the new environment and argument file straight to the instance; a RemoteException
         * propagates to the caller.
         */
        @Override
        public void restartInitiated(String[] newEnv, File argFile) throws RemoteException {
            instance.restart(newEnv, argFile);
        }

        @Override
        public void blocked() {
            blockedState.load();
        }

        /**
         * Whatever the reason, a cancel returns to the start page; the error text is not shown.
         */
        @Override
        public void cancelled(String error) {
            startState.load();
        }

        @Override
        public void updatingStarted() {
            updatingState.load();
        }

        /**
         * Once a version has been copied to its destination the window is hidden.
         */
        @Override
        public void versionCopied(File destination) {
            closeDialog();
        }

        /**
         * Hides the spinner and gives the incompatible-version page the current version and the
         * list of updated versions before showing it.
         */
        @Override
        public void incompatible(String currentVersion, List updatedVersions) {
            setLoadingVisible(false);
            incompatibleState.setDetails(currentVersion, updatedVersions);
            incompatibleState.load();
        }

        /**
         * Builds a class loader over the reported jars, with the launcher's own loader as parent,
         * loads the client entry class by name and creates it with the shared DialogContext as its
         * UpdateState, a null page, the server URL and the connection mode. The result of its
         * getFirstState must be a BasePage, which is then loaded. Any failure, such as a missing
         * class or constructor, is logged and sent through error, which also cancels the update.
         */
        @Override
        public void entryPointReady(List jars) throws RemoteException {
            try {
                LOG.trace("Jars added to classpath: " + jars);
                // Copying into a URL array requires every list element to be a URL; any other
                // element throws and lands in the catch below.
                ClassLoader cl = new URLClassLoader((URL[]) jars.toArray(new URL[0]), Main.class.getClassLoader());
                // Passing true runs the class's static initialisers as it is loaded.
                Class< ? > epClass = Class.forName("com.ca.xsuite.client.ClientEntryPoint", true, cl);
                LOG.trace("Entry point class found" + epClass);
                Constructor< ? > epCtr = epClass.getConstructor(UpdateState.class, BasePage.class, URL.class,
                        String.class);
                LOG.trace("Entry point constructor found");
                Object ep = epCtr.newInstance(dialogContext, null, dialogContext.connector.getServerURL(),
                        clientSettings.getConnectionMode());
                LOG.trace("Entry point instance created");
                Method getState = epClass.getMethod("getFirstState");
                LOG.trace("Entry point getFirstState method looked up");
                Object firstState = getState.invoke(ep);
                LOG.trace("getFirstState method result: " + firstState);
                BasePage firstPage = (BasePage) firstState;
                LOG.trace("loading first state");
                firstPage.load();
                LOG.trace("first state loaded");
            } catch (Exception e) {
                LOG.error("Error starting instance - ", e);
                error(Messages.getInstance().getMessage("LAUNCH_ERROR", e.getMessage()), JOptionPane.ERROR_MESSAGE);
            }
        }

        @Override
        public void restartApproved(boolean restart) throws RemoteException {
            // Records the user's restart choice in the shared context.
            dialogContext.setRestart(restart);
        }

        /**
         * Shows the license text in a LicenseDialog and returns whatever isAccepted reports once
         * showDialog returns.
         */
        @Override
        public boolean acceptLicense(String license) throws RemoteException {
            LicenseDialog dialog = new LicenseDialog(LauncherXsuiteDialog.this, license);
            dialog.showDialog();
            return dialog.isAccepted();
        }
    }

}
