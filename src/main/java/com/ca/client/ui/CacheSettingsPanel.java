package com.ca.client.ui;

import com.ca.client.updater.CacheConfiguration;
import com.ca.client.updater.CacheManager;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.rmi.RemoteException;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wizard panel that allows specify cache settings.
 */
public class CacheSettingsPanel extends WizardPanel {

    static final Logger logger = LoggerFactory.getLogger(CacheSettingsPanel.class);
    
    private static final long serialVersionUID = -6294318682057231141L;

    /**
     * When selected, caching is enabled.
     */
    private JCheckBox cachingCheckBox;

    /**
     * Spinner for the maximum cache size.
     */
    JSpinner maxSizeSpinner;

    /**
     * When selected, the maximum instance count to keep in cache is valid and limits the number of kept instances.
     */
    private JCheckBox keepInstancesCheckBox;

    /**
     * Maximal instance number to keep in cache.
     */
    JSpinner keepCountSpinner;

    /**
     * Label containing current used size.
     */
    private JLabel cacheSizeLabel;

    /**
     * Label containing current cached version count.
     */
    private JLabel versionCountLabel;

    /**
     * Remote cache manager interface.
     */
    final CacheManager cacheManager;

    /**
     * Contains content and controls of this panel.
     */
    public JPanel contentPanel;

    /**
     * Button to opens cache manager management panel.
     */
    private JButton manageButton;

    /**
     * Button to clear cache.
     */
    private JButton clearButton;

    /**
     * Slider for changing cache size.
     */
    JSlider maxSizeSlider;

    /**
     * Slider for changing number of instances to keep in cache.
     */
    JSlider keepCountSlider;

    /**
     * Constructs panel and creates its GUI.
     *
     * @param owner wizard owner
     * @param cacheManager interface to invoke corresponding InstanceManager routines
     */
    public CacheSettingsPanel(SettingsHolder owner, CacheManager cacheManager) {
        super(owner);
        Objects.requireNonNull(owner);

        this.cacheManager = cacheManager;

        // cacheManager must be assigned first, because building the panel applies stored settings,
        // which asks the cache manager for size and version count.
        this.add(buildPanel());
    }

    /**
     * Returns the component window up the component tree.
     *
     * @return the parent window for this component, or null if it's not in a Window
     */
    final Window getParentWindow() {
        // During construction the panel has no parent yet, so this returns null and an error box
        // raised then gets no owner window.
        Container currentParent = this.getParent();

        while (currentParent != null) {
            if (currentParent instanceof Window) {
                return (Window)currentParent;
            }

            currentParent = currentParent.getParent();
        }

        return null;
    }

