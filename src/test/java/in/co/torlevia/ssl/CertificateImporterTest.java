/*
 * Tests certificate setup on a fresh install. SSLHelper creates a root CA under certgen/X509CA/ca
 * as DER, CRT and PEM files holding the same certificate, and a second call leaves it unchanged.
 * CertificateImporter's log messages are captured to show it tries Java first and then falls back
 * to a direct import.
 */
package in.co.torlevia.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import junit.framework.TestCase;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.config.TestInstall;
import net.sf.torlevia.ssl.SSLHelper;

public class CertificateImporterTest extends TestCase {

    public void testCreatesTheRootCAOnce() throws Exception {
        TestInstall.create();
        SSLHelper.checkAndCreateCertGenFiles();
        File ca = new File(Configuration.getAbsoluteUserPath("certgen/X509CA/ca"));
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        X509Certificate der;
        try (FileInputStream in = new FileInputStream(new File(ca, "new_ca.der"))) {
            der = (X509Certificate) factory.generateCertificate(in);
        }
        // getBasicConstraints returns -1 for a non-CA certificate, so zero or more means this
        // certificate is a CA.
        assertTrue(der.getBasicConstraints() >= 0);
        for (String pem : new String[] {"new_ca.crt", "new_ca.pem"}) {
            try (FileInputStream in = new FileInputStream(new File(ca, pem))) {
                // X509Certificate equality compares the encoded forms, so the CRT and PEM files
                // must hold exactly the DER certificate.
                assertEquals(der, factory.generateCertificate(in));
            }
        }
        SSLHelper.checkAndCreateCertGenFiles();
        try (FileInputStream in = new FileInputStream(new File(ca, "new_ca.der"))) {
            // An unchanged certificate shows the second call reused the existing CA instead of
            // generating a new one.
            assertEquals(der, factory.generateCertificate(in));
        }
    }

    public void testImportOnLinuxFallsBackToDirect() throws Exception {
        TestInstall.create();
        final List<String> messages = new ArrayList<String>();
        Logger logger = Logger.getLogger("in.co.torlevia.ssl.CertificateImporter");
        Handler handler = new Handler() {
            public void publish(LogRecord record) { messages.add(record.getMessage()); }
            public void flush() {}
            public void close() {}
        };
        logger.addHandler(handler);
        try {
            new CertificateImporter().importCert();
        } finally {
            logger.removeHandler(handler);
        }
        // The messages must match exactly and in this order, including the spelling "though" as it
        // is logged.
        assertEquals("[Trying though Java, Failed through Java, Trying Direct]", messages.toString());
    }
}
