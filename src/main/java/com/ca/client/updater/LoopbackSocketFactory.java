/*
 * Creates the registry's server sockets bound only to the loopback address, so the registry
 * accepts no connections from other hosts.
 */
package com.ca.client.updater;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;

class LoopbackSocketFactory implements RMIServerSocketFactory {
    final InstanceManagerImpl instanceManager;

    LoopbackSocketFactory(InstanceManagerImpl instanceManager) {
        this.instanceManager = instanceManager;
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        // getByName(null) yields the loopback address; a backlog of 0 selects the default queue
        // length.
        return new ServerSocket(port, 0, InetAddress.getByName(null));
    }
}
