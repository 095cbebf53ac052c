/*
 * The contract these pages use to reach the wizard controller: showing pages, the window, busy
 * state and messages, saved connection data, the update diff, and the connect, proceed and restart
 * actions.
 */
package com.ca.client.ui.update;

import java.awt.Window;

import com.ca.LaunchArguments;
import com.ca.client.security.CertificateTrustManager;
import com.ca.client.updater.UpdateDiff;
import com.ca.client.updater.model.Version;

public interface UpdateState {
    /**
     * BasePage.load calls this first, before focus and postLoad.
     */
    void showPage(BasePage page);

    void setBusy(boolean busy);

    void setStatus(String message);

    Window getWindow();

    void exit();

    void back();

    void refresh();

    void showMessage(String text);

    void showError(String text);

    String getSavedAddress();

    String[] getAddressHistory();

    String getSavedMode();

    UpdateDiff getUpdateInfo();

    void connect(String address, String mode);

    void proceed();

    void setRestart(boolean restart);

    CertificateTrustManager getSecurity();

    Version getLocalVersion();

    void reset();

    LaunchArguments getEnvironment();
}
