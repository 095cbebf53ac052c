/*
 * Holds localized UI text and the list of available languages. The single lazily created instance
 * loads one resource bundle for the language tag saved in launcher preferences, falling back to
 * the US locale if that bundle cannot be loaded. getMessage then formats entries from that bundle.
 * The static helpers work without the instance. They scan the bundle folder, inside the jar or in
 * a class directory, for locale-named properties files, and map between language keys and display
 * values read once from a UTF-8 properties file when the class loads.
 */
package com.ca.client.ui;

import com.ca.client.ui.config.LauncherPreferences;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The message resources holder.
 */
public class Messages {
    private static final transient Logger logger = LoggerFactory.getLogger(Messages.class);

    /**
     * The fallback locale.
     */
    public static final Locale DEFAULT_LOCALE = Locale.US;
    /**
     * The path to the messages resources.
     */
    private static final String BUNDLE_NAME = "com.ca.client.ui.bundle.messages";
    /**
     * The language key to language value mapper.
     */
    private static final Map languages = loadLanguageMap();
    /**
     * Singleton instance.
     */
    private static volatile Messages instance;
    /**
     * Resources bundle.
     */
    private final ResourceBundle bundle;

    /**
     * The locale is chosen once, when the instance is created. A language change saved later does
     * not affect this instance.
     */
    private Messages() {
        bundle = loadBundle(Messages.getConfiguredLocaleTag());
    }

    /**
     * Returns singleton instance.
     * @return messages holder
     */
    public static Messages getInstance() {
        // Double-checked locking: the volatile field makes a fully built instance visible to other
        // threads, and the second check stops two threads that both saw null from each creating
        // one.
        if (instance == null) {
            synchronized (Messages.class) {
                if (instance == null) {
                    instance = new Messages();
                }
            }
        }
        return instance;
    }

