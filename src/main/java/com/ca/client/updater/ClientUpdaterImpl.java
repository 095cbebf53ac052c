/*
 * Drives one update session against a remote server connector and a local installation.
 * checkForUpdate stores the connector and asks it for the client structure. validateClient
 * checksums local or cached files against that structure and keeps the resulting UpdateDiff, which
 * performUpdate, switchFromCache and loadJars-related steps then read together with the structure
 * field. Because of this shared state, the connector must be set before the download and copy
 * steps, and validateClient must run before performUpdate or switchFromCache. Long steps raise a
 * busy flag that only the wrapped listener's final callbacks or fireCancelled lower, and cancel
 * requests are acted on at checkCancelled points.
 */
package com.ca.client.updater;

import com.ca.client.security.CertificateRejectedException;
import com.ca.client.security.JarValidatorFactory;
import com.ca.client.security.ProviderValidator;
import com.ca.client.ui.Messages;
import com.ca.client.updater.connectors.ServerConnector;
import com.ca.client.updater.model.ClientFile;
import com.ca.client.updater.model.ClientStructure;
import com.ca.client.updater.model.FileData;
import com.ca.client.updater.model.FileGroup;
import com.ca.client.updater.model.Version;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.FileSystemException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Managing code for fetching files from the update server
 * and for proper running of already downloaded files
 */
public class ClientUpdaterImpl extends UnicastRemoteObject implements ClientUpdater {
	private static final transient Logger LOG = LoggerFactory.getLogger(ClientUpdaterImpl.class);

	/**
	 * Set to true to update
	 */
	public static final boolean PERFORM_UPDATE = true;

	/**
	 * Object wrapping local filesystem, providing file access means.
	 */
	private final ClientUpdaterApi installationConnector;

	/**
	 * Controller's client
	 */
	private final UpdaterListener client;

	/**
	 * Deployment cache manager
	 */
	private final CacheOperator cacheManager;

	/**
	 * Creates signature validators.
	 */
	private final JarValidatorFactory jarValidatorFactory;

	/**
	 * Description of client files
	 */
	private ClientStructure structure;

	/**
	 * Connector for remote server
	 */
	private ServerConnector serverConnector;

	/**
	 * List of changed files
	 */
	private UpdateDiff diff;

	/**
	 * Cancellation flag
	 */
	private boolean cancelled = false;

	/**
	 * Busy flag
	 */
	private volatile boolean busy;

	/**
	 * Are updates enabled
	 */
	private final boolean updatesEnabled;

	/**
	 * Monitor for the cancelled flag: cancel, checkCancelled and fireCancelled all take it, so a
	 * raised flag is either seen by a check or reset by fireCancelled as a whole.
	 */
	private final Object cancelledLock = new Object();
	/**
	 * Monitor for busy: setBusy changes the flag under it and waitWhileBusy waits on it.
	 */
	private final Object busyLock = new Object();

	/**
	 * The caller's listener is wrapped, so final callbacks first clear busy and, for some of them,
	 * turn a pending cancel into fireCancelled before the caller's listener sees anything.
	 */
	public ClientUpdaterImpl(UpdaterListener client, ClientUpdaterApi installationConnector, CacheOperator cacheManager, JarValidatorFactory jarValidatorFactory, final boolean updatesEnabled) throws RemoteException {
		this.updatesEnabled = updatesEnabled;
		this.installationConnector = installationConnector;
		this.cacheManager = cacheManager;
		this.jarValidatorFactory = jarValidatorFactory;
		this.client = new UpdaterListenerWrapper(client);
	}

	/**
	 * notifyAll runs on every change, including when the flag is set to true; waiters then loop in
	 * waitWhileBusy and go back to waiting.
	 */
	final void setBusy(boolean flag){
		synchronized(busyLock) {
			this.busy = flag;

	        // Wake up threads waiting in waitWhileBusy
	        busyLock.notifyAll();
		}
	}

