/*
 * Holds a version as an array of string parts and compares versions part by part. Parts can come
 * from a dotted string, from ints or from strings, and none may contain a dot. Comparison first
 * reads each part it reaches as an int; when such a part does not parse, isNewerThan answers false
 * while compareVersions and compareTo fall back to comparing the dotted text.
 */
package com.ca.client.updater.model;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Version stores parts of version (e.g. ["1", "2", "3"] for 1.2.3)
 * It supports multi-component versions (any number of components).
 */
public class Version implements Serializable, Comparable {

    private static final long serialVersionUID = 6120554844619380703L;
    /**
     * Single non-numeric part, so numeric comparison with it fails at the first part and the text
     * fallback is used.
     */
    public static final Version UNDEFINED = new Version("undefined");
    public static final String SEPARATOR = ".";

    private final String[] parts;
    /**
     * Dotted form built lazily and cached by toString.
     */
    private String text;

    public static Version parse(String version) {
        if (version.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty version string");
        }

        // String.split drops trailing empty strings: "1.2." gives ["1", "2"], "1..2" keeps an
        // empty middle part, and "." gives an empty array, which the constructor rejects.
        String[] parts = version.split("\\.");
        return new Version(parts);
    }

    public Version(int... parts) {
        this(toStrings(parts));
    }

    private static String[] toStrings(int[] parts) {
        String[] result = new String[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = String.valueOf(parts[i]);
        }
        return result;
    }

    public Version(String... parts) {
        if (parts.length == 0) {
            throw new IllegalArgumentException("Empty version");
        }
        for (String part : parts) {
            if (part.contains(SEPARATOR)) {
                throw new IllegalArgumentException(
                        "Version part contains separator: '" + part + "'");
            }
        }
        // Copies the array so later changes to the caller's array do not alter this version.
        this.parts = Arrays.copyOf(parts, parts.length);
    }

    public String getPart(int index) {
        if (index < 0 || index >= parts.length) {
            return null;
        }
        return parts[index];
    }

    public int getPartCount() {
        return parts.length;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        Version version = (Version) o;
        return Arrays.equals(parts, version.parts);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(parts);
    }

    public boolean isNewerThan(Version version) {
        try {
            return compareNumeric(version) > 0;
        } catch (NumberFormatException ex) {
            // Any unparsable part reached makes this false, even if the text would sort later.
            return false;
        }
    }

    public int compareVersions(Version version) {
        try {
            return compareNumeric(version);
        } catch (NumberFormatException ex) {
            // Falls back to String ordering of the dotted text. Example: 1.10 against 1.9 parses
            // and returns 1, but 1.10a against 1.9a fails on the second part, and the text
            // comparison is negative because '1' sorts before '9'.
            return this.toString().compareTo(version.toString());
        }
    }

    private int compareNumeric(Version version) {
        int maxPartCount = Math.max(getPartCount(), version.getPartCount());
        for (int i = 0; i < maxPartCount; i++) {
            // Once one version runs out of parts while the other still has some, the shorter one
            // is older. Example: 1.2 against 1.2.0 gives -1, so they differ here just as they do
            // in equals.
            if (i >= getPartCount()) {
                return -1;
            }
            if (i >= version.getPartCount()) {
                return 1;
            }

            String part = getPart(i);
            String otherPart = version.getPart(i);
            // Integer.parseInt throws NumberFormatException for a non-integer part or one beyond
            // int range, which the callers catch. Parts compare as numbers, so 1.10 is newer than
            // 1.9, and 01 ties with 1 here though equals tells them apart.
            int n1 = Integer.parseInt(part);
            int n2 = Integer.parseInt(otherPart);
            if (n1 < n2) {
                return -1;
            }
            if (n1 > n2) {
                return 1;
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        if (text == null) {
            // The constructor rejects an empty array, so parts[0] always exists.
            StringBuilder sb = new StringBuilder(parts[0]);
            for (int i = 1; i < parts.length; i++) {
                sb.append(SEPARATOR).append(parts[i]);
            }
            text = sb.toString();
        }

        return text;
    }

    /**
     * A non-Version argument throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return compareVersions((Version) o);
    }
}
