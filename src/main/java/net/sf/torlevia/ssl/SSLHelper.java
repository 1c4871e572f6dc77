/*
 * Makes sure a self-signed root CA exists under the user data folder by running the JDK's keytool.
 * One call creates the key pair in a PKCS12 store, and three more export its certificate from that
 * store, so the generate step must run first.
 */
package net.sf.torlevia.ssl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

public class SSLHelper {
    private static final Logger logger = Logger.getLogger(SSLHelper.class.getName());

    /**
     * Creates the root CA under userdata's certgen/X509CA/ca/ with the JDK's keytool when it is
     * missing: its key pair in new_ca.p12, its certificate as new_ca.crt and new_ca.pem (PEM) and
     * new_ca.der (DER). An existing CA is left alone.
     */
    public static void checkAndCreateCertGenFiles() throws Exception {
        String caDir = Configuration.getAbsoluteUserPath("certgen/X509CA/ca");
        String[] files = {"new_ca.crt", "new_ca.der", "new_ca.pem"};
        boolean complete = true;
        // Only the three exported certificate files are checked; if any one is missing, the whole
        // CA is made again.
        for (String file : files) complete &= new File(caDir, file).exists();
        if (complete) return;
        Utils.createDirectory(caDir);
        String keytool = Utils.concatPaths(System.getProperty("java.home"), "bin", "keytool");
        String store = Utils.concatPaths(caDir, "new_ca.p12");
        // The old store is removed first so the new key pair is not generated against an existing
        // "ca" alias.
        Utils.deleteFile(store);
        String[] common = {"-alias", "ca", "-keystore", store, "-storetype", "PKCS12", "-storepass", "changeit"};
        run(keytool, common, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=Test Server Root CA", "-ext", "bc:c");
        // With -rfc the certificate is written as Base64 PEM text, so new_ca.pem and new_ca.crt
        // get the same content; new_ca.der gets the binary form.
        run(keytool, common, "-exportcert", "-rfc", "-file", Utils.concatPaths(caDir, "new_ca.pem"));
        run(keytool, common, "-exportcert", "-rfc", "-file", Utils.concatPaths(caDir, "new_ca.crt"));
        run(keytool, common, "-exportcert", "-file", Utils.concatPaths(caDir, "new_ca.der"));
        logger.info("Created the root CA in " + caDir);
    }

    private static void run(String keytool, String[] common, String command, String... args) throws Exception {
        // Builds "keytool <command> <common options> <args>" as separate arguments, so paths with
        // spaces need no quoting.
        List<String> line = new ArrayList<String>(Arrays.asList(keytool, command));
        line.addAll(Arrays.asList(common));
        line.addAll(Arrays.asList(args));
        Utils.executeCommand(line.toArray(new String[0]));
    }
}