	/**
	 * Starts checking for updates
	 *
	 * @param serverConnector to remote server
	 */
	public void checkForUpdate(final ServerConnector serverConnector) {
		// Busy is not cleared when this method returns. It stays set until a final callback of the
		// wrapped listener, client.error, or fireCancelled clears it.
		setBusy(true);
		// Kept for later calls: performUpdate, switchFromCache, copyFromCache and
		// calculateFileData all read this field, so they depend on this assignment having
		// happened.
		this.serverConnector = serverConnector;
		LOG.info("Start checking for updates");
		try {
			try {
				client.startCheckForUpdate();
				LOG.info("Requesting client structure");
				// The structure arrives asynchronously through this listener, which is given both
				// this updater and the wrapped client.
				serverConnector.requestClientStructure(new DefaultClientStructureListener(this, this.client));
			} catch (CancelledException e) {
				fireCancelled(e);
			} catch (CertificateRejectedException e) {
				// A rejected server certificate is handled as a plain cancel, with no exception
				// passed on.
				fireCancelled(null);
			} catch (Exception e) {
				LOG.error("Error requesting client structure", e);
				// client.error goes through the wrapper, so it also clears busy.
				client.error(Messages.getInstance().getMessage("UPDATE_CHECKING_ERROR", e.getMessage()), 0);
			}
		} catch (RemoteException e) {
			LOG.error("Error calling remote instance", e);
		}
	}

	/**
	 * Performs actual client update.
	 */
	public void performUpdate() {
		try {
			try {
				setBusy(true);
				LOG.info("Performing update");
				// Requires diff from an earlier validateClient. The check passes when free space
				// is equal to or larger than the total; for example, 500 free and 500 needed
				// proceeds, while 499 free calls notEnoughSpace(500, 499), which clears busy
				// through the wrapper.
				long size = installationConnector.getFreeSpace();
				long totalSize = diff.getTotalSize();
				if (size >= totalSize) {
					// A new validator is created for each update run and handed to the listener
					// that handles downloaded data.
					ProviderValidator signatureValidator = jarValidatorFactory.createValidator();
					client.updatingStarted();
					PerformUpdateActionListener listener = new PerformUpdateActionListener(this, client, diff, structure, signatureValidator);

					// Busy stays set here; completion, error or cancel is reported later through
					// the listener.
					serverConnector.requestDiffs(diff, listener);
				} else {
					LOG.info("Not enough space");
					client.notEnoughSpace(totalSize, size);
				}
			} catch (CancelledException e) {
				fireCancelled(e);
			} catch (CertificateRejectedException e) {
				fireCancelled(null);
			} catch (Exception e) {
				LOG.error("Error requesting client structure", e);
				client.error(Messages.getInstance().getMessage("UPDATE_FAILED") + ' ' + e.getMessage(), 0);
			}
		} catch (RemoteException e) {
			LOG.error("Error calling remote instance", e);
		}
	}

	/**
	 * Checks all the files in the client folder against checksums from the clientStructure.
	 * This operation heavily loads hard drive so should be ran asynchronously.
	 *
	 * @param clientStructure reference
	 */
	public void validateClient(ClientStructure clientStructure) {
		// This method does not set busy itself. It relies on the listener callbacks below, which
		// clear busy for newVersionAvailable and versionIsActual.
		try {
			client.validationOfClientFiles();
			UpdateResult result = validateClientStructure(clientStructure, cacheManager);
             // Replaces the stored diff that performUpdate and switchFromCache read later.
             diff = result.getPlan();

			// With an empty diff, forced means every file is valid but some live only in the cache
			// away from their real path, so a switch from cache is requested instead of reporting
			// the version as current.
			if (diff.isEmpty()) {
				if (result.isForced()) {
					client.switchFromCacheRequest();
				} else {
					client.versionIsActual();
				}
			} else {
				client.newVersionAvailable(diff);
			}
		} catch (RemoteException e) {
			LOG.error("Error calling remote instance", e);
		}
	}

