/*
 * Counts the server as reachable when any HTTP status, even an error, comes back within 5 s to
 * connect and 5 s to read; any exception counts as unreachable.
 */
package in.co.torlevia.license;

import java.net.HttpURLConnection;
import java.net.URL;

import net.sf.torlevia.config.Configuration;

public class ServerProbe {

    /**
     * Whether the licence server answers at all.
     */
    public boolean isReachable() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(Configuration.licenseServerUrl).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.getResponseCode();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
