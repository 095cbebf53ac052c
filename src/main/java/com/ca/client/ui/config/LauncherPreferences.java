/*
 * Loads and saves the launcher's settings: most go to a java.util.prefs user node for the Main
 * class's package, and the heap limit goes to a settings file. The constructor reads everything
 * once into fields (address history, proxy info, general and cache configuration), and the getters
 * return those cached objects. Each save method first replaces its cached field, then writes its
 * keys and flushes, returning false instead of throwing when anything fails. The connection mode
 * is read as a side effect of loading proxy settings, and the address history is kept as a
 * Java-serialized list in one byte-array entry.
 */
package com.ca.client.ui.config;

import com.ca.Main;
import com.ca.client.proxy.ProxyConfiguration;
import com.ca.client.proxy.ProxyMode;
import com.ca.client.ui.Messages;
import com.ca.client.ui.ProxyInfo;
import com.ca.client.updater.CacheConfiguration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class LauncherPreferences.
 */
@SuppressWarnings("all")
public class LauncherPreferences {

    /**
     * The Constant logger.
     */
    private static final transient Logger logger = LoggerFactory.getLogger(LauncherPreferences.class);

    /**
     * Holds the serialized address history; it is written by addAddress and also by
     * saveCacheConfiguration.
     */
    private static final String addressKey = "xcd_address";

    /**
     * Free-form mode string read with a default of WEB while the proxy settings load.
     */
    private static final String connModeKey = "xcd_conn_mode";

    /**
     * Holds a ProxyMode constant name; any other text makes ProxyMode.valueOf throw, and loading
     * then falls back to direct.
     */
    private static final String proxyModeKey = "xcd_proxy_mode";

    /**
     * The host, port, bypass and PAC entries are all written on every proxy save whatever the
     * mode, so switching mode keeps the other mode's values.
     */
    private static final String proxyManualHostKey = "xcd_proxy_manual_host";

    private static final String proxyManualPortKey = "xcd_proxy_manual_port";

    private static final String proxyManualBypassKey = "xcd_proxy_manual_bypass";

    private static final String proxyPacUrlKey = "xcd_proxy_pac_url";

    /**
     * Saved as the text of String.valueOf, which getBoolean reads back, with false when absent.
     */
    private static final String vpnLoginKey = "xcd_xsuite_vpn_login";

    /**
     * Saved as "true"/"false" text and read with getBoolean, which defaults to true when the key
     * is absent.
     */
    private static final String cacheEnabledKey = "xcd_cache_enabled";

    /**
     * Read with getInt and a default of 0.
     */
    private static final String cacheMaxSizeKey = "xcd_cache_max_size_MB";

    private static final String clientLocaleKey = "xcd_client_locale";

    /**
     * Defaults to true when absent, so a fresh install follows the detected locale.
     */
    private static final String clientLocaleAutodetectKey = "xcd_client_locale_autodetect";

    private static final String keepInstancesEnabledKey = "xcd_keep_instances_enabled";

    /**
     * Read into the keep-instances seconds value with a default of 0.
     */
    private static final String reuseInstancesTimeKey = "xcd_reuse_instances_time";

    /**
     * History cap: addAddress drops the last, oldest entry once an insert pushes the size past it.
     */
    private static final short MAX_ADDRESSES = 10;

    /**
     * The preferences.
     */
    private final Preferences preferences;

    /**
     * The address history.
     */
    private final List<String> addressHistory;

    /**
     * The proxy configuration.
     */
    private ProxyInfo proxyConfiguration;

    /**
     * The General configuration.
     */
    private GeneralConfiguration generalConfiguration;

    /**
     * The Cache configuration.
     */
    private CacheConfiguration cacheConfiguration;

    /**
     * The connection mode.
     */
    private String connectionMode = "WEB";

    /**
     * Instantiates the launcher preferences.
     */
    public LauncherPreferences() {
        // Passes false, so the general configuration carries a heap size of 0 and the settings
        // file is never opened.
        this(false);
    }