    /**
     * Constructs this panel by adding needed child components and component groups.
     *
     * @return the constructed panel as parent component containing all child components
     */
    private JComponent buildPanel() {
        contentPanel = new JPanel();

        GridBagLayout gridBagLayout = new GridBagLayout();
        contentPanel.setLayout(gridBagLayout);
        contentPanel.setOpaque(false);

        // One constraints object is reused for every add, so each value stays in force until
        // changed; later components keep weightx 0.6 and the last insets set.
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0.4;
        c.insets = new Insets(0, 0, 0, 4);
        c.fill = GridBagConstraints.HORIZONTAL;

        // Empty spacer in column 0 with weight 0.4 pushes the visible controls away from the left
        // edge.
        JPanel leftSpacer = new JPanel();
        leftSpacer.setOpaque(false);
        contentPanel.add(leftSpacer, c);

        cachingCheckBox = BaseDialog.createCheckBox(Messages.getInstance().getMessage("ENABLING_CACHING"), BaseDialog.headingPlainFont, BaseDialog.textColor);

        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 0.6;
        contentPanel.add(cachingCheckBox, c);

        c.insets = new Insets(0, 4, 0, 4);

        JLabel cacheSize = BaseDialog.createLabel(Messages.getInstance().getMessage("CURRENT_CACHE_SIZE") + ":",
                SwingConstants.LEFT, BaseDialog.headingPlainFont, BaseDialog.textColor);
        cacheSizeLabel = BaseDialog.createLabel("0 MB", SwingConstants.RIGHT, BaseDialog.headingPlainFont, BaseDialog.textColor);

        clearButton = BaseDialog.createButton(Messages.getInstance().getMessage("CLEAR_CACHE"));

        JLabel sizeLabel = BaseDialog.createLabel(Messages.getInstance().getMessage("MAX_CACHE_SIZE"),
                SwingConstants.LEFT, BaseDialog.headingPlainFont, BaseDialog.textColor);

        JLabel instancesLabel = BaseDialog.createLabel(
                Messages.getInstance().getMessage("MAX_KEEP_TIME_SIZE"),
                SwingConstants.LEFT, BaseDialog.headingPlainFont, BaseDialog.textColor);

        // Ranges must match the sliders below (0 to 5120 and 0 to 30), or the sync listeners would
        // push values the other control cannot hold.
        SpinnerNumberModel sizeModel = new SpinnerNumberModel(0, 0, 5120, 1);
        SpinnerNumberModel instances = new SpinnerNumberModel(0, 0, 30, 1);

        maxSizeSlider = new JSlider(SwingConstants.HORIZONTAL);
        maxSizeSlider.setMaximum(5120);
        maxSizeSlider.setMinimum(0);
        maxSizeSlider.setPaintTicks(true);
        maxSizeSlider.setOpaque(false);
        maxSizeSlider.setPaintLabels(true);
        maxSizeSlider.putClientProperty("JSlider.isFilled", true);
        maxSizeSlider.setUI(new RoundSliderUI(this, maxSizeSlider));

        maxSizeSpinner = BaseDialog.createSpinner(sizeModel);

        JLabel versionCount = BaseDialog.createLabel(Messages.getInstance().getMessage("NUMBER_OF_CACHED_VERSIONS") + ":",
                SwingConstants.LEFT, BaseDialog.headingPlainFont, BaseDialog.textColor);
        versionCountLabel = BaseDialog.createLabel("0", SwingConstants.RIGHT, BaseDialog.headingPlainFont, BaseDialog.textColor);

        manageButton = BaseDialog.createButton(Messages.getInstance().getMessage("MANAGE"));
        manageButton.addActionListener(new ManageCacheListener(this));

        keepCountSlider = new JSlider(SwingConstants.HORIZONTAL);
        keepCountSlider.setMaximum(30);
        keepCountSlider.setMinimum(0);
        keepCountSlider.setPaintTicks(true);
        keepCountSlider.setOpaque(false);
        keepCountSlider.setPaintLabels(true);
        keepCountSlider.putClientProperty("JSlider.isFilled", true);
        keepCountSlider.setUI(new RoundSliderUI(this, keepCountSlider));

        keepInstancesCheckBox = BaseDialog.createCheckBox(
                Messages.getInstance().getMessage("KEEP_INSTANCES"),
                BaseDialog.headingPlainFont, BaseDialog.textColor);

        keepCountSpinner = BaseDialog.createSpinner(instances);

        c.gridy = 1;
        contentPanel.add(cacheSize, c);
        c.gridx = 2;
        contentPanel.add(cacheSizeLabel, c);
        c.gridx = 3;
        contentPanel.add(clearButton, c);

        // Empty panels here and at rows 5 and column 4 only add spacing between groups.
        JPanel sizeSpacer = new JPanel();
        c.gridx = 1;
        c.gridy = 2;
        sizeSpacer.setOpaque(false);
        contentPanel.add(sizeSpacer, c);

        c.gridy = 3;
        c.gridx = 1;
        contentPanel.add(sizeLabel, c);
        c.gridy = 4;
        c.gridx = 1;
        c.gridwidth = 2;
        contentPanel.add(maxSizeSlider, c);

        // Reset after the slider spanned two columns, or the spinner would span them too.
        c.gridwidth = 1;
        c.gridy = 4;
        c.gridx = 3;
        contentPanel.add(maxSizeSpinner, c);

        JPanel countSpacer = new JPanel();
        c.gridx = 1;
        c.gridy = 5;
        countSpacer.setOpaque(false);
        contentPanel.add(countSpacer, c);

        c.gridy = 6;
        c.gridx = 1;
        contentPanel.add(versionCount, c);
        c.gridy = 6;
        c.gridx = 2;
        contentPanel.add(versionCountLabel, c);
        c.gridy = 6;
        c.gridx = 3;
        contentPanel.add(manageButton, c);
        // Only the starting state; updateControlsEnabled in applySettings enables it again
        // whenever caching is on.
        manageButton.setEnabled(false);

        JPanel rightSpacer = new JPanel();
        c.gridy = 4;
        c.gridx = 4;
        rightSpacer.setOpaque(false);
        contentPanel.add(rightSpacer, c);

        c.gridy = 7;
        c.gridx = 1;
        contentPanel.add(keepInstancesCheckBox, c);
        c.gridy = 8;
        c.gridx = 1;
        contentPanel.add(instancesLabel, c);
        c.gridy = 9;
        c.gridx = 1;
        c.gridwidth = 2;
        contentPanel.add(keepCountSlider, c);

        c.gridwidth = 1;
        c.gridy = 9;
        c.gridx = 3;
        contentPanel.add(keepCountSpinner, c);

        // Listeners are attached before applySettings, so setting the stored spinner values also
        // moves the sliders.
        maxSizeSlider.getModel().addChangeListener(new SliderToSpinnerListener(this));
        maxSizeSpinner.getModel().addChangeListener(new SpinnerToSliderListener(this));
        cachingCheckBox.getModel().addChangeListener(new CachingToggleListener(this));
        keepCountSlider.getModel().addChangeListener(new KeepSliderToSpinnerListener(this));
        keepCountSpinner.getModel().addChangeListener(new KeepSpinnerToSliderListener(this));
        keepInstancesCheckBox.getModel().addChangeListener(new KeepToggleListener(this));
        clearButton.addActionListener(new ClearCacheListener(this));

        applySettings((CacheConfiguration) context.getSettings());

        return contentPanel;
    }

