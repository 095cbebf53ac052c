/*
 * Structure listener that never starts an update: a successful structure read and an incompatible
 * kernel version both report the installed version as actual to the client. Nothing else is done
 * with the structure or the version list. If the client cannot be reached, the failure is only
 * logged.
 */
package com.ca.client.updater;

import com.ca.client.updater.model.ClientStructure;
import com.ca.client.updater.model.NamedItems;

import java.rmi.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SkipUpdateStructureListener extends DefaultClientStructureListener {
    
    
    private static final transient Logger LOG = LoggerFactory.getLogger(SkipUpdateStructureListener.class);

    public SkipUpdateStructureListener(ClientUpdater updater, UpdaterListener client) throws RemoteException {
        super(updater, client);
    }

    @Override
    public void success(ClientStructure source) {
        try {
            LOG.info("Structure read success");
            client.versionIsActual();
        } catch (RemoteException e) {
            LOG.error("Can't connect to instance manager", e);
        }
    }

    @Override
    public void incompatible(NamedItems kernelVersions) {
        LOG.warn("Connecting to different PAM version");
        try {
            LOG.info("Structure read success");
            client.versionIsActual();
        } catch (RemoteException e) {
            LOG.error("Can't connect to instance manager", e);
        }
    }
    
       @Override
    public void success(Object object) throws RemoteException {
        success((ClientStructure) object);
    }
}