    /**
     * Instantiates the launcher preferences.
     *
     * @param readMaxHeap read the maxHeapSize.
     */
    public LauncherPreferences(boolean readMaxHeap) {
        // The node must exist before the load calls below, which all read from it.
        preferences = Preferences.userNodeForPackage(Main.class);
        logger.trace("Loading LauncherDialogPreferences");
        // This list is kept for the object's lifetime and mutated in place by addAddress.
        addressHistory = loadAddressHistory();
        // Besides the proxy info, this call also sets connectionMode from the stored preferences.
        proxyConfiguration = loadProxyConfiguration();
        generalConfiguration = loadGeneralConfiguration(readMaxHeap);
        cacheConfiguration = loadCacheConfiguration();
    }

    /**
     * Clear all values.
     */
    @SuppressWarnings("unused")
    public void clearPreferences() {
        // Removes only these seven keys; the proxy host, port, bypass, PAC URL, VPN and locale
        // entries remain, and the cached fields keep their loaded values.
        preferences.remove(LauncherPreferences.addressKey);
        preferences.remove(LauncherPreferences.proxyModeKey);
        preferences.remove(LauncherPreferences.connModeKey);
        preferences.remove(LauncherPreferences.cacheEnabledKey);
        preferences.remove(LauncherPreferences.cacheMaxSizeKey);
        preferences.remove(LauncherPreferences.keepInstancesEnabledKey);
        preferences.remove(LauncherPreferences.reuseInstancesTimeKey);
    }

    /**
     * Gets the proxy configuration.
     *
     * @return the proxy configuration
     */
    public ProxyInfo getProxySettings() {
        // Returns the object from the constructor load or from the last saveProxySettings call.
        return proxyConfiguration;
    }

    /**
     * Load proxy configuration.
     *
     * @return the proxy configuration
     */
    private ProxyInfo loadProxyConfiguration() {
        ProxyConfiguration proxy;
        try {
            proxy = readProxySettings();
        } catch (final MalformedURLException | IllegalArgumentException e) {
            // A malformed PAC URL, an unknown mode name (ProxyMode.valueOf) or a bad manual port
            // (NumberFormatException) falls back to direct.
            logger.error("Proxy configuration loading failed. Direct Proxy will be used", e);
            proxy = ProxyConfiguration.directConfiguration();
        }

        // The raw stored strings are copied in whatever the mode, with empty strings and false as
        // defaults.
        final ProxyInfo proxyInfo = new ProxyInfo(preferences.get(LauncherPreferences.proxyManualHostKey, ""),
                preferences.get(LauncherPreferences.proxyManualPortKey, ""),
                preferences.get(LauncherPreferences.proxyManualBypassKey, ""),
                preferences.get(LauncherPreferences.proxyPacUrlKey, ""),
                preferences.getBoolean(LauncherPreferences.vpnLoginKey, false));

        // After a parse failure the attached configuration is direct, while the text fields still
        // hold the stored values that failed to parse.
        proxyInfo.setProxy(proxy);

        return proxyInfo;
    }

    /**
     * Read proxy settings.
     *
     * @return the proxy configuration
     * @throws MalformedURLException the malformed url exception
     */
    private ProxyConfiguration readProxySettings() throws MalformedURLException {
        final String modeName = preferences.get(LauncherPreferences.proxyModeKey,
                ProxyMode.DIRECT.toString());
        // Set before valueOf can throw, so the connection mode is loaded even when the stored
        // proxy mode is invalid.
        connectionMode = preferences.get(LauncherPreferences.connModeKey, "WEB");
        final ProxyMode proxyMode = ProxyMode.valueOf(modeName);

        switch (proxyMode) {
            case DIRECT:
                return ProxyConfiguration.directConfiguration();
            case AUTO_DETECT:
                return ProxyConfiguration.autoDetectConfiguration();
            case SYSTEM:
                return ProxyConfiguration.systemConfiguration();
            case PAC_SCRIPT:
                final String pacUrl = preferences.get(LauncherPreferences.proxyPacUrlKey, "");
                // If no PAC URL was stored, the empty default has no protocol, and new URL throws
                // MalformedURLException.
                return ProxyConfiguration.pacScript(new URL(pacUrl));
            case MANUAL:
                final String host = preferences.get(LauncherPreferences.proxyManualHostKey, "");
                // If no port was stored, the empty default makes parseInt throw
                // NumberFormatException, and the caller falls back to a direct configuration.
                final int port = Integer
                        .parseInt(preferences.get(LauncherPreferences.proxyManualPortKey,
                                ""));
                final String bypass = preferences.get(LauncherPreferences.proxyManualBypassKey, "");
                // The bypass list is comma-separated, spaces around commas dropped; an empty stored
                // value splits into a single empty element.
                return ProxyConfiguration.manual(host, port, bypass.split("\\s*,\\s*"));
            // Reached for any ProxyMode constant that is not handled above.
            default:
                logger.error("Unknown Proxy mode. Direct proxy will be used");
                return ProxyConfiguration.directConfiguration();
        }
    }

