/*
 * Runs a background pass that asks CertificateTrustManager to sync system certificates into the
 * keystore at the CertificateStore location when needed, with debug log lines before and after the
 * call.
 */
package com.ca.client.updater;

import com.ca.client.security.CertificateStore;
import com.ca.client.security.CertificateTrustManager;

class CertificateSyncTask implements Runnable {
    private final InstanceImpl owner;

    CertificateSyncTask(final InstanceImpl owner){
        this.owner = owner;
    }

    public void run(){
        InstanceImpl.LOG.debug("Starting background system certificate synchronization");
        CertificateTrustManager.syncSystemCertsIfNeeded(CertificateStore.getKeystoreLocation());
        InstanceImpl.LOG.debug("Background certificate synchronization is completed");
    }
}
