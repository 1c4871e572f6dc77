/*
 * Tests the license checker against a StubProcess named "LicenseServer", an unreachable server
 * address and local license files. Each test sets up a fresh TestInstall, whose user settings
 * carry the server URL and other options, and printed captures what a Runnable writes to
 * System.out. The refused-start test runs the server's main class in a child JVM and checks that
 * it exits with code 0 and that its port stays closed. The other tests drive static methods of the
 * checker directly.
 */
package in.co.torlevia.license;

import com.sahipro.audit.client.Auditer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import net.sf.torlevia.Proxy;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.config.TestInstall;
import net.sf.torlevia.util.StubProcess;
import net.sf.torlevia.util.Utils;

public class LicenseCheckerNewTest extends TestCase {
    /**
     * Map key under which the license data stores the revoke key; StringDecoder builds it at class
     * load.
     */
    private static final String revokeKeyName = new StringDecoder(new long[]{-8982371034179395318L,
            -5853294135801233463L, -3283120007824610293L}, (byte) 0).toString();

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * System.out is restored in finally even when the Runnable throws, so later tests print
     * normally.
     */
    private static String printed(Runnable run) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer));
        try {
            run.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    public void testServerStartIsRefusedAndServesNothing() throws Exception {
        StubProcess licenseServer = new StubProcess("LicenseServer");
        try {
            int port = freePort();
            File install = TestInstall.create("license.server.url=http://127.0.0.1:" + licenseServer.port + "/",
                    "license.popup.enabled=false", "server.port=" + port);
            // Configuration already points at the new install, so the key file is written inside
            // it.
            Utils.writeFile("KEY-1", Configuration.productKeyFilePath(), true);
            // The child JVM uses the test classpath and the install as its working folder.
            // Preferences go under target/prefs, and merged stderr lets one read collect all
            // output. Reading everything before waitFor keeps a full pipe from blocking the child.
            Process start = new ProcessBuilder("java", "-Djava.util.prefs.userRoot=" + new File("target/prefs").getAbsolutePath(),
                    "-cp", System.getProperty("java.class.path"), Proxy.class.getName()).directory(install).redirectErrorStream(true).start();
            String output = Utils.getString(start.getInputStream().readAllBytes());
            assertEquals(0, start.waitFor());
            // The expected refusal names this machine's MAC address as Auditer reports it.
            assertTrue(output, output.contains("License not granted: No licence for product key 'KEY-1' on machine "
                    + Auditer.getMacAddress() + " for Web (acquire)."));
            // A refused connection on the configured port proves the server never started
            // listening.
            try (Socket socket = new Socket("127.0.0.1", port)) {
                fail("the server is serving");
            } catch (java.net.ConnectException expected) {
            }
        } finally {
            licenseServer.stop();
        }
    }

    /**
     * With close.by.system.exit=false, a failed check is expected to throw a RuntimeException
     * instead of ending the test JVM.
     */
    public void testUnreachableServerEndsTheCheck() throws Exception {
        TestInstall.create("license.server.url=http://127.0.0.1:" + freePort() + "/", "license.popup.enabled=false",
                "close.by.system.exit=false");
        Utils.writeFile("KEY-2", Configuration.productKeyFilePath(), true);
        String output = printed(() -> {
            try {
                LicenseCheckerNew.verifyProductTypes();
                fail("the check passed");
            } catch (RuntimeException expected) {
            }
        });
        assertTrue(output, output.contains("Could not connect to the license server."));
        assertFalse(Proxy.hasRunningIntance());
        // A failed check leaves no server running and no expiry message.
        assertEquals("", LicenseCheckerNew.getExpiryMessage());
    }

    public void testMacAddressCommand() throws Exception {
        TestInstall.create();
        String output = printed(() -> LicenseCheckerNew.SahiLicensePreference.main(new String[] {"MACADDRESS"}));
        // Expects six pairs of uppercase hex digits joined by hyphens.
        assertTrue(output, output.matches("YOUR MAC ADDRESS IS >> ([0-9A-F]{2}-){5}[0-9A-F]{2}\\s*"));
    }

    public void testRevokeLicense() throws Exception {
        TestInstall.create("server.port=" + freePort());
        File folder = Files.createTempDirectory("license").toFile();
        String[] args = {"REVOKE_LICENSE", folder.getPath()};
        // With no license file in the folder, revoking only reports that none was found.
        assertTrue(printed(() -> LicenseCheckerNew.SahiLicensePreference.main(args)).contains("NO LICENSE FOUND."));

        Map<String, String> data = new HashMap<String, String>();
        data.put(revokeKeyName, "REVOKE-77");
        File dataFile = new File(folder, LicenseCheckerNew.licenseFileName);
        // License data is written encrypted with PreferenceCipher under licenseFileName, so
        // verifyLicense can read it back.
        Utils.writeFile(new PreferenceCipher().encrypt(Utils.mapToString(data)), dataFile.getPath(), true);
        LicenseCheckerNew.SahiLicensePreference.verifyLicense();
        assertTrue(LicenseCheckerNew.SahiLicensePreference.isVerifiedLicense());

        String output = printed(() -> LicenseCheckerNew.SahiLicensePreference.main(args));
        // Revoking prints the key, deletes the license file, saves the key to revokekey.txt and
        // clears the verified state.
        assertTrue(output, output.contains("YOUR REVOKE KEY IS >> REVOKE-77\nYOUR LICENSE REVOKED SUCCESSFULLY."));
        assertFalse(dataFile.exists());
        assertEquals("REVOKE-77", Utils.readFileAsString(new File(folder, "revokekey.txt")));
        assertFalse(LicenseCheckerNew.SahiLicensePreference.isVerifiedLicense());
        // After the license file is gone, a further revoke still reports the key saved in
        // revokekey.txt.
        assertTrue(printed(() -> LicenseCheckerNew.SahiLicensePreference.main(args)).contains("YOUR REVOKE KEY IS >> REVOKE-77"));
    }

    public void testIsIgnoreMacAddress() throws Exception {
        // The setting holds Base64 of PreferenceCipher-encrypted, comma-separated keys; "KEY-B"
        // matches after the space is trimmed, while the bare prefix "KEY" does not.
        TestInstall.create("license.ignore.mac=" + Base64.getEncoder().encodeToString(new PreferenceCipher().encrypt("KEY-A, KEY-B")));
        assertTrue(LicenseCheckerNew.isIgnoreMacAddress("KEY-B"));
        assertFalse(LicenseCheckerNew.isIgnoreMacAddress("KEY"));
        // Base64 of plain, unencrypted text gives false rather than an error.
        TestInstall.create("license.ignore.mac=" + Base64.getEncoder().encodeToString("not encrypted at all".getBytes()));
        assertFalse(LicenseCheckerNew.isIgnoreMacAddress("KEY-A"));
    }
}