    /**
     * Store proxy configuration.
     *
     * @param proxyStatus the Proxy Configuration
     * @return true, if successful
     */
    public boolean saveProxySettings(ProxyInfo proxyStatus) {
        Objects.requireNonNull(proxyStatus);

        // The cache is replaced before writing, so getProxySettings returns the new value even
        // when saving fails and false comes back.
        this.proxyConfiguration = proxyStatus;

        try {
            logger.trace("Saving Proxy configuration");

            preferences.put(LauncherPreferences.proxyModeKey, proxyStatus.getProxy().getMode().toString());
            preferences.put(LauncherPreferences.proxyPacUrlKey, proxyStatus.getPacUrl().toString());
            preferences.put(LauncherPreferences.proxyManualHostKey, proxyStatus.getHost());
            preferences.put(LauncherPreferences.proxyManualPortKey, proxyStatus.getPort());
            preferences.put(LauncherPreferences.proxyManualBypassKey, proxyStatus.getBypassList());
            preferences.put(LauncherPreferences.vpnLoginKey, String.valueOf(proxyStatus.isVpnLogin()));

            // Any exception from the puts or from flush (BackingStoreException) is caught below
            // and turned into false.
            preferences.flush();
            return true;
        } catch (final Exception e) {
            logger.error("Proxy configuration saving failed.", e);
            return false;
        }
    }

    /**
     * Gets the General configuration.
     *
     * @return the general configuration
     */
    public GeneralConfiguration getGeneralConfiguration() {
        return generalConfiguration;
    }

    /**
     * Load General configuration.
     *
     * @param readMaxHeap read the maxHeapSize.
     * @return the general configuration.
     */
    private GeneralConfiguration loadGeneralConfiguration(boolean readMaxHeap) {
        // Defaults to true when the key is absent.
        final boolean autodetectLanguage = preferences.getBoolean(LauncherPreferences.clientLocaleAutodetectKey, true);
        String language = preferences.get(LauncherPreferences.clientLocaleKey, Messages.DEFAULT_LOCALE.toLanguageTag());

        // if autodetect is set - the detected locale replaces the stored value
        if (autodetectLanguage) {
            // With autodetect on, the returned configuration carries Messages.getDefaultLocale()
            // instead of the stored tag; nothing is written to the preferences here, and the tag
            // is stored only when saveGeneralConfiguration is called.
            String defaultLanguage = Messages.getDefaultLocale().toLanguageTag();
            if (!language.equals(defaultLanguage)) {
                language = defaultLanguage;
                logger.debug(String.format("Update locale preference with value [%s]", language));
            }
        }

        // 0 marks a heap that was not read; saveGeneralConfiguration skips memory.max for values
        // not above 0, so such a configuration never overwrites the file's value.
        int maxHeap = 0;
        if (readMaxHeap) {
            // 1024 stays when the file can't be read (loadSettings returns null), has no
            // memory.max, or parsing fails.
            maxHeap = GeneralConfiguration.DEFAULT_HEAP_SIZE_MB;
            try {
                final Properties props = SettingsFile.loadSettings();
                if (props != null) {
                    final String value = props.getProperty("memory.max");
                    if (value != null) {
                        // For example, memory.max=512 gives 512, while "512m" makes parseInt throw
                        // before the assignment, leaving 1024.
                        maxHeap = Integer.parseInt(value);
                    }
                }
            } catch (final Exception e) {
                logger.error("Failed to load 'maxMemoryHeap' value", e);
            }
        }

        return new GeneralConfiguration(
                maxHeap,
                language,
                autodetectLanguage
        );
    }

