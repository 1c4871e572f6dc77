/*
 * Sends licence requests as url-encoded form POSTs and parses each reply into a LicenseResponse.
 * acquireLicense turns a reply without valid=true into a LicenseException that carries the reply;
 * otherwise it remembers the reply's expiry message for getExpiryMessage. releaseLicense prints
 * I/O failures instead of throwing them. Static helpers print per-capability expiry lines and
 * store schedule values in the user preferences.
 */
package in.co.torlevia.license;

import com.sahipro.audit.client.Auditer;

import in.co.torlevia.SahiProductType;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

/**
 * Talks to the licence server at Configuration.licenseServerUrl: a form POST to "acquire" or
 * "release" with the product key, this machine's MAC address and the capabilities asked for.
 */
public class LicenseSession {
    /**
     * Empty until an acquire succeeds; each successful acquire replaces it.
     */
    private String expiryMessage = "";

    public LicenseResponse acquireLicense(List productTypes) throws LicenseException, IOException {
        LicenseResponse response = send("acquire", productTypes);
        if (!response.getIsValid()) {
            // The response travels with the exception, so callers can read the server's message.
            throw new LicenseException("License not granted: ", response);
        }
        expiryMessage = response.getExpiryMessage();
        return response;
    }

    public void releaseLicense(List productTypes) {
        try {
            send("release", productTypes);
        } catch (IOException e) {
            System.out.println("Could not release the license: " + e.getMessage());
        }
    }

    private LicenseResponse send(String action, List productTypes) throws IOException {
        List<String> names = new ArrayList<String>();
        // Capabilities are sent by fullName joined with commas; WEB and SAP give "Web,SAP" before
        // encoding.
        for (Object type : productTypes) names.add(((SahiProductType) type).fullName);
        String form = "productKey=" + Utils.encode(Configuration.getProductKey()) + "&macAddress=" + Utils.encode(Auditer.getMacAddress())
                + "&productTypes=" + Utils.encode(String.join(",", names));
        HttpURLConnection connection = (HttpURLConnection) new URL(Utils.concatPaths(Configuration.licenseServerUrl, action)).openConnection();
        // Limits the wait to 10 s to connect and 30 s per read, so an unresponsive server ends in
        // an IOException rather than a hang.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        // Reading the input stream completes the exchange; an error status of 400 or above makes
        // getInputStream throw an IOException.
        return new LicenseResponse(Utils.getString(connection.getInputStream().readAllBytes()));
    }

    public String getExpiryMessage() {
        return expiryMessage;
    }

    public static void printSeparator() {
        System.out.println("---------------------------------------------------------------------------");
    }

    /**
     * One line per capability: the days left until its licence ends.
     */
    public static void printCapabilityExpiry(Map capabilityExpiryDates, List productTypes) {
        for (Object type : productTypes) {
            // Keys are fullName. Capabilities with no entry print nothing, but the separator is
            // printed in every case.
            Object days = capabilityExpiryDates.get(((SahiProductType) type).fullName);
            if (days != null) System.out.println(type + ": license valid for " + days + " more day(s).");
        }
        printSeparator();
    }

    /**
     * Keeps the schedule change the licence data carries in the user preferences.
     */
    public static void updateSchedule(String key, String value) {
        if (!Utils.isBlankOrNull(key) && value != null) {
            // Blank keys and null values are skipped; the value goes to the user preference node
            // net.sf.Proxy.
            Preferences.userRoot().node("net.sf.Proxy").put(key, value);
        }
    }
}
