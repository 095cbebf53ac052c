/*
 * Builds a wizard page for general settings: a heap-size spinner, a language combo box with an
 * auto-detect check box, and a button that restores security popups. When the panel is built, the
 * GeneralConfiguration held by context is copied into the controls and into the saved* fields.
 * isInputValid later reads the controls back and compares them with those saved values. If memory
 * or the effective language differs, it shows a yes/no dialog before handing the new settings to
 * context.apply. UpdateEnabledListener calls updateLanguageEnabled so the combo stays disabled
 * while auto-detect is checked.
 */
package com.ca.client.ui;

import com.ca.client.ui.config.GeneralConfiguration;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

public class GeneralSettingsPanel extends WizardPanel {

	private static final long serialVersionUID = -1660248693967374270L;

	private JSpinner memorySpinner;
	private JComboBox languageCombo;
	private JCheckBox autoDetectCheck;
	/**
	 * Baseline filled by applySettings; isInputValid compares the current controls against these
	 * three fields to decide which change messages to show.
	 */
	private int savedMemory;
	/**
	 * Holds the display value shown in the combo, not the language key; it is converted back with
	 * getLanguageKey when compared or collected.
	 */
	private String savedLanguage;
	private boolean savedAutoDetect;
	/**
	 * Display values for the supported locales; the same array supplies the combo's items, so any
	 * combo selection maps back to a key through getLanguageKey.
	 */
	private String[] languageTags;

	public GeneralSettingsPanel(SettingsHolder settingsHolder) {
		super(settingsHolder);
		// Runs only after super(settingsHolder) has returned, so the superclass receives the
		// argument before this check.
		Objects.requireNonNull(settingsHolder);
		this.add(buildPanel());
	}

	/**
	 * Lays out three rows on a GridBagLayout: memory in row 0, language in row 1 (combo in column
	 * 1, check box in column 2), and the restore button in row 2. It expects context to be set
	 * already, because it ends by loading the current settings into the new controls.
	 */
	private JComponent buildPanel() {
		JPanel reqPanel = new JPanel(new GridBagLayout());
		reqPanel.setOpaque(false);
		reqPanel.setBorder(BorderFactory.createEmptyBorder(0, 90, 50, 10));

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 0.4;
		constraints.insets = new Insets(2, 5, 2, 5);
		constraints.gridy = 0;
		constraints.gridx = 0;
		JLabel memorySizeLabel = BaseDialog.createLabel(Messages.getInstance().getMessage("MAX_MEMORY_SIZE"), SwingConstants.LEFT, BaseDialog.headingPlainFont, BaseDialog.textColor);
		reqPanel.add(memorySizeLabel, constraints);

		// Maximum heap size in MB
		memorySpinner = BaseDialog.createSpinner(new SpinnerNumberModel(GeneralConfiguration.DEFAULT_HEAP_SIZE_MB,
				GeneralConfiguration.MIN_HEAP_SIZE_MB, GeneralConfiguration.MAX_HEAP_SIZE_MB, 1));
		constraints.gridx = 1;
		reqPanel.add(memorySpinner, constraints);

		constraints.gridx = 0;
		constraints.gridy++;
		constraints.insets = new Insets(14, 5, 0, 5);
		JLabel clientLanguageLabel = BaseDialog.createLabel(Messages.getInstance().getMessage("CLIENT_LANGUAGE"), SwingConstants.LEFT, BaseDialog.headingPlainFont, BaseDialog.textColor);
		reqPanel.add(clientLanguageLabel, constraints);

		autoDetectCheck = BaseDialog.createCheckBox(Messages.getInstance().getMessage("AUTO_DETECT_LANGUAGE"), BaseDialog.bodyFont, BaseDialog.textColor);
		// Column 2 puts the check box to the right of the combo even though it is added first,
		// because GridBagLayout places cells by gridx rather than by insertion order.
		constraints.gridx = 2;
		constraints.insets = new Insets(14, 5, 0, 0);
		reqPanel.add(autoDetectCheck, constraints);

		languageTags = Messages.getLanguageValues(Messages.getSupportedLocales());
		languageCombo = BaseDialog.createComboBox(languageTags, false);
		constraints.insets = new Insets(14, 5, 0, 5);
		constraints.gridx = 1;
		reqPanel.add(languageCombo, constraints);

		autoDetectCheck.addActionListener(new UpdateEnabledListener(this));

		// Restore security popups button
		constraints.gridx = 0;
		constraints.gridy++;
		constraints.insets = new Insets(14, 5, 0, 5);
		JLabel restoreSecurityPopupsLabel = BaseDialog.createLabel(Messages.getInstance().getMessage("RESTORE_SECURITY_POPUPS_LABEL_TEXT"), SwingConstants.LEFT, BaseDialog.headingPlainFont, BaseDialog.textColor);
		reqPanel.add(restoreSecurityPopupsLabel, constraints);

		JButton restoreSecurityPopupsButton = BaseDialog.createButton(Messages.getInstance().getMessage("RESTORE_SECURITY_POPUPS_BUTTON_TEXT"), BaseDialog.secondaryButtonUI);
		restoreSecurityPopupsButton.addActionListener(new RestorePopupsListener(this));
		constraints.insets = new Insets(12, 5, 0, 5);
		constraints.gridx = 1;
		reqPanel.add(restoreSecurityPopupsButton, constraints);

		// Must follow the creation of every control that applySettings writes to; the cast fails
		// with ClassCastException if context holds a different settings type.
		applySettings((GeneralConfiguration) context.getSettings());
		// Needed because applySettings selects the check box through its model, which fires no
		// ActionEvent, so the listener would not sync the combo on load.
		updateLanguageEnabled();

		return reqPanel;
	}

