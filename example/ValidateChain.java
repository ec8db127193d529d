/*
 * Loads a PKCS12 truststore and a PEM chain from the paths given as arguments, validates the chain
 * for TLS server use with the simple validator, then checks the host argument against the first
 * certificate. Any CertificateException, including a chain that reaches no trusted certificate,
 * prints the error and exits with status 1. I/O and keystore errors propagate out of main.
 */
import com.ibm.jsse2.util.CertificateNameChecker;
import com.ibm.jsse2.util.TrustPathValidator;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Validates a PEM certificate chain (end entity first) against a PKCS12 truststore for TLS server use,
 * then checks a host name against the end entity.
 *
 * Usage: ValidateChain truststore.p12 storepass chain.pem host
 */
public class ValidateChain {
	public static void main(String[] args) throws Exception {
		KeyStore trustStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[0])) {
			trustStore.load(in, args[1].toCharArray());
		}
		X509Certificate[] chain;
		try (InputStream in = new FileInputStream(args[2])) {
			// generateCertificates returns the certificates in file order, so the end entity must
			// come first, because chain[0] is what the host name is checked against.
			chain = CertificateFactory.getInstance("X.509").generateCertificates(in).toArray(new X509Certificate[0]);
		}
		try {
			TrustPathValidator validator = TrustPathValidator.create(TrustPathValidator.TYPE_SIMPLE, TrustPathValidator.TYPE_TLS_SERVER, trustStore);
			for (X509Certificate cert : validator.validate(chain))
				System.out.println("validated: " + cert.getSubjectX500Principal());
			// Reached only when validate returned without throwing.
			CertificateNameChecker.forType(CertificateNameChecker.TYPE_LABELS).verify(args[3], chain[0]);
			System.out.println("host " + args[3] + " matches");
		} catch (CertificateException e) {
			System.out.println("error: " + e);
			System.exit(1);
		}
	}
}
