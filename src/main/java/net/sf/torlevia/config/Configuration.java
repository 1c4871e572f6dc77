package net.sf.torlevia.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import in.co.torlevia.SahiProductType;

import net.sf.torlevia.util.Utils;

/**
 * The program's settings: config/server.properties under the base dir holds the defaults,
 * config/user.properties under the userdata dir the user's own, which win.
 */
public class Configuration {
    private static final Logger logger = Logger.getLogger(Configuration.class.getName());
    private static String baseDir;
    private static String userDataDir;
    private static Properties properties = new Properties();
    /** The licence server's URL, from the settings. */
    public static String licenseServerUrl;

    /**
     * The base dir is the folder the program is started from.
     */
    public static void init() {
        init(".", "userdata");
    }

    public static void init(String base, String userdata) {
        baseDir = Utils.getAbsolutePath(new File(base), true);
        userDataDir = Utils.getAbsolutePath(new File(userdata), true);
        Properties props = new Properties();
        try {
            loadProperties(Utils.concatPaths(baseDir, "config", "server.properties"), props);
            loadProperties(Utils.concatPaths(getUserdataConfigPath(), "user.properties"), props);
        } catch (IOException e) {
            logger.warning("Could not read settings: " + e.getMessage());
        }
        properties = props;
        licenseServerUrl = get("license.server.url", "");
    }

    public static void loadProperties(String path, Properties props) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            props.load(in);
        }
    }

    /**
     * Saves the setting in the user's settings file, and uses it from now on.
     */
    public static void setUserSetting(String key, String value) {
        String path = Utils.concatPaths(getUserdataConfigPath(), "user.properties");
        Properties user = new Properties();
        try {
            if (new File(path).exists()) loadProperties(path, user);
            user.setProperty(key, value);
            try (OutputStream out = new FileOutputStream(path)) {
                user.store(out, "The user's own settings");
            }
        } catch (IOException e) {
            logger.warning("Could not save " + key + ": " + e.getMessage());
        }
        properties.setProperty(key, value);
    }

    private static String get(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue).trim();
    }

    public static String getBaseDir() {
        return baseDir;
    }

    public static String getUserDataDir() {
        return userDataDir;
    }

    public static String getUserdataConfigPath() {
        return Utils.concatPaths(userDataDir, "config");
    }

    public static String getAbsoluteUserPath(String relativePath) {
        return Utils.concatPaths(userDataDir, relativePath);
    }

    public static int getPort() {
        return Integer.parseInt(get("server.port", "9999"));
    }

    public static boolean isMobileAutomationEnabled() {
        return "true".equals(get("mobile.automation.enabled", "false"));
    }

    /**
     * The report database's type: "h2" (the embedded default), "oracle", or another JDBC database.
     */
    public static String getDBType() {
        return get("db.type", "h2");
    }

    public static boolean isOracle() {
        return "oracle".equalsIgnoreCase(getDBType());
    }

    /**
     * The report database's JDBC URL; blank means the embedded H2 file database under userdata.
     */
    public static String getDBUrl() {
        String url = get("db.url", "");
        return url.isEmpty() ? "jdbc:h2:" + getAbsoluteUserPath("database/db0") : url;
    }

    public static String getDBUser() {
        return get("db.user", "sa");
    }

    public static String getDBPassword() {
        return get("db.password", "");
    }

    public static String getImagesDir() {
        return getAbsoluteUserPath(get("images.dir", "logs/images"));
    }

    public static String getCodeCoverageDir() {
        return getAbsoluteUserPath(get("codecoverage.dir", "codecoverage"));
    }

    /**
     * The update site's URL, ending with "/".
     */
    public static String getUpdatesUrl() {
        return get("updates.url", "");
    }

    public static boolean checkForSahiUpdate() {
        return "true".equals(get("updates.check", "true"));
    }

    public static String tempDownloadDir() {
        String dir = getAbsoluteUserPath(get("temp.download.dir", "temp/download"));
        Utils.createDirectory(dir);
        return dir;
    }

    /**
     * The second line of config/version.txt, read each time so an update shows at once.
     */
    public static String getVersion() {
        return Utils.readFileAsString(Utils.concatPaths(baseDir, "config", "version.txt")).split("\n")[1].trim();
    }

    public static List<String> getAvailableModes() {
        return Arrays.asList(get("modes.available", "browser").split(","));
    }

    public static boolean isSahiPlaybackOnlyEnabled() {
        return "true".equals(get("playback.only", "false"));
    }

    public static boolean isDesktopInstalled() {
        return "true".equals(get("addon.desktop.installed", "false"));
    }

    public static boolean isMobileInstalled() {
        return "true".equals(get("addon.mobile.installed", "false"));
    }

    public static boolean isSAPInstalled() {
        return "true".equals(get("addon.sap.installed", "false"));
    }

    public static String productKeyFilePath() {
        return getAbsoluteUserPath(get("license.productkey.file", "config/productkey.txt"));
    }

    public static String getProductKey() {
        return Utils.readFileAsString(productKeyFilePath()).trim();
    }

    public static boolean isLicensePopupEnabled() {
        return "true".equals(get("license.popup.enabled", "true"));
    }

    /**
     * Whether a failed licence check ends the JVM, rather than only stopping the server.
     */
    public static boolean isSahiCloseBySystemExitEnabled() {
        return "true".equals(get("close.by.system.exit", "true"));
    }

    /**
     * A new list, one type per capability of this install.
     */
    public static List getAvailableProductTypes() {
        List types = new ArrayList();
        for (String name : get("capabilities.available", "web").split(",")) {
            for (SahiProductType type : SahiProductType.values()) {
                if (type.capabilityName.equals(name.trim())) types.add(type);
            }
        }
        return types;
    }

    public static List getEnabledProductTypes() {
        List types = getAvailableProductTypes();
        types.removeIf(type -> !isCapabilityEnabled(((SahiProductType) type).capabilityName));
        return types;
    }

    public static boolean isCapabilityEnabled(String capabilityName) {
        return "true".equals(get("capability." + capabilityName + ".enabled", "true"));
    }

    /**
     * The encrypted list of keys for which the MAC address is not checked (Base64 in the settings);
     * null when unset.
     */
    public static byte[] getIgnoreMacAddressInfo() {
        String info = get("license.ignore.mac", "");
        return info.isEmpty() ? null : Base64.getDecoder().decode(info);
    }

    public static String getExternalProxyHost() {
        return get("external.proxy.host", "");
    }

    public static String getExternalProxyPort() {
        return get("external.proxy.port", "80");
    }

    /**
     * The PAC file that chooses proxies; blank for none.
     */
    public static String getPacFile() {
        return get("proxy.pac.file", "");
    }
}
