/*
 * Runnable that first tells the remote instance's updater listener it is blocked, then stores the
 * given deferred Runnable in the wrapper's deferred field. A RemoteException from the notice is
 * only logged, so the store still happens.
 */
package com.ca.client.updater;

import java.rmi.RemoteException;

class DeferredBlockTask implements Runnable {

    final Runnable deferred;
    final ClientUpdaterWrapper wrapper;

    DeferredBlockTask(ClientUpdaterWrapper wrapper, Runnable deferred) {
        this.wrapper = wrapper;
        this.deferred = deferred;
    }

    @Override
    public void run() {
        try {
            ((ConcurrentUpdaterListener) wrapper.instance.getUpdaterListener()).blocked();
        } catch (RemoteException ex) {
            ClientUpdaterWrapper.LOG.error("Error calling remote instance", ex);
        }
        wrapper.deferred = deferred;
    }

}
