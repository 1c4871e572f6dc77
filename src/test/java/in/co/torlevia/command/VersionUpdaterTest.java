/*
 * Exercises the VersionUpdater handlers end to end. Each test gets a fresh temporary install and a
 * Proxy server on a free port, and calls reach the handlers as /_s_/dyn/ URLs. Updates come from a
 * second local HTTP server, started once. It serves a folder holding an update listing, a patch
 * zip and installer jars whose manifest runs FakeInstaller. The tests read the install's files to
 * see what a download, upload, rollback, add-on or major install changed, and they capture the
 * updater's log to check failures.
 */
package in.co.torlevia.command;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

import junit.framework.TestCase;
import net.sf.torlevia.Proxy;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.config.TestInstall;
import net.sf.torlevia.util.Utils;

/**
 * The update handlers, called over HTTP through the server's serving start, against a temporary
 * install and an update site served from a temporary folder.
 */
public class VersionUpdaterTest extends TestCase {
    /**
     * Created on the first setUp and kept for the rest of the JVM, so its files are written once
     * and shared by every test.
     */
    private static HttpServer site;
    private static File siteDir;
    /**
     * Static because the static helpers build URLs from it; setUp picks a new value before each
     * test.
     */
    private static int port;
    /**
     * Replaced by every setUp, and also in the middle of testNewVersionChecks.
     */
    private File install;

