/*
 * Asks for the server address and connection mode, and its action passes both combo selections to
 * stateHolder.connect. On the first load, if a saved address exists, it is selected and the page
 * connects at once without user input. Any later load, or a missing saved address, only clears the
 * busy flag.
 */
package com.ca.client.ui.update;

import com.ca.client.ui.Messages;

import java.awt.FlowLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Prompts the end user to enter the address to connect to, and the
 * connection mode.
 */
public class ConnectPage extends BasePage {
    private static final String CONNECT_COMMAND = "connect";
    private final ConnectPanel connectPanel;
    private boolean firstLoad = true;

    public ConnectPage(UpdateState stateHolder) {
        super(stateHolder, Messages.getInstance().getMessage("CONNECT_BUTTON_TEXT", new Object[] { }),
                CONNECT_COMMAND, null, null);
        this.connectPanel = new ConnectPanel(this);
    }

    @Override
    public JComponent createContent() {
        JPanel facesPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        facesPanel.setOpaque(false);
        facesPanel.add(connectPanel);
        return facesPanel;
    }

    @Override
    public void action() {
        // The address box is editable, so its selected item is whatever text the user typed or
        // picked.
        stateHolder.connect((String) connectPanel.addressBox.getSelectedItem(),
            (String) connectPanel.modeBox.getSelectedItem());
    }

    @Override
    public void onError() {
    }

    @Override
    public void requestFocus() {
        // Replaces the BasePage behaviour: the window is not brought forward, and focus goes
        // straight to the address box.
        connectPanel.addressBox.requestFocus();
    }

    @Override
    protected void postLoad() {
        String address = stateHolder.getSavedAddress();
        if (address != null && firstLoad) {
            connectPanel.addressBox.setSelectedItem(address);
            action();
        } else {
            stateHolder.setBusy(false);
        }
        // Cleared after either branch, so later loads of this page never connect automatically.
        firstLoad = false;
    }

}