	final void updateLanguageEnabled() {
		languageCombo.setEnabled(!autoDetectCheck.isSelected());
	}

	/**
	 * Compares effective languages rather than raw fields: with auto-detect on, both sides resolve
	 * to the default locale's tag, so toggling the combo while auto-detect stays on counts as no
	 * change. For example, saved heap 512 with spinner 1024 and the language unchanged shows only
	 * the memory message and the restart question.
	 */
	@Override
	public boolean isInputValid() {
		GeneralConfiguration newSettings = collectSettings();
		boolean changeMem = savedMemory != newSettings.getMaxHeapSize();
		String newLang = newSettings.isAutoDetectLanguage() ? Messages.getDefaultLocale().toLanguageTag() : newSettings.getClientLanguage();
		String oldLang = savedAutoDetect ? Messages.getDefaultLocale().toLanguageTag() : Messages.getLanguageKey(savedLanguage);
		boolean changeLang = !Objects.equals(oldLang, newLang);

		StringBuilder sb = new StringBuilder();

		if (changeMem) {
			sb.append(Messages.getInstance().getMessage("MAX_MEM_CHANGED"));
		}

		if (changeLang) {
			// Separates the two messages only when the memory message is already present.
			if (sb.length() != 0) sb.append("\n");
			sb.append(Messages.getInstance().getMessage("CLIENT_LANGUAGE_CHANGED"));
		}

		if (sb.length() != 0) {
			sb.append("\n").append(Messages.getInstance().getMessage("DO_YOU_WANT_TO_RESTART"));

			int response = MessageBox.showOptionDialog(this, sb.toString(), Messages.getInstance().getMessage("INFO"), JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
			// complete changes only when the dialog is shown; if nothing changed, it keeps its
			// previous value.
			complete = (response == JOptionPane.YES_OPTION);
		}

		// The settings are applied whether the user answered yes or no.
		return context.apply(newSettings);
	}

	private GeneralConfiguration collectSettings() {
		// The cast unboxes the Integer that this SpinnerNumberModel holds, since it was built from
		// int arguments.
		int maxHeapSize = (int) memorySpinner.getModel().getValue();
		boolean autoDetect = autoDetectCheck.getModel().isSelected();
		// While auto-detect is on, the combo is ignored and the last saved language is kept, so
		// the stored key does not drift with a disabled selection.
		String language = Messages.getLanguageKey(autoDetect ? savedLanguage : (String) languageCombo.getModel().getSelectedItem());
		return new GeneralConfiguration(maxHeapSize, language, autoDetect);
	}

	/**
	 * Converts the stored language key to its display value so the combo can select the matching
	 * item, then records all three values as the comparison baseline.
	 */
	private void applySettings(GeneralConfiguration settings) {
		savedMemory = settings.getMaxHeapSize();
		memorySpinner.getModel().setValue(savedMemory);

		savedLanguage = Messages.getLanguageValue(settings.getClientLanguage());
		languageCombo.getModel().setSelectedItem(savedLanguage);

		savedAutoDetect = settings.isAutoDetectLanguage();
		autoDetectCheck.getModel().setSelected(savedAutoDetect);
	}
}
