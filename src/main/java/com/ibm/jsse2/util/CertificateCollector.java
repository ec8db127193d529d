package com.ibm.jsse2.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * A set of utilities for collecting certificates from KeyStore objects.
 */
public class CertificateCollector {
	private CertificateCollector() {
	}

	/**
	 * Collect certificates from the specified KeyStore. Certificates associated
	 * with TrustedCertificateEntries and the first-element certificate in the
	 * certificate-chains associated with PrivateKeyEntries are collected.
	 * Certificates collected are not tested for other properties.
	 * 
	 * @param keyStore
	 *          KeyStore from which the certificates will be read.
	 * @return Set<X509Certificate> collected from keyStore.
	 */
	public static Set<X509Certificate> collectCertificates(KeyStore keyStore) {
		Set set = new HashSet();
		try {
			Enumeration e = keyStore.aliases();
			while (e.hasMoreElements()) {
				String entry = (String) e.nextElement();
				if (keyStore.isCertificateEntry(entry)) {
					Certificate cert = keyStore.getCertificate(entry);
					if (cert instanceof X509Certificate)
						set.add((X509Certificate) cert);
				} else if (keyStore.isKeyEntry(entry)) {
					Certificate[] chain = keyStore.getCertificateChain(entry);
					if ((chain != null) && (chain.length > 0) && (chain[0] instanceof X509Certificate))
						set.add((X509Certificate) chain[0]);
				}
			}
		} catch (KeyStoreException ex) {
			;
		}
		return set;
	}
}
