/*
 * Manages a client installation on the local file system for the updater. A single instance,
 * created once by an initialize method and read by the static getters, holds the root folder and
 * its cache, instances and temp subfolders. Downloaded files are streamed into the cache under
 * their path plus a hex checksum suffix and checked against the expected checksum and size. They
 * are then moved between the cache and the installation folder by rename, with a copy fallback.
 * Steps that cannot be done now go into a shared queue of deferred operations, which can be
 * written to a properties file and detected later. A lock file in temp, with a .port file beside
 * it, marks a running installation, and the same kind of lock decides whether old instance folders
 * may be removed.
 */
package com.ca.client.updater;

import com.ca.client.proxy.pac.CalendarSource;
import com.ca.client.updater.connectors.DeferredFileOperation;
import com.ca.client.updater.connectors.Operation;
import com.ca.client.updater.connectors.PortException;
import com.ca.client.updater.model.ClientFile;
import com.ca.client.updater.model.ClientStructure;
import com.ca.client.updater.model.FileData;
import com.ca.client.updater.model.Version;
import com.ca.client.updater.xml.CacheMetaXml;
import com.ca.client.updater.xml.CachedStructures;
import com.ca.client.updater.xml.StructureException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.rmi.RemoteException;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class FileSystemInstallationConnector implements ClientUpdaterApi {
    public static final String AZURE_AD_COOKIES = "capam_client_azuread_cookies";
    private static final transient Logger LOGGER = LoggerFactory.getLogger(FileSystemInstallationConnector.class);
    private static final String LAX_EXTENSION = ".lax";

    /**
     * The one instance created by initialize. The static getters dereference it, so initialize
     * must have run before any of them is called.
     */
    private static transient FileSystemInstallationConnector INSTANCE = null;

    public static final String CACHE_DIR_NAME = "cache";
    public static final String WEB_CACHE_DIR_NAME = "web-cache";
    public static final String TEMP_DIR_NAME = "temp";
    public static final String VERSION_FILE_NAME = "version";
    public static final String CACHE_META_FILE_NAME = ".cache.meta";
    public static final String DEFERRED_OPERATIONS_FILE_NAME = "deferred_operations";
    private static final String LOCK_FILE_NAME = ".lock";
    private static final String PORT_FILE_NAME = ".port";
    public static final String INSTANCES_DIR_NAME = "instances";
    private static final String UPDATE_FILE_NAME = "update";
    private static final String FALSE_VALUE = "false";

    /**
     * Installation folder that every relative resource path is resolved against. cacheDir,
     * instancesDir and tempDir are its cache, instances and temp children.
     */
    private final File root;
    private final File cacheDir;
    private final File instancesDir;
    private final File tempDir;
    /**
     * Operations that could not be done in place, kept in the order they were queued. moveToCache,
     * moveFromCache and deleteFile add to it, moveFromCache prunes it, saveDeferredOperations
     * persists it and clearDeferredOperations empties it. The synchronized wrapper guards single
     * adds and removes.
     */
    private final List deferredOperations = Collections.synchronizedList(new ArrayList());
    private final ByteSinkProvider checksumProvider;
    /**
     * Installation lock taken by lockInstallation and kept open until unlockInstallation. It is
     * null while no lock is held.
     */
    private FileLock lock;
    private final CalendarSource calendarSource;

    /**
     * Creates the single instance. A second call throws IllegalStateException whatever its
     * arguments. With createDirs false, the cache, instances and temp folders are only named, not
     * created.
     */
    public static synchronized FileSystemInstallationConnector initialize(File root, ByteSinkProvider checksumProvider,
                                                                          CalendarSource calendarSource,
                                                                          boolean createDirs) {
        if (INSTANCE != null) {
            throw new IllegalStateException("FileSystemInstallationConnector already initialized. Use getInstance instead");
        }

        INSTANCE = new FileSystemInstallationConnector(root, checksumProvider, calendarSource, createDirs);

        return INSTANCE;
    }

    /**
     * Same as initialize with createDirs set to true, so any missing subfolders of the three are
     * created.
     */
    public static synchronized FileSystemInstallationConnector initializeWithDefaultLock(File root,
                                                                                         ByteSinkProvider checksumProvider,
                                                                                         CalendarSource calendarSource) {
        return initialize(root, checksumProvider, calendarSource, true);
    }

    /**
     * Finds the root with detectClientRoot, then initializes with the subfolders created.
     */
    public static synchronized FileSystemInstallationConnector initializeFromClass(ByteSinkProvider bsp,
                                                                                   CalendarSource calendarSource) {
        File r = detectClientRoot(FileSystemInstallationConnector.class);
        return initializeWithDefaultLock(r, bsp, calendarSource);
    }

    /**
     * Reads the version file through the stored instance, so it throws NullPointerException if no
     * initialize call has run.
     */
    public static Version getClientVersion() {
        return  FileSystemInstallationConnector.INSTANCE.getVersion();
    }

    public static File getRootDirectory() {
        return INSTANCE.root;
    }

    /**
     * Climbs from the current root to the installation that owns it. While the root sits in a
     * folder named instances whose parent has temp/.lock, that parent becomes the root. For
     * example, /opt/client/instances/123 with /opt/client/temp/.lock present yields /opt/client.
     * Without that lock file, or for a root not under instances, the current root comes back
     * unchanged.
     */
    public static File getInstallationRoot() {
        File root = getRootDirectory();

        while (true) {
            File parent = root.getParentFile();
            if (parent == null || !INSTANCES_DIR_NAME.equals(parent.getName())) {
                break;
            }

            File grand = parent.getParentFile();
            // The lock file check keeps a folder that merely happens to be named instances from
            // being taken for an installation's instances folder.
            if (grand == null || !new File(grand.getAbsolutePath() + File.separator + TEMP_DIR_NAME, LOCK_FILE_NAME ).exists()) {
                break;
            }

            root = grand;
        }

        return root;
    }

    private FileSystemInstallationConnector(File root, ByteSinkProvider checksumProvider,
                                            CalendarSource calendarSource, boolean createDirs) {
        this.root = root;
        this.checksumProvider = checksumProvider;
        this.calendarSource = calendarSource;
        this.cacheDir = getOrCreateDirectory(this.root, CACHE_DIR_NAME, createDirs);
        this.instancesDir = getOrCreateDirectory(this.root, INSTANCES_DIR_NAME, createDirs);
        this.tempDir = getOrCreateDirectory(this.root, TEMP_DIR_NAME, createDirs);

        LOGGER.info("Client ROOT set to " + root.getAbsolutePath());
    }

    /**
     * Uses mkdir, not mkdirs, so the root itself must already exist. A failed mkdir is ignored and
     * the File is returned anyway.
     */
    private static File getOrCreateDirectory(File root, String dir, boolean createDirs) {
        File ret = new File(root, dir);
        if (createDirs && !ret.exists()) {
            ret.mkdir();
        }
        return ret;
    }

    /**
     * Uses the CLIENT_ROOT environment variable when it is set. Otherwise it takes the location
     * this class was loaded from, URL-decoded so that escapes such as %20 become real characters.
     * A jar location is a file, so its folder is taken; a classes folder is used as it is.
     */
    private static File detectClientRoot(Class loadClass) {
        File dir;

        final Map env = System.getenv();
        if (env.containsKey("CLIENT_ROOT")) {
            dir = new File(System.getenv("CLIENT_ROOT"));
        } else {
            final CodeSource cs = loadClass.getProtectionDomain().getCodeSource();
            final URL loc = cs.getLocation();
            try {
                dir = new File(URLDecoder.decode(loc.getPath(), "utf8"));
            } catch (UnsupportedEncodingException ex) {
                // If the charset name is refused, the raw URL path is used without decoding.
                LOGGER.warn("Fallback used", ex);
                dir = new File(loc.getPath());
            }

            if (!dir.isDirectory()) {
                dir = dir.getParentFile();
            }
        }
        LOGGER.trace("Client ROOT autodetected as " + dir.getAbsolutePath());
        return dir;
    }

    /**
     * Only the first line of the version file counts, and it is trimmed before parsing. A missing
     * or empty file gives Version.UNDEFINED instead of an error.
     */
    @Override
    public Version getVersion() {
        try (Scanner scanner = new Scanner(new File(root, VERSION_FILE_NAME))){
            if (scanner.hasNextLine()) {
                return Version.parse(scanner.nextLine().trim());
            }
            LOGGER.error("Detection client version failed. Empty version file.");
            return Version.UNDEFINED;
        } catch (FileNotFoundException ex) {
            LOGGER.error("Detection client version failed. Reason: " + ex);
            return Version.UNDEFINED;
        }
    }

    /**
     * Returns null for a missing resource and a buffered stream otherwise. The caller must close
     * that stream.
     */
    @Override
    public InputStream openResource(String resource) {
        File f = new File(root, resource);

        if (!f.exists()) {
            return null;
        }

        try {
            FileInputStream fileInputStream = new FileInputStream(f);

            return new BufferedInputStream(fileInputStream);
        } catch (FileNotFoundException ex) {
            throw new RuntimeException("Can not open file " + f.getAbsolutePath(), ex);
        }
    }

    /**
     * Streams the input into the cache under the name from buildCacheFileName, feeds the same
     * bytes to a fresh checksum sink and reports each chunk length to the listener. Checksum and
     * total size are compared only after the whole stream is read, checksum first. The return
     * value is relative to root: path lib/a.jar with checksum 255 gives cache/lib/a.jar.ff. Every
     * failure is reported to the listener and rethrown wrapped in a RuntimeException.
     */
    @Override
    public String installFile(ClientFile file, InputStream is, IterableActionListener actionListener) {
        OutputStream fOut = null;
        File targetFile = null;

        String targetPath = buildCacheFileName(file.getPath(), file.getData());
        try {
            targetFile = resolveInside(cacheDir, targetPath);
            // Parent folders are created first so nested paths such as lib/a.jar can be written.
            if (!targetFile.exists()) {
                targetFile.getParentFile().mkdirs();
                targetFile.createNewFile();
            }
            fOut = new FileOutputStream(targetFile);

            byte[] buf = new byte[2048];
            int len;
            long total = 0;
            final ByteSink s = checksumProvider.getSink();
            // read returns -1 at end of stream, so the loop ends only there. A zero-length read
            // adds nothing to the total.
            while ((len = is.read(buf)) >= 0) {
                total += len;
                fOut.write(buf, 0, len);
                s.writeBytes(buf, 0, len);
                actionListener.item((long) len);
            }
            // The stream is closed before the checks so that the finished file is on disk. Setting
            // it to null keeps the finally block from closing it a second time.
            fOut.close();
            fOut = null;

            if (!s.toBigInteger().equals(file.getData().checksum)) {
                throw new RuntimeException("File '" + file.getPath() + "' was received with wrong checksum '" + file.getData().checksum + "'");
            }

            if (total != file.getData().size) {
                throw new RuntimeException("File '" + file.getPath() + "' was received with wrong size '" + file.getData().size + "'");
            }

            actionListener.success(file.getPath());

            return CACHE_DIR_NAME + File.separator + targetPath;
        } catch (Exception ex) {
            LOGGER.error("File updating failed. File " + targetPath, ex);
            // A rejected or cut-off copy must not stay under its checksum name, where listFiles
            // would take it for a valid cached file.
            if (targetFile != null) {
                targetFile.delete();
            }
            try {
                actionListener.fail(ex);
            } catch (RemoteException remoteEx) {
                LOGGER.error("Error calling instance", remoteEx);
            }
            throw new RuntimeException("Error occurred during replacing file '" + file.getPath() + "'", ex);
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException ex) {
                    LOGGER.warn("Failed to close file " + targetPath);
                }
            }
        }
    }

    @Override
    public void applyPermissions(ClientFile file) {
        applyPermissions(file, this.root);
    }

    /**
     * Reads the chmod attribute as a decimal number whose hundreds, tens and ones digits hold the
     * owner, group and others bits. For 755, 755/100 = 7 gives owner read, write and execute,
     * 755%100/10 = 5 gives group read and execute, and 755%10 = 5 gives others the same. Without
     * the attribute or the file, nothing changes. A non-numeric value throws
     * NumberFormatException.
     */
    @Override
    public void applyPermissions(ClientFile file, File folder) {
        final String chmod = (String)file.getAttributes().get(ClientStructure.CHMOD_KEY);
        if (chmod != null) {
            LOGGER.trace("CHMOD " + file.getPath() + " " + chmod);
            Set<PosixFilePermission> chmodPermissions = new HashSet<>();
            int chmodInt = Integer.parseInt(chmod);
            int last = chmodInt / 100;
            if ((last & 4) != 0) {
                chmodPermissions.add(PosixFilePermission.OWNER_READ);
            }
            if ((last & 2) != 0) {
                chmodPermissions.add(PosixFilePermission.OWNER_WRITE);
            }
            if ((last & 1) != 0) {
                chmodPermissions.add(PosixFilePermission.OWNER_EXECUTE);
            }
            last = chmodInt % 100 / 10;
            if ((last & 4) != 0) {
                chmodPermissions.add(PosixFilePermission.GROUP_READ);
            }
            if ((last & 2) != 0) {
                chmodPermissions.add(PosixFilePermission.GROUP_WRITE);
            }
            if ((last & 1) != 0) {
                chmodPermissions.add(PosixFilePermission.GROUP_EXECUTE);
            }
            last = chmodInt % 10;
            if ((last & 4) != 0) {
                chmodPermissions.add(PosixFilePermission.OTHERS_READ);
            }
            if ((last & 2) != 0) {
                chmodPermissions.add(PosixFilePermission.OTHERS_WRITE);
            }
            if ((last & 1) != 0) {
                chmodPermissions.add(PosixFilePermission.OTHERS_EXECUTE);
            }
            // The path must stay inside folder before anything is touched.
            File validatedFile = resolveInside(folder, file.getPath());
            LOGGER.trace("MOD VALIDATION " + validatedFile.getAbsolutePath());
            if (validatedFile.exists()) {
                LOGGER.trace("File exists " + validatedFile.getAbsolutePath());
                try {
                    // Permissions are written only when they differ from the current ones, which
                    // are read without following symbolic links.
                    if (!chmodPermissions.equals(
                            Files.getPosixFilePermissions(validatedFile.toPath(), LinkOption.NOFOLLOW_LINKS))) {

                        LOGGER.trace("CHMOD " + file.getPath() + " "
                                + Arrays.toString(new ArrayList(chmodPermissions).toArray()));

                        Files.setPosixFilePermissions(validatedFile.toPath(), chmodPermissions);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    throw new RuntimeException("Error changing file permissions '" + file.getPath() + "'", ex);
                }
            }
        }
    }

    /**
     * Returns 0 for a missing resource and the length in bytes otherwise.
     */
    public long getFileSize(String resource) {
        final File f = new File(root, resource);

        if (!f.exists()) {
            return 0;
        }

        return f.length();
    }

    /**
     * Normalizes base and base joined with child, and throws IllegalArgumentException when the
     * result leaves base. For example, child a/../../b normalizes to a path beside base and is
     * refused. On success it returns File(base, child) as given, not the normalized path.
     */
    private static File resolveInside(File base, String child) {
        Path basePath = base.toPath().toAbsolutePath().normalize();
        Path targetPath = basePath.resolve(child).normalize();
        if (!targetPath.startsWith(basePath)) {
            throw new IllegalArgumentException("Path '" + child + "' is outside of " + base.getAbsolutePath());
        }
        return new File(base, child);
    }

    /**
     * Appends a dot and the lowercase hex checksum, so lib/a.jar with checksum 255 gives
     * lib/a.jar.ff. collectCachedFiles splits names at the last dot, so this naming must stay in
     * step with it.
     */
    private String buildCacheFileName(String fileName, FileData fd) {
        StringBuilder cacheFileName = new StringBuilder(fileName).append(".").append(fd.checksum.toString(16));
        return cacheFileName.toString();
    }

    /**
     * Moves a file from its current place under root into the cache under its checksum name. It
     * returns the new root-relative path, or null when the source is missing. When the move can't
     * be done now, it queues a delete of the cache entry followed by a rename into it and returns
     * the old path, so the caller still knows where the file is.
     */
    @Override
    public String moveToCache(CachedFile file) {
        String cacheFileName = buildCacheFileName(file.getFile().getPath(), file.getFile().getFileData());
        File source = new File(root, file.getCachedPath());
        if (!source.exists()) {
            return null;
        }
        File sourceParent = source.getParentFile();

        File destination = resolveInside(cacheDir, cacheFileName);
        // An existing cache entry with the same name is removed first. If it can't be removed, the
        // whole move is left to the deferred queue.
        if (destination.exists()) {
            if (!destination.delete()) {
                this.deferredOperations.add(DeferredFileOperation.deleteFile(CACHE_DIR_NAME + File.separator + cacheFileName));
                this.deferredOperations.add(DeferredFileOperation.renameFile(file.getCachedPath(), CACHE_DIR_NAME + File.separator + cacheFileName));
                return file.getCachedPath();
            }
            destination = new File(cacheDir, cacheFileName);
        }

        File dirs = destination.getParentFile();
        dirs.mkdirs();

        // Handle runtime-components
        if (file.getFile().getPath().startsWith(RUNTIME_PREFIX)) {
            try {
                Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                this.deferredOperations.add(DeferredFileOperation.deleteFile(file.getCachedPath()));
                return CACHE_DIR_NAME + File.separator + cacheFileName;
            } catch (IOException ex) {
                LOGGER.warn("Cannot copy file.", ex);
                this.deferredOperations.add(DeferredFileOperation.deleteFile(CACHE_DIR_NAME + File.separator + cacheFileName));
                this.deferredOperations.add(DeferredFileOperation.renameFile(file.getCachedPath(), CACHE_DIR_NAME + File.separator + cacheFileName));
                return file.getCachedPath();
            }
        }

        // When rename fails, a copy is tried, and deleting the source is queued instead of done
        // now.
        if (!source.renameTo(destination)) {
            //try to copy instead
            try {
                Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                this.deferredOperations.add(DeferredFileOperation.deleteFile(file.getCachedPath()));
                return CACHE_DIR_NAME + File.separator + cacheFileName;
            } catch (IOException ex) {
                LOGGER.warn("Cannot copy file.", ex);
                this.deferredOperations.add(DeferredFileOperation.deleteFile(CACHE_DIR_NAME + File.separator + cacheFileName));
                this.deferredOperations.add(DeferredFileOperation.renameFile(file.getCachedPath(), CACHE_DIR_NAME + File.separator + cacheFileName));
                return file.getCachedPath();
            }
        }

        // After a real rename the source folder may be left empty, so empty folders are removed up
        // toward root.
        deleteEmptyParents(sourceParent);

        return CACHE_DIR_NAME + File.separator + cacheFileName;
    }

    /**
     * Reverse of moveToCache: puts a cached file at its installation path under root and returns
     * that path, or returns the cached path when the work was queued. A destination that won't
     * delete is first renamed aside into the cache as tmp. plus the checksum in decimal. Only if
     * that rename also fails are a delete and a rename queued.
     */
    @Override
    public String moveFromCache(CachedFile file) {
        File source = new File(root, file.getCachedPath());
        File sourceParent = source.getParentFile();
        File destination = resolveInside(root, file.getFile().getPath());

        if (destination.exists()) {
            if (!destination.delete()) {
                if (!destination.renameTo(new File(cacheDir, "tmp." + file.getFile().getFileData().checksum))) {
                    this.deferredOperations.add(DeferredFileOperation.deleteFile(file.getFile().getPath()));
                    this.deferredOperations.add(DeferredFileOperation.renameFile(file.getCachedPath(), file.getFile().getPath()));
                    return file.getCachedPath();
                }
            }
            destination = new File(root, file.getFile().getPath());
        }

        File dirs = destination.getParentFile();
        dirs.mkdirs();

        if (!source.renameTo(destination)) {
            //try to copy instead
            try {
                Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                this.deferredOperations.add(DeferredFileOperation.deleteFile(file.getCachedPath()));
                return file.getFile().getPath();
            } catch (IOException ex) {
                LOGGER.warn("Cannot copy file.", ex);
                this.deferredOperations.add(DeferredFileOperation.deleteFile(file.getFile().getPath()));
                this.deferredOperations.add(DeferredFileOperation.renameFile(file.getCachedPath(), file.getFile().getPath()));
                return file.getCachedPath();
            }
        }

        deleteEmptyParents(sourceParent);
        // Once the file is in place, queued operations on that path are dropped, so replaying the
        // queue later won't delete or overwrite it.
        removeDeferredFor(file.getFile().getPath());

        return file.getFile().getPath();
    }

    /**
     * Drops every queued operation whose getFilePath equals filepath; other entries keep their
     * order.
     */
    private void removeDeferredFor(String filepath) {
        for (Iterator it = this.deferredOperations.iterator(); it.hasNext();) {
            if (filepath.equals(((DeferredFileOperation) it.next()).getFilePath())) {
                it.remove();
            }
        }
    }

    /**
     * Deletes dir if it is an empty directory and neither the cache nor root, then repeats with
     * its parent. It stops at the first non-empty folder, at cache or root, or when a delete
     * fails. For example, once cache/lib/x/a.jar.ff is gone from an otherwise empty tree, x and
     * then lib are deleted and the walk stops at cache.
     */
    private void deleteEmptyParents(File dir) {
        if (dir.isDirectory() && dir.listFiles().length == 0 && !dir.equals(this.cacheDir) && !dir.equals(this.root)) {
            File parentFile = dir.getParentFile();
            if (dir.delete()) {
                deleteEmptyParents(parentFile);
            }
        }
    }

    /**
     * Rebuilds the list by scanning the cache on every call and returns it unmodifiable.
     */
    @Override
    public Collection listFiles() {
        ArrayList<CachedFile> ret = new ArrayList<>();
        collectCachedFiles(cacheDir, "", ret);
        return Collections.unmodifiableList(ret);
    }

    /**
     * Walks the cache recursively, with pfx holding the folder path so far, and turns file names
     * back into entries by splitting at the last dot. For example, lib/a.jar.ff gives path
     * lib/a.jar and checksum 255, with the size taken from the file length. Names with no dot,
     * only a leading dot or a trailing dot are skipped. A suffix that isn't hex makes BigInteger
     * throw NumberFormatException.
     */
    private void collectCachedFiles(File cDir, String pfx, List cf) {
        for (final File f : cDir.listFiles()) {
            if (f.isDirectory()) {
                collectCachedFiles(f, pfx + f.getName() + File.separator, cf);
            } else {
                String fn = f.getName();
                int lastDot = fn.lastIndexOf('.');
                if (lastDot > 0 && lastDot < fn.length() - 1) {
                    String path = fn.substring(0, lastDot);
                    String cksumStr = fn.substring(lastDot + 1);
                    BigInteger checksum = new BigInteger(cksumStr, 16);
                    FileEntry e = new FileEntry(pfx + path, new FileData(f.length(), checksum), false);
                    cf.add(new CachedFile(e, CACHE_DIR_NAME + File.separator + pfx + fn));
                }
            }
        }
    }

    /**
     * Reads .cache.meta from root. A missing file yields an empty list, while parse or read
     * failures become StructureException.
     */
    @Override
    public List loadCachedStructures() throws StructureException {
        File metaFile = new File(root, CACHE_META_FILE_NAME);
        if (!metaFile.exists()) {
            LOGGER.warn("Cache meta configuration not found.");
            return new ArrayList();
        }

        InputStream fin = null;
        try {
            fin = new FileInputStream(metaFile);
            return CachedStructures.parseEntries(CacheMetaXml.read(fin));
        } catch (ParserConfigurationException | SAXException | IOException ex) {
            throw new StructureException(ex);
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException ex) {
                    LOGGER.warn("Closing stream", ex);
                }
            }
        }
    }

    /**
     * Overwrites .cache.meta with lst, written through StructureXmlWriter. Configuration,
     * transform and open failures become StructureException.
     */
    @Override
    public void saveCachedStructures(List lst) throws StructureException {
        File metaFile = new File(root, CACHE_META_FILE_NAME);
        OutputStream fout = null;
        try {
            fout = new FileOutputStream(metaFile);
            CacheMetaXml.write(new StructureXmlWriter(this, lst), fout);
        } catch (ParserConfigurationException | TransformerException | FileNotFoundException ex ) {
            throw new StructureException(ex);
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException ex) {
                    LOGGER.warn("Closing stream", ex);
                }
            }
        }
    }

    /**
     * Returns true only when the file existed and was deleted now, then removes any folders left
     * empty. A failed delete is queued and returns false. A missing file also returns false and
     * queues nothing.
     */
    @Override
    public boolean deleteFile(String resource) {
        File target = new File(root, resource);
        if (target.exists()) {
            File parent = target.getParentFile();
            boolean success = target.delete();
            if (success) {
                deleteEmptyParents(parent);
            } else {
                this.deferredOperations.add(DeferredFileOperation.deleteFile(resource));
            }
            return success;
        } else {
            return false;
        }
    }

    /**
     * Free bytes on the partition that holds root.
     */
    @Override
    public long getFreeSpace() {
        return root.getFreeSpace();
    }

    @Override
    public File getHomeDir() {
        return root;
    }

    /**
     * root relative to the installation root, for example instances/123 for an instance folder.
     */
    @Override
    public String getRuntimeId() {
        return getRelativePath(root);
    }

    /**
     * Relativizes against getInstallationRoot, so f should lie under that root to get a plain
     * relative path.
     */
    @Override
    public String getRelativePath(File f) {
        return getInstallationRoot().toPath().relativize(f.toPath()).toString();
    }

    @Override
    public void clearDeferredOperations() {
        // Discards both the in-memory queue and any persisted queue from an earlier save.
        deferredOperations.clear();

        final File file = new File(root, DEFERRED_OPERATIONS_FILE_NAME);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Looks only at the in-memory queue. hasSavedDeferredOperations checks for the saved file
     * instead.
     */
    @Override
    public boolean hasDeferredOperations() {
        return !deferredOperations.isEmpty();
    }

    /**
     * Writes the queue as properties to deferred_operations under root, replacing any earlier
     * file. The size key holds the count, operation.i holds delete or rename, operation.i.file
     * holds the path, and renames add operation.i.destination. Queuing a delete of a and a rename
     * of b to c gives size=2, operation.0=delete, operation.0.file=a, operation.1=rename,
     * operation.1.file=b and operation.1.destination=c. Any failure becomes a RuntimeException.
     */
    @Override
    public void saveDeferredOperations() {
        Properties p = new SortedProperties(this);
        p.setProperty("size", String.valueOf(deferredOperations.size()));

        for (int i = 0; i < deferredOperations.size(); i++) {
            DeferredFileOperation dfo = (DeferredFileOperation) deferredOperations.get(i);
            Operation operation = dfo.getOperation();

            String namespace = "operation." + String.valueOf(i);

            // Any operation other than DELETE is written as rename.
            p.setProperty(namespace, Operation.DELETE.equals(operation) ? "delete" : "rename");
            p.setProperty(namespace + ".file", dfo.getFilePath());
            if (Operation.RENAME.equals(operation)) {
                p.setProperty(namespace + ".destination", dfo.getDestinationPath());
            }
        }

        final File file = new File(root, DEFERRED_OPERATIONS_FILE_NAME);
        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            p.store(os, null);
        } catch (Exception ex) {
            throw new RuntimeException("Error storing deferred file operations", ex);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                    LOGGER.warn("Error closing stream", ex);
                }
            }
        }
    }

    @Override
    public boolean hasSavedDeferredOperations() {
        // The file saved by saveDeferredOperations marks an interrupted update; clearing removes it.
        return new File(root, DEFERRED_OPERATIONS_FILE_NAME).exists();
    }

    /**
     * Lock files live in temp, and name is the file name there.
     */
    private FileLock lockInstance(String name, int port) throws PortException {
        File lockFile = new File(tempDir, name);

        LOGGER.debug("Locking client instance: " + lockFile.getAbsolutePath());

        return lockFile(lockFile, port);
    }

    /**
     * Creates f if needed and tries a non-blocking lock on a read-write channel. On success the
     * port is written as text into f and, when it is positive, into .port, then forced to disk.
     * The channel stays open as long as the returned lock, and callers close it through
     * lock.channel(). A port of 0 writes only the lock file. Other I/O errors become a
     * PortException carrying port -1.
     */
    private FileLock lockFile(File f, int port) throws PortException {
        try {
            LOGGER.debug("Locking " + f.getAbsolutePath());
            if (!f.exists()) {
                f.createNewFile();
            }

            final FileChannel channel = new RandomAccessFile(f, "rw").getChannel();
            FileLock fl = channel.tryLock();
            if (fl == null) {
                // A null from tryLock means another process holds the lock. Its port is read from
                // the .port file so the caller can reach the running instance. The channel holds no
                // lock, so it is closed.
                channel.close();
                throw new PortException("File is locked " + f.getAbsolutePath(), readPortFile());
            }

            channel.write(Charset.defaultCharset().encode(CharBuffer.wrap(String.valueOf(port))));
            if (port > 0) {
                writePortFile(port);
            }

            channel.force(false);

            return fl;
        } catch (IOException ex) {
            throw new PortException("File is locked by another process " + f.getAbsolutePath(), ex,-1);
        }
    }

    /**
     * Probes a lock file in temp without keeping the lock. It returns false when the file is
     * missing or the lock can be taken, releasing it at once, and true when another holder refuses
     * it. An I/O error also counts as held.
     */
    private boolean isLockHeld(String name) {
        try {
            final File file = new File(tempDir, name);

            LOGGER.debug("Validation of file lock " + file.getAbsolutePath());

            if (!file.exists()) {
                return false;
            }

            file.createNewFile();
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                FileLock fl = raf.getChannel().tryLock();
                if (fl == null) {
                    return true;
                }

                fl.release();

                return false;
            }
        } catch (IOException ex) {
            LOGGER.error("Error detecting of file lock " + name, ex);
            return true;
        }
    }

    @Override
    public void lockInstallation(int port) throws PortException {
        // Takes and keeps the installation lock. port is written to the lock files.
        // unlockInstallation releases it.
        this.lock = lockInstance(LOCK_FILE_NAME, port);
    }

    /**
     * Probes the same .lock file in temp that lockInstallation holds.
     */
    @Override
    public boolean isInstallationLocked() {
        return isLockHeld(LOCK_FILE_NAME);
    }

    @Override
    public void copyCachedFile(CachedFile file, File outputDirectory) {
        // Copies rather than moves, so the cached file stays. Unlike moveFromCache, an undeletable
        // destination fails at once.
        File cached = new File(root, file.getCachedPath());
        // The destination must stay inside outputDirectory. Its path inside is the file's
        // installation path.
        File destination = resolveInside(outputDirectory, file.getFile().getPath());

        if (destination.exists()) {
            if (!destination.delete()) {
                throw new RuntimeException("File con not be deleted " + destination.getAbsolutePath());
            }
            destination = new File(outputDirectory, file.getFile().getPath());
        }

        File dirs = destination.getParentFile();
        dirs.mkdirs();

        try {
            Files.copy(cached.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        } catch (IOException ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * Names a new folder under instances after the calendar time, counted as milliseconds since
     * the start of the year. For example, day 2 at 03:04:05.006 gives
     * ((((2*24+3)*60+4)*60+5)*1000+6 = 183845006. If a folder of that name exists, the number is
     * raised by one until a free name is found, so names already taken, including ones from an
     * earlier year, are skipped.
     */
    @Override
    public File createInstanceDir() {
        Calendar cal = calendarSource.getCalendar();
        // The long cast matters: a late day of the year, such as 366, gives about 3.16e10
        // milliseconds, which overflows int.
        long n =
                (((((long) cal.get(Calendar.DAY_OF_YEAR) * 24 +
                        cal.get(Calendar.HOUR_OF_DAY)) * 60 +
                        cal.get(Calendar.MINUTE)) * 60 +
                        cal.get(Calendar.SECOND)) * 1000 +
                        cal.get(Calendar.MILLISECOND));

        for (; true; n++) {
            File ret = new File(instancesDir, Long.toString(n));
            if (ret.exists()) {
                continue;
            }
            ret.mkdirs();
            return ret;
        }
    }

    /**
     * With caching disabled, every entry in instances is removed. Otherwise only entries whose
     * last-modified time is older than the maximum age go, and a maximum of 0 days means no age
     * limit. For 7 days the limit is 604800000 ms. Plain files are deleted directly; folders go
     * through cleanInstanceDirectory, which keeps a folder whose lock is still held.
     */
    @Override
    public void cleanupInstances(CacheConfiguration
                                    cacheConfiguration) {
        long currentTime = System.currentTimeMillis();

        boolean enabled = cacheConfiguration.isEnabled();
        long maxAgeMillis = TimeUnit.DAYS.toMillis(cacheConfiguration.getMaxAgeDays());
            for (File f : instancesDir.listFiles()) {
                // && binds tighter than ||, so the age test applies only while caching is enabled.
                if (!enabled || maxAgeMillis != 0 && currentTime - f.lastModified() > maxAgeMillis) {
                    if (f.isFile()) {
                        f.delete();
                    }
                    if (f.isDirectory()) {
                        cleanInstanceDirectory(f);
                    }
                }
            }
    }

    /**
     * Edits the first .lax file found under root when that file doesn't already mention channel.
     * The first text that starts with runtime- and runs up to a slash, backslash or line end is
     * taken as the old runtime name, and every occurrence of it is replaced with channel. For
     * example, with a line ending in runtime-8/bin/java and channel runtime-11, runtime-8 becomes
     * runtime-11. I/O errors are logged, not thrown.
     */
    @Override
    public void replaceJreReferences(String channel) {
        try {
            String laxFile = findLaxFile(root.toPath());
            if (laxFile != null) {
                Path path = Paths.get(laxFile);
                String content = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);

                if (!content.contains(channel)) {
                    LOGGER.info("Replacing references to new JRE '" + channel + "' in " + path);
                    Pattern pattern = Pattern.compile("(runtime-.+?)(\\\\|\\/|$)", Pattern.MULTILINE);
                    Matcher matcher = pattern.matcher(content);
                    if (matcher.find()) {
                        String oldRuntime = matcher.group(1);
                        LOGGER.info("Old JRE in configuration was '" + oldRuntime + ";");
                        Files.write(path, content.replace(oldRuntime, channel).getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
        } catch (IOException ex) {
            LOGGER.error("Failed to change JRE references ('" + channel + "') in installer properties");
            ex.printStackTrace();
        }
    }

    /**
     * Works on temp/web-cache under the installation root, not under the instance root. Deleting
     * the file data_2 first serves as the in-use test: the whole folder is removed only when that
     * delete succeeds, and is otherwise left alone.
     */
    public static void clearWebCache() {
        String clientTemp = FileSystemInstallationConnector.getInstallationRoot().getAbsolutePath() + File.separator + TEMP_DIR_NAME;

        String cacheLocation = clientTemp + File.separator + WEB_CACHE_DIR_NAME;

        File cacheDir = new File(cacheLocation);
        if (cacheDir.exists()) {
            File lock = new File(cacheLocation + File.separator + "data_2");

            boolean deleted = lock.delete();
            if (deleted) {
                deleteRecursively(cacheDir);
                LOGGER.info("Client Web cache was successfully cleared");
            } else {
                LOGGER.info("Client Web cache was NOT cleared because it is in use by another client process");
            }
        }
    }

    /**
     * Depth-first search that returns the path string of the first file ending in .lax, or null
     * when there is none. Directory stream order is unspecified, so with several .lax files the
     * one chosen isn't fixed.
     */
    private String findLaxFile(Path dir) throws IOException {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path entry : stream) {
                if (Files.isDirectory(entry)) {
                    String recursiveResult = findLaxFile(entry);
                    if (recursiveResult != null) {
                        return recursiveResult;
                    }
                } else if (entry.getFileName().toString().endsWith(LAX_EXTENSION)) {
                    return entry.toString();
                }
            }
        }

        return null;
    }

    /**
     * Takes the instance's own temp/.lock with port 0, so no .port file is written, and deletes
     * the folder only when that lock is obtained. A lock held by a running instance throws, and
     * the folder is kept. The lock file is still open during the recursive delete, so after
     * release the lock file, its temp folder and the instance folder are deleted once more.
     */
    private void cleanInstanceDirectory(File instanceDirectory) {
        File tmpDir = new File(instanceDirectory, TEMP_DIR_NAME);

        File file = new File(tmpDir, LOCK_FILE_NAME);
        FileLock lock = null;
        try {
            lock = lockFile(file, 0);
            deleteRecursively(instanceDirectory);
        } catch (Exception ex) {
            LOGGER.warn("Secondary instance is locked " + file.getAbsolutePath(), ex);
        } finally {
            if (lock != null) {
                try {
                    lock.release();
                    lock.channel().close();
                    file.delete();
                    tmpDir.delete();
                    instanceDirectory.delete();
                } catch (IOException ex1) {
                    LOGGER.warn("Cannot release secondary instance lock file " + file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Deletes depth-first and ignores failures, so a folder that still holds something stays.
     */
    private static void deleteRecursively(File dir) {
        for (File f : dir.listFiles()) {
            if (f.isFile()) {
                f.delete();
            }
            if (f.isDirectory()) {
                deleteRecursively(f);
            }
        }

        dir.delete();
    }

    /**
     * Overwrites temp/.port with the port as text. A failure to open the file is only logged.
     */
    private void writePortFile(int port) {
        final File portFile = new File(tempDir, PORT_FILE_NAME);
        try (PrintWriter pw = new PrintWriter(portFile)) {
            pw.print(String.valueOf(port));
        } catch (FileNotFoundException ex) {
            LOGGER.error("", ex);
        }
    }

    /**
     * Returns the first integer in temp/.port, or -1 when the file is missing.
     */
    private int readPortFile() {
        final File portFile = new File(tempDir, PORT_FILE_NAME);
        try (Scanner sc = new Scanner(portFile)) {
            return sc.nextInt();
        } catch (FileNotFoundException ex) {
            LOGGER.error("", ex);
            return -1;
        }
    }

    @Override
    public void unlockInstallation() {
        // Releases the lock from lockInstallation and closes its file. It is safe to call again once lock
        // is null.
        if (lock != null) {
            try {
                LOGGER.info("Unlocking installation folder");
                lock.release();
                lock.channel().close();
                lock = null;
            } catch (IOException ex) {
                LOGGER.error("Error unlocking file", ex);
            }
        }
    }

    @Override
    public boolean isUpdatesEnabled() {
        // Defaults to true. Only a first line exactly equal to "false" turns updates off.
        boolean updatesEnabled = true;

        final File updateFile = new File(root, UPDATE_FILE_NAME);
        // A folder named update, a missing file or a read error leaves the default of true.
        if (updateFile.exists() && !updateFile.isDirectory()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(updateFile))) {
                String firstLine = reader.readLine();
                if (FALSE_VALUE.equals(firstLine)) {
                    updatesEnabled = false;
                }
            } catch (IOException ex) {
                LOGGER.error("Error reading update file", ex);
            }
        }

        return updatesEnabled;
    }
}
