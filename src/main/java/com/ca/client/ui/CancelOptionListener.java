/*
 * Button listener that sets its JOptionPane's value to CANCEL_OPTION, which closes the pane's
 * dialog and becomes MessageBox's result.
 */
package com.ca.client.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

final class CancelOptionListener implements ActionListener {
	final JOptionPane pane;

	CancelOptionListener(JOptionPane pane) {
		this.pane = pane;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		pane.setValue(JOptionPane.CANCEL_OPTION);
	}
}