    /**
     * Store General configuration.
     *
     * @param generalConfiguration the General Configuration
     * @return true, if successful
     */
    public boolean saveGeneralConfiguration(GeneralConfiguration generalConfiguration) {
        Objects.requireNonNull(generalConfiguration);

        // The cache is updated before any write, so a failed save still changes what
        // getGeneralConfiguration returns.
        this.generalConfiguration = generalConfiguration;

        try {
            logger.trace("Saving General configuration");

            preferences.put(LauncherPreferences.clientLocaleKey, generalConfiguration.getClientLanguage());
            preferences.putBoolean(LauncherPreferences.clientLocaleAutodetectKey, generalConfiguration.isAutoDetectLanguage());

            // The locale keys are flushed before the settings file is touched, so a later failure
            // returns false but leaves the locale saved.
            preferences.flush();

            if (generalConfiguration.getMaxHeapSize() > 0) {
                // Passing true creates the file if it is missing, and the existing properties are
                // loaded so their other keys survive the rewrite. If reading fails this returns
                // null, setProperty throws, and false is returned; a write failure inside
                // storeSettings is only logged there.
                Properties properties = SettingsFile.loadSettingsOrCreate(true);
                properties.setProperty("memory.max", Integer.toString(generalConfiguration.getMaxHeapSize()));
                SettingsFile.storeSettings(properties);
            }
            return true;
        } catch (final Exception e) {
            logger.error("General configuration saving failed.", e);
            return false;
        }
    }


    /**
     * Gets the Cache configuration.
     *
     * @return the Cache configuration
     */
    public CacheConfiguration getCacheConfiguration() {
        return cacheConfiguration;
    }

    /**
     * Load Cache configuration.
     *
     * @return the Cache configuration
     */
    private CacheConfiguration loadCacheConfiguration() {
        // These defaults match the getter defaults; a missing key, or a value getBoolean/getInt
        // can't parse, also yields them, and a read that throws keeps the values read before it.
        boolean cacheEnabled = true;
        int cacheMaxSize = 0;
        boolean keepInstancesEnabled = true;
        int keepInstancesSeconds = 0;
        try {
            cacheEnabled = preferences.getBoolean(LauncherPreferences.cacheEnabledKey, true);
            cacheMaxSize = preferences.getInt(LauncherPreferences.cacheMaxSizeKey, 0);
            keepInstancesEnabled = preferences.getBoolean(LauncherPreferences.keepInstancesEnabledKey, true);
            keepInstancesSeconds = preferences.getInt(LauncherPreferences.reuseInstancesTimeKey, 0);
        } catch (final Exception e) {
            logger.error("Cache configuration loading failed. Using unlimited Cache", e);
        }

        return new CacheConfiguration(cacheEnabled, cacheMaxSize, keepInstancesEnabled, keepInstancesSeconds);
    }

    /**
     * Store Cache configuration.
     *
     * @param cacheConfiguration the Cache Configuration
     * @return true, if successful
     */
    public boolean saveCacheConfiguration(CacheConfiguration cacheConfiguration) {
        Objects.requireNonNull(cacheConfiguration);

        // The cache is replaced before writing, as in the other save methods.
        this.cacheConfiguration = cacheConfiguration;

        try {
            logger.trace("Saving Cache configuration");

            // Values are stored as text, which getBoolean and getInt parse back when the next
            // instance loads.
            preferences.put(LauncherPreferences.cacheEnabledKey, String.valueOf(cacheConfiguration.isEnabled()));
            preferences.put(LauncherPreferences.cacheMaxSizeKey, String.valueOf(cacheConfiguration.getMaxSizeMb()));
            preferences.put(LauncherPreferences.keepInstancesEnabledKey, String.valueOf(cacheConfiguration.isKeepInstancesEnabled()));
            preferences.put(LauncherPreferences.reuseInstancesTimeKey, String.valueOf(cacheConfiguration.getKeepInstances()));
            // The current in-memory address history is also rewritten with the cache settings.
            preferences.putByteArray(LauncherPreferences.addressKey, LauncherPreferences.serialize(addressHistory));

            preferences.flush();
            return true;
        } catch (final Exception e) {
            logger.error("Cache configuration saving failed.", e);
            return false;
        }
    }

