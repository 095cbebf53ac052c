package com.ca.client.updater;

import java.io.Serializable;

/**
 * Cache settings: the cache switch, its size limit in megabytes (0 = no limit) and how many days
 * unused versions are kept (0 = no age limit).
 */
public class CacheConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean enabled;
    private final int maxSizeMb;
    private final boolean keepInstancesEnabled;
    private final int keepDays;

    public CacheConfiguration(boolean enabled, int maxSizeMb, boolean keepInstancesEnabled, int keepDays) {
        this.enabled = enabled;
        this.maxSizeMb = maxSizeMb;
        this.keepInstancesEnabled = keepInstancesEnabled;
        this.keepDays = keepDays;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getMaxSizeMb() {
        return maxSizeMb;
    }

    public boolean isKeepInstancesEnabled() {
        return keepInstancesEnabled;
    }

    /**
     * @return the days entered, also while the limit is switched off
     */
    public int getKeepInstances() {
        return keepDays;
    }

    /**
     * @return the age limit in days that applies: 0 (no limit) while the limit is switched off
     */
    public int getMaxAgeDays() {
        return keepInstancesEnabled ? keepDays : 0;
    }
}