    @Override
    protected void setUp() throws Exception {
        if (site == null) {
            siteDir = Files.createTempDirectory("site").toFile();
            site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // Maps the request path onto siteDir, so /pro/10.1.0/info.json reads
            // siteDir/pro/10.1.0/info.json; a missing file gets 404 with no body.
            site.createContext("/", exchange -> {
                File file = new File(siteDir, exchange.getRequestURI().toString());
                byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
                exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            site.start();
            // The listing names 10.1.0, while the shipped install is 10.0.0, so an update is
            // offered.
            write("pro/updates_master.json", "{\"updateVersion\":\"10.1.0\",\"released\":\"2026-12-01\"}");
            write("pro/10.1.0/info.json", "{\"version\":\"10.1.0\",\"changes\":[\"faster\"]}");
            // Installing this patch raises config/version.txt to 10.1.0 and adds lib/added.txt,
            // which the tests look for afterwards.
            Utils.writeFile(zip("config/version.txt", "Version\n10.1.0\n", "lib/added.txt", "new"), new File(siteDir, "pro/10.1.0/update.zip").getPath(), true);
            installerJar("pro/11.0.0/sahi_pro.jar");
            // The path attribute is a placeholder; the tests expect the marker file to hold the
            // install path in its place.
            write("pro/11.0.0/sahi_pro.xml", "<install path=\"sahi_pro_installation_path\" marker=\"major\" version=\"11.0.0\"/>");
            installerJar("addons/desktop.jar");
            write("addons/desktop_linux.xml", "<install path=\"sahi_addon_installation_path\" marker=\"desktop\"/>");
            installerJar("addons/mobile.jar");
            write("addons/mobile_linux.xml", "<install path=\"sahi_addon_installation_path\" marker=\"mobile\"/>");
        }
        // Update downloads point at the local site, and the desktop add-on counts as installed
        // from the start.
        install = TestInstall.create("updates.url=http://127.0.0.1:" + site.getAddress().getPort() + "/", "addon.desktop.installed=true");
        // Stopping first is needed because startServer overwrites the server field, and an earlier
        // test may have left a server running.
        Proxy.stopCurrentIntanceWithOutExit();
        // Binding port 0 and closing the socket yields a port that is free at that moment.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Proxy.startServer(port);
    }

    private static void write(String path, String text) {
        Utils.writeFile(text, new File(siteDir, path).getPath(), true);
    }

    private static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Arguments alternate entry name and text, so an odd count runs past the end of the
            // array.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes());
            }
        }
        return bytes.toByteArray();
    }

    /** An installer jar that runs FakeInstaller from the test classes. */
    private static void installerJar(String path) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, FakeInstaller.class.getName());
        // Class-Path holds absolute file URIs of the build's class folders, resolved from the
        // working directory, so running this jar, which has no entries of its own, finds
        // FakeInstaller and the classes it uses.
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH,
                new File("target/test-classes").toURI() + " " + new File("target/classes").toURI());
        File jar = new File(siteDir, path);
        jar.getParentFile().mkdirs();
        new JarOutputStream(new FileOutputStream(jar), manifest).close();
    }

    private static String call(String method, String query) throws Exception {
        return post(method, query, null);
    }

    private static String post(String method, String query, byte[] body) throws Exception {
        HttpURLConnection connection = send(method, query, "application/zip", body);
        // Every call through here must answer 200; tests that expect a failure use send directly.
        assertEquals(200, connection.getResponseCode());
        return Utils.getString(connection.getInputStream().readAllBytes());
    }

    private static HttpURLConnection send(String method, String query, String contentType, byte[] body) throws Exception {
        // Class and method are joined by an underscore, which Proxy splits at the last one.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port
                + "/_s_/dyn/in.co.torlevia.command.VersionUpdater_" + method + "?" + query).openConnection();
        // Content-Type is set only when there is a body; a null body leaves a plain GET.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        // The request is only made when the caller first reads the response code or stream.
        return connection;
    }

    private String read(String path) {
        return Utils.readFileAsString(new File(install, path));
    }

    public void testCurrentVersion() throws Exception {
        // The expected fields come from the shipped version file (10.0.0) and the single desktop
        // setting written in setUp.
        assertEquals("{\"dbType\":\"h2\",\"isDesktopInstalled\":true,\"isMobileInstalled\":false,\"isSAPInstalled\":false,"
                + "\"operatingSystem\":\"linux\",\"sahiType\":\"Sahi Pro\",\"version\":\"10.0.0\"}", call("currentVersion", ""));
    }

    public void testNewVersionChecks() throws Exception {
        assertEquals("{\"updateVersion\":\"10.1.0\",\"released\":\"2026-12-01\"}", call("checkNewVersions", ""));
        // 10.0.0 against the listed 10.1.0 gives the message; an equal version and a newer one,
        // 10.2, get an empty answer.
        assertEquals("A new update is available", call("isNewVersionAVailable", ""));
        assertEquals("{\"version\":\"10.1.0\",\"changes\":[\"faster\"]}", call("fetchVersionUpdatesList", "version=10.1.0"));
        Utils.writeFile("Version\n10.1.0\n", new File(install, "config/version.txt").getPath(), true);
        assertEquals("", call("isNewVersionAVailable", ""));
        Utils.writeFile("Version\n10.2\n", new File(install, "config/version.txt").getPath(), true);
        assertEquals("", call("isNewVersionAVailable", ""));
        // The socket closes before the call, so nothing listens at the new update URL; an
        // unreachable site still answers 200, with no update.
        try (ServerSocket socket = new ServerSocket(0)) {
            install = TestInstall.create("updates.url=http://127.0.0.1:" + socket.getLocalPort() + "/");
        }
        assertEquals("", call("isNewVersionAVailable", ""));
    }

    public void testDownloadInstallBackupAndRollback() throws Exception {
        // The zip is fetched by version and file name and unpacked over the install, after the old
        // version file is copied to backup/pro/10.0.0.
        call("downloadInstallUpdates", "version=10.1.0&fileName=update.zip&installUpdates=true");
        assertEquals("new", read("lib/added.txt"));
        assertEquals("Version\n10.1.0\n", read("config/version.txt"));
        assertEquals("Version\n10.0.0\n", read("backup/pro/10.0.0/config/version.txt"));
        assertEquals("[10.0.0]", call("fetchBackupVersions", ""));
        // With a 9.9.0 backup beside 10.0.0, rollback still restores 10.0.0.
        Utils.writeFile("Version\n9.9.0\n", new File(install, "backup/pro/9.9.0/config/version.txt").getPath(), true);
        call("rollbackVersion", "");
        assertEquals("Version\n10.0.0\n", read("config/version.txt"));
    }

    public void testUploadUpdatesFiles() throws Exception {
        // A body sent as application/zip is installed the same way as a downloaded update, with
        // the same backup.
        post("uploadUpdatesFiles", "", Files.readAllBytes(new File(siteDir, "pro/10.1.0/update.zip").toPath()));
        assertEquals("new", read("lib/added.txt"));
        assertEquals("Version\n10.0.0\n", read("backup/pro/10.0.0/config/version.txt"));
        // A form-encoded body that is not a zip ends in 500 instead of an install.
        assertEquals(500, send("uploadUpdatesFiles", "", "application/x-www-form-urlencoded", "PK%zz".getBytes()).getResponseCode());
    }

    public void testRefusedAndFailedDownloadsLeaveTheInstall() throws Exception {
        final List<String> messages = new ArrayList<String>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) { messages.add(record.getMessage()); }
            public void flush() {}
            public void close() {}
        };
        // The handler collects the updater's log messages; this logger's name uses a different
        // package from the handler class.
        Logger logger = Logger.getLogger("in.co.torlevia.update.VersionUpdater");
        logger.addHandler(handler);
        try {
            // A file that is not a zip is only logged while the call answers 200; a missing zip
            // logs the second message and answers 500.
            call("downloadInstallUpdates", "externalURL=" + Utils.encode("http://127.0.0.1:" + site.getAddress().getPort() + "/pro/10.1.0/info.json") + "&installUpdates=true");
            assertEquals(500, send("downloadInstallUpdates", "version=10.1.0&fileName=missing.zip&installUpdates=true", null, null).getResponseCode());
        } finally {
            // Loggers are global, so the handler is removed even when an assertion fails.
            logger.removeHandler(handler);
        }
        assertEquals("[Updates installation file must be of zip format, Failed to install updates]", messages.toString());
        // Files from anywhere but the update site are refused.
        String elsewhere = "http://localhost:" + site.getAddress().getPort();
        assertEquals(500, send("downloadInstallUpdates", "externalURL=" + Utils.encode(elsewhere + "/pro/10.1.0/update.zip") + "&installUpdates=true", null, null).getResponseCode());
        // The add-on call answers 200 but leaves no marker file, so no installer ran.
        call("installAddon", "addon=desktop&url=" + Utils.encode(elsewhere + "/addons/desktop.jar"));
        assertFalse(new File(install, "installed_desktop").exists());
        assertEquals("", call("downloadMajorVersion", "url=" + Utils.encode(elsewhere + "/pro/11.0.0/sahi_pro.jar")));
        assertEquals("false", call("checkMajorVersionDownloaded", ""));
        // Nothing from the refused calls reached the install: the version is unchanged, there is
        // no lib folder and no backup is listed.
        assertEquals("Version\n10.0.0\n", read("config/version.txt"));
        assertFalse(new File(install, "lib").exists());
        assertEquals("", call("fetchBackupVersions", ""));
    }

    public void testAddonAndMajorVersion() throws Exception {
        // This local shadows the static field, which is therefore reached through the class name.
        String site = "http://127.0.0.1:" + VersionUpdaterTest.site.getAddress().getPort();
        call("installAddon", "addon=desktop&url=" + Utils.encode(site + "/addons/desktop.jar"));
        // The marker file holds the XML the installer ran with, so the install path inside it
        // shows that the placeholder was replaced.
        assertTrue(read("installed_desktop").contains(install.getCanonicalPath()));
        // Deleted so that the later major install has to lay it down again.
        new File(install, "installed_desktop").delete();
        call("installAddon", "addon=mobile&url=" + Utils.encode(site + "/addons/mobile.jar"));
        // Re-reading the settings lets currentVersion see the mobile flag written by the add-on
        // install.
        Configuration.init(install.getPath(), new File(install, "userdata").getPath());
        assertTrue(call("currentVersion", "").contains("\"isMobileInstalled\":true"));

        assertEquals("false", call("checkMajorVersionDownloaded", ""));
        assertEquals("true", call("downloadMajorVersion", "url=" + Utils.encode(site + "/pro/11.0.0/sahi_pro.jar")));
        assertEquals("true", call("checkMajorVersionDownloaded", ""));
        String addons = "desktopAddonUrl=" + Utils.encode(site + "/addons/desktop.jar") + "&mobileAddonUrl=" + Utils.encode(site + "/addons/mobile.jar");
        // The old install moves to a sibling folder ending in _bkpTemp, the 11.0.0 installer runs
        // in its place, and the desktop add-on is installed again from its URL.
        call("installMajorVersion", addons);
        File aside = new File(install.getPath() + "_bkpTemp");
        assertEquals("Version\n10.0.0\n", Utils.readFileAsString(new File(aside, "config/version.txt")));
        assertEquals("Version\n11.0.0\n", read("config/version.txt"));
        assertTrue(read("installed_major").contains(install.getCanonicalPath()));
        assertTrue(new File(install, "installed_desktop").exists());
        assertTrue(read("userdata/config/user.properties").contains("addon.desktop.installed=true"));

        // A file written only to the current userdata shows, after the second major install, that
        // userdata survives the swap.
        Utils.writeFile("current userdata", new File(install, "userdata/config/upgraded.txt").getPath(), true);
        assertEquals("true", call("downloadMajorVersion", "url=" + Utils.encode(site + "/pro/11.0.0/sahi_pro.jar")));
        call("installMajorVersion", addons);
        // The folder set aside now holds the 11.0.0 install and has replaced the earlier 10.0.0
        // copy.
        assertEquals("Version\n11.0.0\n", Utils.readFileAsString(new File(aside, "config/version.txt")));
        assertEquals("current userdata", read("userdata/config/upgraded.txt"));
        assertTrue(read("installed_major").contains(install.getCanonicalPath()));
        assertTrue(new File(install, "installed_mobile").exists());
    }

    public void testCompareVersions() {
        // Parts compare as numbers, so 1.2 is below 1.10. Spaces are ignored and missing parts
        // count as zero, so " 1.0 " equals 1 and 1 is below 1.0.0.2.
        assertEquals(-1, VersionUpdater.compareVersions("1.2", "1.10"));
        assertEquals(1, VersionUpdater.compareVersions("2", "1.9.9"));
        assertEquals(0, VersionUpdater.compareVersions(" 1.0 ", "1"));
        assertEquals(1, VersionUpdater.compareVersions("1.0.1", "1"));
        assertEquals(-1, VersionUpdater.compareVersions("1", "1.0.0.2"));
    }

    public void testServingStartRoutesAndStops() throws Exception {
        HttpURLConnection missing = (HttpURLConnection) new URL("http://localhost:" + port + "/_s_/dyn/no.such.Class_run").openConnection();
        // An unknown class is a ClassNotFoundException in Proxy, so the answer is 404.
        assertEquals(404, missing.getResponseCode());
        new URL("http://localhost:" + port + "/_s_/dyn/stopserver").openStream().close();
        // The reply is sent before the server stops, hence the wait; main was not used, so the JVM
        // keeps running, and the next setUp starts a new server.
        Thread.sleep(200);
        assertFalse(Proxy.hasRunningIntance());
    }
}