    /**
     * Gets the address history.
     *
     * @return the address history
     */
    public List<String> getAddressHistory() {
        // Returns the live list; changes made through it stay in memory until the next addAddress
        // or saveCacheConfiguration writes it.
        return addressHistory;
    }

    /**
     * Load address history.
     *
     * @return the address history
     */
    private List<String> loadAddressHistory() {
        List<String> addresses;
        try {
            // Without stored bytes the null default makes deserialize fail; that failure, and
            // corrupt or non-list data, all end in the catch and give an empty list.
            addresses = (List<String>) LauncherPreferences
                    .deserialize(preferences.getByteArray(LauncherPreferences.addressKey, null));
        } catch (final Exception e) {
            addresses = new ArrayList<>();
        }

        return addresses;
    }

    /**
     * Adds the address.
     *
     * @param address the address
     * @return true, if successful
     */
    public boolean addAddress(String address) {
        Objects.requireNonNull(address);

        // An existing entry is moved rather than duplicated: it is removed here and reinserted at
        // the front.
        if (addressHistory.contains(address)) {
            addressHistory.remove(address);
        }

        addressHistory.add(0, address);

        // Example: 10 entries plus a new address give 11, so index 10 (the oldest) is removed;
        // re-adding an address already present keeps the size at 10, so nothing is dropped.
        if (addressHistory.size() > LauncherPreferences.MAX_ADDRESSES) {
            addressHistory.remove(addressHistory.size() - 1);
        }

        try {
            logger.trace("Saving Address");
            // The whole list is reserialized each time; if this fails, the in-memory change stays
            // and false is returned.
            preferences.putByteArray(LauncherPreferences.addressKey, LauncherPreferences.serialize(addressHistory));

            preferences.flush();
            return true;
        } catch (final Exception e) {
            logger.error("Address saving failed.", e);
            return false;
        }
    }

    /**
     * Gets the connection mode.
     *
     * @return the connection mode
     */
    public String getConnectionMode() {
        // Holds the value read while the proxy settings loaded (WEB when absent) or the last value
        // passed to saveMode.
        return connectionMode;
    }

    /**
     * Sets the connection mode.
     *
     * @param connectionMode the connection mode
     * @return true, if successful
     */
    public boolean saveMode(String connectionMode) {
        Objects.requireNonNull(connectionMode);

        // The cache is updated first, so getConnectionMode reflects the new mode even if the flush
        // fails.
        this.connectionMode = connectionMode;

        try {
            logger.trace("Saving Connection Mode");
            preferences.put(LauncherPreferences.connModeKey, connectionMode);
            preferences.flush();
            return true;
        } catch (final Exception e) {
            logger.error("Connection Mode saving failed.", e);
            return false;
        }
    }

    /**
     * Serialize.
     *
     * @param obj the obj
     * @return the byte[]
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static byte[] serialize(Object obj) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final ObjectOutputStream os = new ObjectOutputStream(out);
        // The object and everything it references must be Serializable, otherwise writeObject
        // throws NotSerializableException, which is an IOException.
        os.writeObject(obj);
        return out.toByteArray();
    }

    /**
     * Deserialize.
     *
     * @param data the data
     * @return the object
     * @throws IOException            Signals that an I/O exception has occurred.
     * @throws ClassNotFoundException the class not found exception
     */
    public static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
        final ByteArrayInputStream in = new ByteArrayInputStream(data);
        final ObjectInputStream is = new ObjectInputStream(in);
        // Rebuilds whatever object graph the bytes describe; callers cast the result, as
        // loadAddressHistory does.
        return is.readObject();
    }

    public String getPreference(String key) {
        // Reads any key of this node as a string and returns null when it is absent, unlike the
        // loaders, which supply fixed defaults.
        return preferences.get(key, null);
    }
}
