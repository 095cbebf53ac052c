/*
 * Button listener that sets its JOptionPane's value to NO_OPTION, closing the dialog and making
 * that MessageBox's result.
 */
package com.ca.client.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

final class NoOptionListener implements ActionListener {
	final JOptionPane pane;

	NoOptionListener(JOptionPane pane) {
		this.pane = pane;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		pane.setValue(JOptionPane.NO_OPTION);
	}
}
