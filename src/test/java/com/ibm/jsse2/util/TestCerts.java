/*
 * Builds EC key pairs and signed X.509 v3 certificates for the util tests, with helpers for the
 * extensions those tests need. cert does the building, and the other helpers either call it, as
 * root does, or make an extension to pass to it.
 */
package com.ibm.jsse2.util;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Test certificates, made with BouncyCastle. */
final class TestCerts {
	private static final long DAY = 24L * 60 * 60 * 1000;
	/**
	 * A shared counter starting at 1, so every certificate made in one run gets a distinct serial.
	 */
	private static final AtomicLong serial = new AtomicLong(1);

	static KeyPair keys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		return generator.generateKeyPair();
	}

	/** A certificate valid from a day ago for the given days, signed by signer in issuer's name. */
	static X509Certificate cert(String subject, KeyPair keys, String issuer, PrivateKey signer, int days, Extension... extensions) throws Exception {
		// Both dates come from one reading of the clock, and notBefore is set a day back so the
		// certificate is valid at once.
		long now = System.currentTimeMillis();
		// days * DAY is computed in long because DAY is long; 30 days gives 2,592,000,000 ms,
		// which is past the int range.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Principal(issuer), BigInteger.valueOf(serial.getAndIncrement()),
				new Date(now - DAY), new Date(now + days * DAY), new X500Principal(subject), keys.getPublic());
		for (Extension extension : extensions)
			builder.addExtension(extension);
		// SHA256withECDSA needs an EC signing key, which keys always supplies.
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)));
	}

	static X509Certificate root(String name, KeyPair keys) throws Exception {
		// Self-signed: subject and issuer are the same name, and the pair's own private key signs.
		return cert(name, keys, name, keys.getPrivate(), 365, ca());
	}

	static Extension ca() throws Exception {
		// Critical basic constraints with cA true and no path length limit.
		return new Extension(Extension.basicConstraints, true, new BasicConstraints(true).getEncoded());
	}

	static Extension san(GeneralName... names) throws Exception {
		// Marked non-critical, unlike the extension made by ca.
		return new Extension(Extension.subjectAlternativeName, false, new GeneralNames(names).getEncoded());
	}

	static Extension eku(KeyPurposeId purpose) throws Exception {
		return new Extension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(purpose).getEncoded());
	}

	static GeneralName dns(String name) {
		return new GeneralName(GeneralName.dNSName, name);
	}
}
