/*
 * Persists the host names for which CN matching is skipped, as one serialized Set in a byte-array
 * entry of this package's per-user Preferences node. Loading falls back to an empty set; saving
 * reads the set, adds one host and writes it back; clearing removes the entry. All methods are
 * static and synchronized on the class, so the read-modify-write never interleaves with another
 * call in the same JVM, and every change is flushed.
 */
package com.ca.client.security;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.ca.client.ui.config.LauncherPreferences;

/**
 * Stores and loads the connectivity related preferences, such as the hosts
 * for which CN matching is ignored.
 * 
 */

public class ConnectivityPreferences {
	
	private static final transient Logger LOG = LoggerFactory.getLogger(ConnectivityPreferences.class);
	/**
	 * A single entry holds the whole serialized set.
	 */
	private static final transient String KEY = "IGNORE_CN_MATCHING"; // Preference key of the serialized set
	
	 public static synchronized Set loadIgnoredCNMatching() {
        Preferences preferences = Preferences.userNodeForPackage(ConnectivityPreferences.class);
        return loadIgnoredCNMatching(preferences);
    }

    private static synchronized Set loadIgnoredCNMatching(Preferences preferences) {
        Set ignoredCNMatchingHashSet = new HashSet();

        // A missing entry gives a fresh empty set, and an unreadable one is logged and also gives
        // an empty set.
        byte[] serializedHosts = preferences.getByteArray(KEY, null);
        if (serializedHosts != null) {
            try {
                ignoredCNMatchingHashSet = (Set)LauncherPreferences.deserialize(serializedHosts);
            } catch (Exception e) {
                LOG.error("Error loading config", e);
            }
        }
        return ignoredCNMatchingHashSet;
	}
	
	public static synchronized void saveIgnoredCNMatching (String hostname) {
        Preferences preferences = Preferences.userNodeForPackage(ConnectivityPreferences.class);
        // Adding a host that is already present leaves the set unchanged, but the set is still
        // rewritten and flushed.
        Set ignoredCNMatchingHashSet = loadIgnoredCNMatching(preferences);
		ignoredCNMatchingHashSet.add(hostname);
       
        try {
            byte[] serializedHosts = LauncherPreferences.serialize(ignoredCNMatchingHashSet);
            preferences.putByteArray(KEY, serializedHosts);
        } catch (IOException e) {
            // A serialization failure stops the save before anything is written or flushed.
            throw new RuntimeException("Error saving config", e);
        }
		save(preferences);
	}
	
	public static synchronized void clearIgnoredCNMatching () {
        Preferences preferences = Preferences.userNodeForPackage(ConnectivityPreferences.class);
        preferences.remove(KEY);
		save(preferences);
	}
	
    /**
     * Flush failures are logged and rethrown unchecked, so callers learn the change may not have
     * persisted.
     */
    private static synchronized void save(Preferences preferences) {
        try {
            preferences.flush();
        } catch (BackingStoreException e) {
            LOG.error("Error saving preferences", e);
            throw new RuntimeException("Error saving preferences", e);
        }
    }
}
