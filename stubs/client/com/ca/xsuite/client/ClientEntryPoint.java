package com.ca.xsuite.client;

import java.awt.BorderLayout;
import java.net.URL;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.ca.client.ui.update.BasePage;
import com.ca.client.ui.update.UpdateState;

/**
 * Stand-in for the downloaded client (stubs/, not the real client): the launcher loads it from the
 * signed jar that the update server serves and shows its first page, which names the server and
 * the connection mode it was given.
 */
public class ClientEntryPoint {
    private final BasePage firstState;

    public ClientEntryPoint(UpdateState state, BasePage previous, URL serverUrl, String mode) {
        String text = "Client stand-in: " + serverUrl + " (" + mode + ")";
        firstState = new BasePage(state, null, null, null, "Client") {
            @Override
            public JComponent createContent() {
                JPanel panel = new JPanel(new BorderLayout());
                JLabel label = new JLabel(text);
                label.setName("clientStandIn");
                panel.add(label, BorderLayout.CENTER);
                return panel;
            }

            @Override
            public void action() {
            }

            @Override
            public void onError() {
            }
        };
    }

    public BasePage getFirstState() {
        return firstState;
    }
}
