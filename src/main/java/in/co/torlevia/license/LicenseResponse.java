/*
 * Parses the reply with java.util.Properties and exposes typed getters; each getter falls back to
 * a default when its key is absent.
 */
package in.co.torlevia.license;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The licence server's answer, "name=value" lines: valid, message, checkInterval (ms),
 * expiryMessage, and dates.&lt;capability&gt;=&lt;from&gt;|&lt;to&gt; for each capability.
 */
public class LicenseResponse {
    private final Properties properties = new Properties();

    public LicenseResponse(String text) throws IOException {
        properties.load(new StringReader(text));
    }

    public long getCheckInterval() {
        // An absent key gives 3600000 ms (one hour); a non-numeric value throws
        // NumberFormatException.
        return Long.parseLong(properties.getProperty("checkInterval", "3600000"));
    }

    public boolean getIsValid() {
        // Only the exact text "true" counts; an absent key or any other value gives false.
        return "true".equals(properties.getProperty("valid"));
    }

    public String getMessage() {
        return properties.getProperty("message", "");
    }

    String getExpiryMessage() {
        return properties.getProperty("expiryMessage", "");
    }

    public Map getCapabiltyLicenseDates() {
        Map<String, String> dates = new HashMap<String, String>();
        for (String name : properties.stringPropertyNames()) {
            // Strips the prefix, so dates.Web becomes key Web, which matches the fullName lookups
            // made elsewhere.
            if (name.startsWith("dates.")) dates.put(name.substring("dates.".length()), properties.getProperty(name));
        }
        return dates;
    }
}
