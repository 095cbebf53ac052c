/*
 * Forwards action events from the auto-detect check box to its GeneralSettingsPanel, so the
 * language combo's enabled state follows the box after each click.
 */
package com.ca.client.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class UpdateEnabledListener implements ActionListener {
	final GeneralSettingsPanel owner;

	UpdateEnabledListener(GeneralSettingsPanel owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		owner.updateLanguageEnabled();
	}
}
