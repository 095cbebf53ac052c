/*
 * Shows why the client cannot be used and, if URLs exist, how to get a new installer. It holds a
 * message label, then a URL label, a read-only URL area and a download button. The button's
 * DownloadListener reads urls at click time. show() decides the message and which rows are
 * visible, so it must run with a list before the user acts.
 */
package com.ca.client.ui.update;

import com.ca.client.ui.BaseDialog;
import com.ca.client.ui.Messages;

import java.awt.Desktop;
import java.awt.FlowLayout;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Prompts the end user to manually download and install a new client.
 */
class DownloadPanel extends JPanel {
    private static final long serialVersionUID = -4477659689126332109L;

    private final JLabel messageLabel;
    private final JLabel urlLabel;
    private final JButton downloadButton;
    private final JTextArea urlArea;
    /**
     * Package-private so DownloadListener can read it; a click uses the list from the last call to
     * show.
     */
    List<String> urls;

    final IncompatibleVersionPage owner;

    public DownloadPanel(IncompatibleVersionPage owner) {
        super();
        this.owner = owner;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setOpaque(false);

        //   Either:
        //     [messageLabel                                                              ]
        //   Or:
        //     [messageLabel                                                              ]
        //     [urlLabel                                                                  ]
        //     [urlArea (TextArea, non-editable)                                          ]
        //     [downloadButton                                                            ]

        messageLabel = BaseDialog.createLabel("", JLabel.CENTER, BaseDialog.bodyFont, BaseDialog.textColor);
        urlLabel = BaseDialog.createLabel(Messages.getInstance().getMessage("LABEL_URL_TO_INSTALLER", new Object[] { }),
                JLabel.CENTER, BaseDialog.bodyFont, BaseDialog.textColor);
        downloadButton = BaseDialog.createButton(
            Messages.getInstance().getMessage("BUTTON_DOWNLOAD_INSTALLER", new Object[] { }),
            BaseDialog.secondaryButtonUI);
        urlArea = BaseDialog.createTextArea("", BaseDialog.bodyFont, BaseDialog.textColor);
        // The area is 30 columns wide with line wrapping, so a long URL wraps instead of widening
        // the dialog.
        urlArea.setColumns(30);
        urlArea.setOpaque(true);
        urlArea.setLineWrap(true);
        urlArea.setEditable(false);

        // The listener gets this panel, so it sees later changes to urls.
        downloadButton.addActionListener(new DownloadListener(this, owner));

        // Each component sits in its own centred row, stacked by the vertical BoxLayout.
        add(BaseDialog.createRow(FlowLayout.CENTER, new JComponent[] { messageLabel }));
        add(BaseDialog.createRow(FlowLayout.CENTER, new JComponent[] { urlLabel }));
        add(BaseDialog.createRow(FlowLayout.CENTER, new JComponent[] { urlArea }));
        add(BaseDialog.createRow(FlowLayout.CENTER, new JComponent[] { downloadButton }));
    }

    /**
     * Shows the message to the end user and sets the urls for the download.
     *
     * @param message the message to show
     * @param urls    the list of url strings
     */
    final void show(String message, List<String> urls) {
        this.urls = urls;
        // A null or empty message falls back to the default incompatible-version text.
        if ((message != null) && !message.isEmpty()) {
            messageLabel.setText(message);
        } else {
            messageLabel.setText(Messages.getInstance().getMessage("MESSAGE_INCOMPATIBLE_VERSION", new Object[] { }));
        }
        // For example, with one URL on a platform without Desktop support, the URL still shows in
        // the area but the button is hidden.
        downloadButton.setVisible(!(urls.isEmpty()) && Desktop.isDesktopSupported());
        // The first URL is the one shown, matching the one the listener opens.
        if (!(urls.isEmpty())) {
            urlArea.setText(urls.get(0));
            urlArea.setVisible(true);
            urlLabel.setVisible(true);
        } else {
            urlLabel.setVisible(false);
            urlArea.setVisible(false);
        }
    }
}
