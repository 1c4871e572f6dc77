/*
 * Installs the generated root CA certificate into the operating system's trusted store, trying up
 * to three methods in order. On Windows it first runs certutil to add the .crt file to the ROOT
 * store, and it stops there if the output reports success. Next it adds the .der file through
 * Java's Windows-ROOT KeyStore. If that throws, it opens the certificate file with the platform's
 * opener: start on Windows, open on macOS. Exceptions in the certutil step are swallowed so the
 * later methods still run.
 */
package in.co.torlevia.ssl;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.ssl.SSLHelper;
import net.sf.torlevia.util.Utils;

public class CertificateImporter {
	private static final Logger logger = Logger.getLogger("in.co.torlevia.ssl.CertificateImporter");

	public static void main(String[] args) {
		Configuration.init();
		new CertificateImporter().importCert();
	}

	public void importCert() {
		if (Utils.isWindows()) {
			try {
				SSLHelper.checkAndCreateCertGenFiles();
				logger.info("Trying though certutil");
				String cmd = "cmd.exe /C certutil -addstore ROOT " + Utils.quoted(Configuration.getAbsoluteUserPath("certgen/X509CA/ca/new_ca.crt"));
				String result = Utils.executeCommand(Utils.getCommandTokens(cmd));
				logger.info(result);
				// Success is judged only by this phrase in the command output; any other output
				// falls through to the Java attempt.
				if (result.contains("completed successfully")) {
					logger.info("Succeeded");
					return;
				}
				logger.info("Failed through certutil");
			} catch (Exception e) {
			}
		}
		try {
			logger.info("Trying though Java");
			// On non-Windows hosts this is the first attempt; if the Windows-ROOT keystore type is
			// unavailable, getInstance throws and control moves to the direct-open path.
			importThroughJava();
			logger.info("Succeeded");
		} catch (Exception e) {
			logger.info("Failed through Java");
			logger.info("Trying Direct");

			try {
				if (Utils.isWindows()) {
					String cmd = "cmd.exe /C start " + Configuration.getAbsoluteUserPath("certgen/X509CA/ca/new_ca.crt");
					Utils.executeCommand(Utils.getCommandTokens(cmd));
				} else if (Utils.isMac()) {
					String cmd = "open " + Configuration.getAbsoluteUserPath("certgen/X509CA/ca/new_ca.pem");
					Utils.executeCommand(Utils.getCommandTokens(cmd));
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

	}

	private void importThroughJava() throws KeyStoreException, IOException,
			NoSuchAlgorithmException, CertificateException,
			FileNotFoundException {
		KeyStore root = KeyStore.getInstance("Windows-ROOT");
		// Loading with null takes the contents from the system store itself rather than from a
		// stream.
		root.load(null);

		FileInputStream certStream = new FileInputStream(Configuration.getAbsoluteUserPath("certgen/X509CA/ca/new_ca.der"));
		X509Certificate cacert = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(certStream);
		// Looking up an alias for the certificate avoids adding a second entry when it is already
		// trusted; otherwise it is added under a fixed alias.
		if (root.getCertificateAlias(cacert) == null){
			String alias = "Sahi Root CA";
			root.setCertificateEntry(alias, cacert);
		} else {
			logger.info("Certificate already exists.");
		}
	}


}
