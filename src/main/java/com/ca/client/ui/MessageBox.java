/*
 * Shows option-pane dialogs with the application's own styled buttons instead of the look-and-feel
 * ones. showConfirm and showMessage both call showOptionDialog, which builds the buttons for the
 * option type, hooks each to a listener that sets the pane's value, shows the dialog and returns
 * that value.
 */
package com.ca.client.ui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class MessageBox {
	public static int showConfirm(Component parent, Object message, String title, int optionType) {
		return showOptionDialog(parent, message, title, optionType, JOptionPane.QUESTION_MESSAGE);
	}
	
	public static void showMessage(Component parent, Object message, String title, int messageType) {
		showOptionDialog(parent, message, title, JOptionPane.DEFAULT_OPTION, messageType);
	}
	
	/**
	 * The parent must not be null because its orientation is copied to the pane. Option types
	 * other than OK/Cancel, default and Yes/No get no custom buttons.
	 */
	public static int showOptionDialog(final Component parent, Object message, String title, int optionType, int messageType) {
		final List<JButton> options = new ArrayList<JButton>();

		JButton ok = null, cancel = null, yes = null, no = null;
		if (optionType == JOptionPane.OK_CANCEL_OPTION || optionType == JOptionPane.DEFAULT_OPTION) {
			ok = BaseDialog.createButton(Messages.getInstance().getMessage("OK_BUTTON_TEXT"), BaseDialog.primaryButtonUI);
			options.add(ok);
			if (optionType == JOptionPane.OK_CANCEL_OPTION) {
				cancel = BaseDialog.createButton(Messages.getInstance().getMessage("CANCEL_BUTTON_TEXT"), BaseDialog.primaryButtonUI);
				options.add(cancel);
			}
		} else if (optionType == JOptionPane.YES_NO_OPTION) {
			yes = BaseDialog.createButton(Messages.getInstance().getMessage("YES_BUTTON_TEXT"), BaseDialog.primaryButtonUI);
			options.add(yes);
			no = BaseDialog.createButton(Messages.getInstance().getMessage("NO_BUTTON_TEXT"), BaseDialog.primaryButtonUI);
			options.add(no);
		}

		final JOptionPane pane = new JOptionPane(message,
				messageType, optionType, null, options.toArray(), null);

		pane.setComponentOrientation(parent.getComponentOrientation());

		// Setting the pane's value from a button listener hides this dialog, which is how each
		// click closes it.
		JDialog dialog = pane.createDialog(parent, title);
		if (ok != null) {
			ok.addActionListener(new OkOptionListener(pane));
		}
		if (cancel != null) {
			cancel.addActionListener(new CancelOptionListener(pane));
		}
		if (yes != null) {
			yes.addActionListener(new YesOptionListener(pane));
		}
		if (no != null) {
			no.addActionListener(new NoOptionListener(pane));
		}
		dialog.setVisible(true);

		// Closing the window without a button leaves a non-Integer value, so CLOSED_OPTION is
		// returned; pressing Cancel returns CANCEL_OPTION.
		if (pane.getValue() instanceof Integer) {
			return (Integer) pane.getValue();
		}
		return JOptionPane.CLOSED_OPTION;
	}
}
