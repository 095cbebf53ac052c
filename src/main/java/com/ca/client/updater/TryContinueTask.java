/*
 * Run on a daemon thread after each release of the update lock. It copies the manager's instance
 * list, then calls tryContinue on each entry in turn. A RemoteException from one instance is
 * logged and the loop moves on to the next.
 */
package com.ca.client.updater;

import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.List;

class TryContinueTask implements Runnable {
    final InstanceManagerImpl instanceManager;

    TryContinueTask(InstanceManagerImpl instanceManager) {
        this.instanceManager = instanceManager;
    }

    @Override
    public void run() {
        List list;
        synchronized (this) {
            list = new LinkedList(this.instanceManager.instances);
        }
        for (Instance instance : (List<Instance>) list) {
            try {
                instance.tryContinue();
            } catch (RemoteException e) {
                InstanceManagerImpl.LOG.error("Failed to connect to instance updater - ", e);
            }
        }
    }
}
