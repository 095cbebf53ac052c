package com.ca.client.updater;

import com.ca.client.proxy.pac.PacConfig;
import com.ca.client.security.SecurityContext;

import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.function.LongSupplier;

/**
 * For J10, where the free space can't be made small here: an updater of the running installation
 * whose free space is the test's.
 */
public final class SmallDiskUpdater {
    private SmallDiskUpdater() {
    }

    /**
     * A ClientUpdaterImpl reporting to the listener, on the manager's installation connector behind a
     * proxy whose getFreeSpace() (the free space compared in performUpdate) answers freeSpace.
     */
    public static ClientUpdater create(InstanceManagerImpl manager, UpdaterListener listener, LongSupplier freeSpace)
            throws RemoteException {
        FileSystemInstallationConnector real = manager.installationConnector;
        ClientUpdaterApi small = (ClientUpdaterApi) Proxy.newProxyInstance(ClientUpdaterApi.class.getClassLoader(),
                new Class<?>[] {ClientUpdaterApi.class},
                (proxy, method, args) -> "getFreeSpace".equals(method.getName()) ? freeSpace.getAsLong() : method.invoke(real, args));
        return new ClientUpdaterImpl(listener, small, new CacheManagerImpl(small, new PacConfig()), new SecurityContext(), true);
    }
}
