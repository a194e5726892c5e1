/*
 * Loads properties bundles through a UTF-8 reader and turns off fallback to the system locale,
 * once given to ResourceBundle.getBundle.
 */
package kz.obmerex.signservice.gui.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Reads the SignWorkarround*.properties bundles as UTF-8.
 */
public class UTF8Control extends ResourceBundle.Control {

    @Override
    public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
            throws IOException {
        // Every candidate is read as a .properties file whatever format is asked for, e.g. base
        // name a.b with locale de becomes a/b_de.properties.
        String resourceName = toResourceName(toBundleName(baseName, locale), "properties");
        InputStream stream = loader.getResourceAsStream(resourceName);
        // Null marks this candidate as missing, so ResourceBundle moves on to the next one in its
        // chain.
        if (stream == null) {
            return null;
        }
        try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return new PropertyResourceBundle(reader);
        }
    }

    /**
     * No fallback to the system locale: the "lang" setting alone picks the bundle, and English is
     * the base bundle.
     */
    @Override
    public Locale getFallbackLocale(String baseName, Locale locale) {
        return null;
    }
}