	/**
	 * Collects the client jars and passes them to the listener as the classpath
	 *
	 * @throws RemoteException techical errors
	 */
	public void loadJars() throws RemoteException {
		if (updatesEnabled) {
			try {
				// The cache is trimmed to the set for the current structure before launch. A
				// remote error here is only logged, and the launch goes on.
				cacheManager.truncateToSize(cacheManager.getCacheSetForClientStructure(structure));
			} catch (RemoteException e) {
				LOG.error("Error calling remote instance", e);
			}
		}
		LOG.trace("Loading and starting client");
		final List<URL> classpath = new ArrayList<URL>();
		final ClientStructure structure = this.structure;
		try {
			if(updatesEnabled) {
                Collection<ClientFile> allFiles = structure.getAllFiles();
                for (final ClientFile file : allFiles) {
                    // Only .jar paths, in any letter case, that are not marked for restart are
                    // added, resolved against the home directory in getAllFiles order. For
                    // example, "lib/a.JAR" becomes <home>/lib/a.JAR.
                    if (file.getPath().toLowerCase().endsWith(".jar")) {
                        if(!file.isRestart()) {
                            classpath.add(new File(this.installationConnector.getHomeDir(), file.getPath()).toURI().toURL());
                        }
                    }
                }
            } else {
				LOG.warn("Automatic updates are turned off");
				// With updates off, jars from app come before jars from lib. Both must exist as
				// directories; otherwise the classpath stays empty and entryPointReady is still
				// called with it.
				final File libDir = new File(this.installationConnector.getHomeDir(), "lib");
				final File appDir = new File(this.installationConnector.getHomeDir(), "app");
				if(appDir.exists() && appDir.isDirectory() && libDir.exists() && libDir.isDirectory()) {
					File[] apps = appDir.listFiles(new JarFileFilter(this));
					for(File file: apps) {
						classpath.add(file.toURI().toURL());
					}
					File[] libs = libDir.listFiles(new JarNameFilter(this));
					for(File file: libs) {
						classpath.add(file.toURI().toURL());
					}
				}
			}
			LOG.trace("Jars added to classpath: " + classpath);
			client.entryPointReady(classpath);
        } catch (Throwable e) {
			LOG.error("Starting client failed. ", e);
			try {
				client.error(Messages.getInstance().getMessage("LAUNCH_ERROR", e.getMessage()), 0);
			} catch (RemoteException e1) {
				LOG.error("Error calling remote instance", e1);
			}
        }
	}

	public CacheOperator getCacheManager() {
		return cacheManager;
	}

	public UpdaterListener getUpdaterListener() {
		return client;
	}

	public void setStructure(ClientStructure structure) {
		this.structure = structure;
	}

    /**
     * Switches the installation to the cached client structure and requests
     * a restart if the switch took place.
     */
	public void switchFromCache() {
		try {
			setBusy(true);
			try {
				// The result may be null. Only TRUE leads to a restart request, which uses the
				// versions in diff. trackJREChanges runs whether or not the switch happened.
				Boolean res = cacheManager.switchToClientStructure(structure, serverConnector.getServerURL().toExternalForm());
				if (res != null && res) {
					client.restartRequest(diff.getClientVersion(), diff.getServerVersion());
				} else {
					client.versionIsActual();
				}
				trackJREChanges();
			} catch (Exception e) {
				LOG.error("Switching from cache failed", e);
				client.error(Messages.getInstance().getMessage("SWITCH_FROM_CACHE_ERROR", e.getMessage()), 0);
			}
		} catch (RemoteException e) {
			LOG.error("Error calling remote instance", e);
		}
	}

	/**
	 * When idle, the cancel is reported at once through fireCancelled. When busy, only the flag is
	 * raised, to be acted on at the next checkCancelled or at a checked listener callback.
	 */
	public void cancel() {
		if (!busy) {
			try {
				fireCancelled(null);
			} catch (RemoteException e) {
				LOG.error("Error calling remote instance", e);
			}
		} else {
			synchronized (cancelledLock) {
				this.cancelled = true;
			}
		}
	}

