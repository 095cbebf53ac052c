/*
 * Button listener that sets its JOptionPane's value to OK_OPTION, closing the dialog and making
 * that MessageBox's result.
 */
package com.ca.client.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

final class OkOptionListener implements ActionListener {
	final JOptionPane pane;

	OkOptionListener(JOptionPane pane) {
		this.pane = pane;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		pane.setValue(JOptionPane.OK_OPTION);
	}
}