    /**
     * Enables or disables controls depending on caching setting.
     */
    final void updateControlsEnabled() {
        // Keep count controls need both the caching box and the keep instances box.
        clearButton.setEnabled(cachingCheckBox.isSelected());
        maxSizeSlider.setEnabled(cachingCheckBox.isSelected());
        maxSizeSpinner.setEnabled(cachingCheckBox.isSelected());
        manageButton.setEnabled(cachingCheckBox.isSelected());
        keepInstancesCheckBox.setEnabled(cachingCheckBox.isSelected());
        keepCountSlider.setEnabled(cachingCheckBox.isSelected() && keepInstancesCheckBox.isSelected());
        keepCountSpinner.setEnabled(cachingCheckBox.isSelected() && keepInstancesCheckBox.isSelected());
    }

    /**
     * Enables or disables controls depending on keep instances count setting.
     */
    final void updateKeepControlsEnabled() {
        keepCountSlider.setEnabled(keepInstancesCheckBox.isSelected());
        keepCountSpinner.setEnabled(keepInstancesCheckBox.isSelected());
    }

    /**
     * Saves current settings to store.
     *
     * @return true when settings saved to store
     */
    @Override
    public boolean isInputValid() {
        // Values are read from the spinners, which the sync listeners keep equal to the sliders.
        CacheConfiguration configuration = collectSettings();

        return context.apply(configuration);
    }

    /**
     * Collects current user settings from the controls.
     *
     * @return the collected configuration
     */
    private CacheConfiguration collectSettings() {
        boolean cachingEnabled = cachingCheckBox.isSelected();
        // The cast assumes the model holds Integer values, as the int-based models created in
        // buildPanel do.
        int cacheSize = (Integer) maxSizeSpinner.getModel().getValue();
        boolean keepNumberEnabled = keepInstancesCheckBox.isSelected();
        int keepNumber = (Integer) keepCountSpinner.getModel().getValue();

        return new CacheConfiguration(cachingEnabled, cacheSize, keepNumberEnabled, keepNumber);
    }

    /**
     * Applies passed settings to this instance.
     *
     * @param configuration a CacheConfiguration instance
     */
    private void applySettings(CacheConfiguration configuration) {
        // setSelected fires the toggle listeners, which may change enabled states before the final
        // update below.
        cachingCheckBox.setSelected(configuration.isEnabled());
        maxSizeSpinner.getModel().setValue(configuration.getMaxSizeMb());
        keepInstancesCheckBox.setSelected(configuration.isKeepInstancesEnabled());
        keepCountSpinner.getModel().setValue(configuration.getKeepInstances());
        refreshCacheInfo();
        // Runs last so the caching box decides the final enabled state together with the keep box.
        updateControlsEnabled();
    }

    /**
     * Refresh current cache size and cached instance number by requesting them from instance manager.
     */
    public void refreshCacheInfo() {
        try {
            cacheSizeLabel.setText(BaseDialog.formatSize(cacheManager.getCacheSize()));

            // The first cached structure is not counted, matching the table that hides it; for
            // example 3 structures show 2, and an empty list shows 0.
            versionCountLabel.setText(String.valueOf(Math.max(cacheManager.getCachedClientStructures().size() - 1, 0)));
        } catch (RemoteException ex) {
            logger.error("Error occurred during calling remote InstanceManager", ex);
            MessageBox.showMessage(this.getParentWindow(),
                    Messages.getInstance().getMessage("REMOTE_INSTANCE_MANAGER_DOWN"),
                    Messages.getInstance().getMessage("INFO"), JOptionPane.WARNING_MESSAGE);
        }
    }
}
