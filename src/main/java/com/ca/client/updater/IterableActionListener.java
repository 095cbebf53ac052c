/*
 * Action listener that also receives single items as they arrive.
 */
package com.ca.client.updater;

import java.rmi.RemoteException;

public interface IterableActionListener extends ActionListener {
    
    public void item(Object item) throws RemoteException;
    

}