	/**
	 * Returns the byte count and checksum of a local resource, or null when the resource cannot be
	 * opened or fails while being read; validateClientStructure passes that null on to the plan.
	 */
	private FileData calculateFileData(String path) {
		InputStream is = null;
		try {
			is = installationConnector.openResource(path);
			if (is == null) {
				return null;
			}

			// The checksum sink comes from the server connector, so the sums are computed the same
			// way as in the structure; serverConnector must already be set.
			final ByteSink sink = serverConnector.checkSumCalculatorProvider().getSink();
			final byte[] buf = new byte[1024];
			long size = 0;
			int count;

			// Reads until read returns -1 and counts the bytes. For example, a 2500-byte file is
			// read as 1024, 1024 and 452, giving a size of 2500.
			while ((count = is.read(buf)) >= 0) {
				size += count;
				sink.writeBytes(buf, 0, count);
			}
			return new FileData(size, sink.toBigInteger());
		} catch (IOException e) {
			LOG.error("Error file reading. File will be ignored and updated from the server. Name: " + path, e);
			return null;
		} finally {
			// The stream is closed in all cases; a failure while closing is only logged and does
			// not change the returned result.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					LOG.error("Error on closing " + path, e);
				}
			}
		}
	}

	/**
	 * Compares each structure file with its cached copy, or its installed copy, and builds the
	 * plan. Along the way it fixes cache bookkeeping and reports whether a switch from cache is
	 * needed.
	 */
	private UpdateResult validateClientStructure(ClientStructure clientStructure, final CacheOperator cacheManager) throws RemoteException {

		boolean forced = false;
		LOG.trace("Validation of client files started");
		final CachedFileSet cachedSet = cacheManager.getCacheSetForClientStructure(clientStructure);
		LOG.trace(cachedSet.getPaths().size() + " files found in cache");
		// The plan runs from the installed version to the version of the structure.
		final UpdateDiff plan = new UpdateDiff(installationConnector.getVersion(), clientStructure.getVersion());

		for (ClientFile file : clientStructure.getAllFiles()) {
            // Cancellation is checked before each file, so a cancel stops validation between
            // files.
            checkCancelled();
			final FileEntry fileEntry = FileEntry.fromFileDescriptor(file);
			final CachedFile cachedFile = cachedSet.getEntry(fileEntry);

			FileData actualData;
			if (cachedFile != null) {
				LOG.trace("Validation of cached client file " + cachedFile.getCachedPath());
				actualData = calculateFileData(cachedFile.getCachedPath());
			} else {
				LOG.trace("Validation of client file " + file.getPath());
				actualData = calculateFileData(file.getPath());
			}

			// When a file marked ignore-if-exists is present, its expected data is used in place
			// of the real data, so it never counts as changed. When it is absent (null), it is
			// still compared.
			if(actualData != null) {
				if(file.isIgnoreIfExists()) {
					actualData = file.getData();
				}
			}
			boolean diff = plan.addFile(file, actualData);

			if (diff) {
				LOG.trace(file.getPath() + " added to diff");
			}
			// A cached copy that fails the comparison is treated as corrupted and removed from the
			// cache.
			if (diff && cachedFile != null) {
				LOG.warn(file.getPath() + " file is corrupted");
				cacheManager.invalidateFile(cachedFile);
			}

			// A valid file with no cache entry is registered in the cache under its own path.
			if (!diff && cachedFile == null) {
				LOG.warn(file.getPath() + " is actual but not found in cache. Adding to cache");
				final String cachedFileLocation = fileEntry.getPath();
				cacheManager.addFile(fileEntry, cachedFileLocation);
			}

			// Permissions are applied only to valid files sitting at their real path: either
			// uncached, or cached on the real path.
			if (!diff && (cachedFile == null || cacheManager.isOnRealPath(cachedFile))) {
				installationConnector.applyPermissions(file);
			}

			// A valid file whose only copy is in the cache away from its real path sets forced,
			// which makes validateClient request a switch from cache.
			if (!diff && cachedFile != null && !cacheManager.isOnRealPath(cachedFile)) {
				forced = true;
			}
		}
		LOG.info("Returning diff with count of files: " + plan.getFiles().size());
		return new UpdateResult(this, plan, forced);
	}

	//todo: move this logic to party responsible for path->jre relation
	private void trackJREChanges() {
		// For each download group, the first file under RUNTIME_PREFIX names the channel. That
		// name is the top-most component of its path; for example, "a/b/c" gives "a". The break
		// leaves only the inner loop, so each group can report one channel.
		for(FileGroup group : structure.getDownloads()) {
			for(ClientFile file : group.getFiles()) {
				String pathToJRE = file.getPath();
				if(pathToJRE.startsWith(ClientUpdaterApi.RUNTIME_PREFIX)) {
					File topDir = new File(pathToJRE);
					File parent = topDir;
					while((parent = parent.getParentFile())!=null) {
						topDir = parent;
					}
					String channel = topDir.getName();
					installationConnector.replaceJreReferences(channel);
					break;
				}
			}
		}
	}

	/**
	 * The flag and busy are reset in finally, so they are cleared even when cleanup or the
	 * listener call throws. client.cancelled does not clear busy by itself.
	 */
	public void fireCancelled(CancelledException e) throws RemoteException {
		synchronized (cancelledLock) {
			try {
				cacheManager.cleanupUnmanagedFiles();
				client.cancelled("");
			} finally {
				this.cancelled = false;
				setBusy(false);
			}
		}
	}

	public void checkCancelled() throws RemoteException, CancelledException {
		synchronized (cancelledLock) {
			if (cancelled) {
				throw new CancelledException();
			}
		}
	}

	/**
	 * Continues deployment for the case when front-end lacks some local files
	 */
	public void copyFromCache() {
		// Builds a new instance folder from cache. The structure is registered with the folder's
		// relative path, and every structure file must have a cache entry; if the counts differ,
		// the RuntimeException leaves this method before copying starts.
		setBusy(true);
		File dir = installationConnector.createInstanceDir();

		try {
			cacheManager.saveClientStructure(structure, serverConnector.getServerURL().toExternalForm(), installationConnector.getRelativePath(dir));
			CachedFileSet cachedFileSet = cacheManager.getCacheSetForClientStructure(structure);
			if (cachedFileSet.getPaths().size() != structure.getAllFiles().size()) {
				throw new RuntimeException("Failed to launch another client instance: some files are missing for copying");
			}
			try {
				client.fileCopyStarted();
				long progress = 0;
				for (ClientFile file : structure.getAllFiles()) {
					checkCancelled();
					installationConnector.copyCachedFile(cachedFileSet.getEntry(FileEntry.fromFileDescriptor(file)), dir);
					installationConnector.applyPermissions(file, dir);
					// Progress is the running total of file sizes. For example, files of 100 and
					// 300 out of 400 report 100 and then 400.
					progress += file.getData().size;
					client.filesCopyProgress(file.getPath(), progress, structure.getTotalSize());
				}
				client.versionCopied(dir);
			} catch (CancelledException e) {
				fireCancelled(e);
			} catch (Exception e) {
				LOG.error("Failed to launch another client instance", e);
				// A FileSystemException as the cause is reported as not enough space; any other
				// failure is reported with its message.
				if(e.getCause() instanceof FileSystemException){
					client.error(Messages.getInstance().getMessage("INSTANCE_LAUNCH_NOT_ENOUGH_SPACE"), 0);
				} else {
					client.error(Messages.getInstance().getMessage("INSTANCE_LAUNCH_FAIL", e.getMessage()), 0);
				}
			}
		} catch (RemoteException e){
			LOG.error("Error calling remote instance", e);
		}
	}

    /**
     * The file content is read from the source's stream by the installation connector, and its
     * return value is passed back as is.
     */
    public String saveFileToCache(ClientFile file, FileSource fileSource, IterableActionListener actionListener) throws RemoteException {
        return installationConnector.installFile(file, fileSource.getInputStream(), actionListener);
    }

	public File getRootLocation() {
		return installationConnector.getHomeDir();
	}

	public boolean isUpdatesEnabled() {
		return updatesEnabled;
	}

    public void removeFile(String fileLocation) {
        installationConnector.deleteFile(fileLocation);
	}

    public void addFile(FileEntry fileEntryByFileDescriptor, String realPath) {
        cacheManager.addFile(fileEntryByFileDescriptor, realPath);
    }

    public void tryContinue() throws RemoteException{
        // Deferred work is handled in ClientUpdaterWrapper; this implementation has none.
        throw new UnsupportedOperationException("Can't call tryContinue on ClientUpdaterImpl");
    }

	/**
	 * Blocks until busy is cleared. An interrupt also ends the wait, even if busy is still set.
	 */
	public void waitWhileBusy() throws RemoteException {
		long start = System.currentTimeMillis();
        synchronized (busyLock) {
            while(busy){
            	try {
					busyLock.wait(60*1000); // wake up each minute to see if nobody has forgot unlock us!
				} catch (InterruptedException e) {
					// TODO: Подумать нужно ли выходить из ожиданиях или просто игнорировать это
                    break;
				}
            }
		}
		// The log line reports the total time spent waiting, including any timed wake-ups.
		LOG.debug("Waited " + (System.currentTimeMillis() - start)+" ms while updater was busy");
	}

	@Override
	public void tryReuseFolder() throws RemoteException {
		// If the structure has no folder in the cache, a new one is copied. If its folder is the
		// running one, jars load in place. Otherwise the listener gets that folder under the
		// installation root. With updates off, jars always load in place.
		if(isUpdatesEnabled()) {
            String subFolderId = cacheManager.findPathForClientStructure(structure);
            if (subFolderId == null) {// if folder is not found in deployment cache
            	LOG.info("COPY/COPY/COPY");
                copyFromCache();

            } else {
            	try {
            		if (subFolderId.equals(installationConnector.getRuntimeId())) {
            			// if the folder is root folder then loading libraries and launching embedded client
            			LOG.info("Path "+ subFolderId+" is root. Loading jars");
            			loadJars();
            		} else {
            			// if not then launching responsible jars as separate process
            			LOG.info("Path "+ subFolderId+" is not root. Restarting PAM Client from new subfolder");
            			String p = FileSystemInstallationConnector.getInstallationRoot().getCanonicalPath() + File.separator + subFolderId;
            			File dir = new File(p);
            			client.versionCopied(dir);
            		}
            	} catch (IOException e) {
					// A failure while resolving the folder path is only logged; the listener is
					// not told.
					LOG.error("Error during path conversion: ", e);
				}
            }
        }else{
            LOG.info("Update is turned off. Loading jars");
            loadJars();
        }
	}

	/**
	 * Listener wrapper that ties callbacks to this updater's state. Final callbacks clear busy
	 * before forwarding. newVersionAvailable, restartRequest and versionIsActual also check for a
	 * pending cancel and call fireCancelled instead of forwarding. All other callbacks pass
	 * straight through.
	 */
	private class UpdaterListenerWrapper implements UpdaterListener {

        private final UpdaterListener delegate;

        public UpdaterListenerWrapper(UpdaterListener delegate) {
			this.delegate = delegate;
		}
		@Override
		public void startCheckForUpdate() throws RemoteException {
            delegate.startCheckForUpdate();
		}

		@Override
		public void newVersionAvailable(UpdateDiff diff) throws RemoteException {
            // Busy is cleared before the cancel check; on cancel, fireCancelled clears it again
            // and resets the flag.
            setBusy(false);
			try {
				checkCancelled();
	            delegate.newVersionAvailable(diff);
			} catch (CancelledException e) {
				fireCancelled(e);
			}
		}

		@Override
		public void validationOfClientFiles() throws RemoteException {
            delegate.validationOfClientFiles();
		}

		@Override
		public void switchFromCacheRequest() throws RemoteException {
            delegate.switchFromCacheRequest();
		}

		@Override
		public void restartRequest(Version restartingFrom, Version restartingTo) throws RemoteException {
            setBusy(false);
			try {
				checkCancelled();
				delegate.restartRequest(restartingFrom, restartingTo);
			} catch (CancelledException e) {
				fireCancelled(e);
			}
		}

		@Override
		public void restartInitiated(String[] startupLine, File workDir) throws RemoteException {
			delegate.restartInitiated(startupLine, workDir);
		}

		@Override
		public void versionIsActual() throws RemoteException {
            setBusy(false);
			try {
				checkCancelled();
				delegate.versionIsActual();
			} catch (CancelledException e) {
				fireCancelled(e);
			}
		}

		@Override
		public void updatingStarted() throws RemoteException {
            delegate.updatingStarted();
		}

		@Override
		public void updatingProgress(String filename, long uploaded, long total) throws RemoteException {
            delegate.updatingProgress(filename, uploaded, total);
		}

		@Override
		public void fileCopyStarted() throws RemoteException {
            delegate.fileCopyStarted();
		}

		@Override
		public void filesCopyProgress(String filename, long copied, long total) throws RemoteException {
            delegate.filesCopyProgress(filename, copied, total);
		}

		@Override
		public void notEnoughSpace(long requestedSpace, long freeSpace) throws RemoteException {
            setBusy(false);
            delegate.notEnoughSpace(requestedSpace, freeSpace);
		}

		@Override
		public void error(String message, int type) throws RemoteException {
            setBusy(false);
            delegate.error(message, type);
		}

		@Override
		public void cancelled(String reason) throws RemoteException {
            delegate.cancelled(reason);
		}

		@Override
		public void versionCopied(File workDir) throws RemoteException {
            setBusy(false);
            delegate.versionCopied(workDir);
		}

		@Override
		public void incompatible(String reason, List processes) throws RemoteException {
            setBusy(false);
            delegate.incompatible(reason, processes);
        }

		@Override
		public void entryPointReady(List classPath) throws RemoteException {
            delegate.entryPointReady(classPath);
		}

		@Override
		public void restartApproved(boolean approved) throws RemoteException {
            delegate.restartApproved(approved);
		}

		@Override
		public boolean acceptLicense(String licenseText) throws RemoteException {
			return delegate.acceptLicense(licenseText);
		}
	}
}