    /**
     * Returns message.
     * @param key message key
     * @param args message format params
     * @return the message value
     */
    public String getMessage(final String key, final Object... args) {
        // A null key logs a warning and yields an empty string rather than throwing.
        if (key == null) {
            logger.warn("Message id parameter is null");
            return "";
        }
        try {
            String str = bundle.getString(key);
            // Without arguments the raw bundle text is returned, so MessageFormat quoting and
            // braces are left untouched. With arguments the text is formatted with the bundle's
            // own locale.
            if (args.length != 0) {
                MessageFormat mf = new MessageFormat(str, bundle.getLocale());
                str = mf.format(args);
            }
            return str;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Returns current locale.
     * @return the current locale
     */
    public Locale getLocale() {
        return bundle.getLocale();
    }

    /**
     * Returns bundle with 'languageTag' locale.
     * @param languageTag the language tag
     * @return the with 'languageTag' locale bundle
     */
    private static ResourceBundle loadBundle(final String languageTag) {
        ResourceBundle bundle;
        try {
            // ResourceBundle.getBundle already falls back through parent locales and the JVM
            // default locale. Only a complete miss, or a different error, reaches the catch block.
            // The second lookup with US there can still throw.
            bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.forLanguageTag(languageTag));
        } catch (Exception ex) {
            if (ex instanceof MissingResourceException) {
                logger.warn(String.format("Can't find locale resource bundle. %s", ex.getMessage()));
            } else {
                ex.printStackTrace();
            }
            bundle = ResourceBundle.getBundle(BUNDLE_NAME, DEFAULT_LOCALE);
        }
        // Clears the resource bundle cache for this class loader, so a later load reads the files
        // again instead of reusing cached bundles.
        ResourceBundle.clearCache();
        return bundle;
    }

    /**
     * Gets default locale from operating system. If default is not supported, english will be set as default
     * @return the default locale
     */
    public static Locale getDefaultLocale() {
        Locale initLocale = Locale.getDefault(Locale.Category.DISPLAY);
        logger.debug(String.format("OPERATING SYSTEM locale is [%s]", initLocale.toLanguageTag()));

        // Tags are compared as whole strings. An OS locale of "de-DE" matches a bundle file for
        // de_DE, but a bare "de" does not match and falls back to en-US.
        if (!Arrays.asList(Messages.getSupportedLocales()).contains(initLocale.toLanguageTag())) {
            logger.warn(String.format("CA PAM does not support locale [%s]. Init default locale [%s]", initLocale.toLanguageTag(), Messages.DEFAULT_LOCALE.toLanguageTag()));
            initLocale = Messages.DEFAULT_LOCALE;
        }
        logger.debug(String.format("Init locale [%s]", initLocale.toLanguageTag()));
        return initLocale;
    }

    /**
     * Returns array of supported languages tags
     * @return languages tags
     */
    public static String[] getSupportedLocales() {
        // Bundle entries come from the jar entries when the code runs from a jar file, or from a
        // directory listing when it runs from a class folder. Either way, an empty result throws.
        List<String> locales = new ArrayList<>();
        List<File> files = new ArrayList<>();
        final String bundleFolder = "com/ca/client/ui/bundle";
        final File file = new File(getCodeLocationPath());
        if(file.isFile()) {
            try (final JarFile jar = new JarFile(file)) {
                final Enumeration<JarEntry> entries = jar.entries();
                while(entries.hasMoreElements()) {
                    final String name = entries.nextElement().getName();
                    // Jar entry names are full paths, and entries in subfolders are also
                    // collected. Only the file name is matched below.
                    if (name.startsWith(bundleFolder + "/")) {
                        files.add(new File(name));
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
            URL url = Messages.class.getResource("/" + bundleFolder);
            if (url != null) {
                try {
                    File[] list = new File(url.toURI()).listFiles();
                    for (File f :list) {
                        files.add(f);
                    }
                } catch (URISyntaxException ex) {
                }
            }
        }

        if (files.isEmpty()) {
            throw new RuntimeException("Localization files not found");
        }

        for (File f : files) {
            // The pattern uses find without anchors and ignores case. "messages_de_DE.properties"
            // gives "de" and "DE", then the tag "de-DE". A name such as "language.properties" has
            // no match and is skipped.
            Pattern p = Pattern.compile("([a-z]{2})_([A-Z]{2})\\.properties", Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(f.getName());
            if (m.find()) {
                String language = m.group(1);
                String country = m.group(2);
                Locale locale = new Locale(language, country);
                locales.add(locale.toLanguageTag());
            }
        }
        return locales.toArray(new String[locales.size()]);
    }

    /**
     * Returns locale language tag stored by user in config
     * @return configured locale tag
     */
    public static String getConfiguredLocaleTag() {
        // Reads the saved tag through a fresh preferences object on each call.
        return new LauncherPreferences().getGeneralConfiguration().getClientLanguage();
    }

    /**
     * Returns the language key mapped to the given language value.
     * @param value the selected language value
     * @return language key for the value, or null if none matches
     */
    public static String getLanguageKey(String value) {
        // Null or empty input throws. A value that simply has no match returns null.
        if (value == null || value.isEmpty()) {
            throw new RuntimeException(String.format("Can't get language key. Reason bad language value [%s]", value));
        }
        String ret = null;
        // The whole map is scanned. If two keys share a value, whichever comes last in HashMap
        // order wins.
        for (Map.Entry entry : (Set<Map.Entry>) languages.entrySet()) {
            String key = (String) entry.getKey();
            if (((String) entry.getValue()).equals(value)) {
                ret = key;
            }
        }
        return ret;
    }

    /**
     * Output is positional: ret[i] is the value for keys[i]. An unknown key leaves null in its
     * slot, and a null or empty key throws.
     */
    public static String[] getLanguageValues(String[] keys) {
        String[] ret = new String[keys.length];
        int i = 0;
        for (String key : keys) {
            ret[i++] = getLanguageValue(key);
        }
        return ret;
    }

    public static String getLanguageValue(String key) {
        if (key == null || key.isEmpty()) {
            throw new RuntimeException(String.format("Can't get language value. Reason bad language key [%s]", key));
        }
        return (String) languages.get(key);
    }

    private static String getCodeLocationPath() {
        try {
            // The URI path is decoded, so a location containing %20 becomes a real path with
            // spaces, which File can open.
            return Messages.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
        } catch (URISyntaxException ex) {
            throw new RuntimeException(ex);
        }
    }

    private static Map loadLanguageMap() {
        final Map ret = new HashMap();
        final String propsPath = "/com/ca/client/ui/bundle/language.properties";
        final Properties properties = new Properties();
        try (InputStream inputStream = Messages.class.getResourceAsStream(propsPath)){
            // The file is read as UTF-8 through a Reader. Properties.load on a raw stream would
            // decode it as ISO-8859-1.
            properties.load(new InputStreamReader(inputStream, "UTF-8"));
            for (final String key : properties.stringPropertyNames()) {
                ret.put(key, properties.getProperty(key));
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return ret;
    }
}
