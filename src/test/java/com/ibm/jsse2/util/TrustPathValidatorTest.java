/*
 * Tests chain building and validation. A root, an intermediate CA and two end-entity certificates
 * are made once, and only the root is trusted. Each test builds a validator for one usage and
 * checks either the returned path, which runs from the end entity to the trusted root, or the
 * exception raised for a chain that is untrusted, forged, expired, of the wrong usage or refused
 * by algorithm constraints.
 */
package com.ibm.jsse2.util;

import static com.ibm.jsse2.util.TestCerts.*;
import static org.junit.jupiter.api.Assertions.*;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TrustPathValidatorTest {
	/**
	 * Set once by makeCertificates before any test runs; the tests only read them and share them.
	 */
	private static KeyPair rootKeys, caKeys, serverKeys;
	private static X509Certificate root, ca, server, client;
	private static KeyStore trustStore;

	@BeforeAll
	static void makeCertificates() throws Exception {
		rootKeys = keys();
		caKeys = keys();
		serverKeys = keys();
		root = root("CN=Root", rootKeys);
		ca = cert("CN=CA", caKeys, "CN=Root", rootKeys.getPrivate(), 90, ca());
		server = cert("CN=www.example.com", serverKeys, "CN=CA", caKeys.getPrivate(), 30, eku(KeyPurposeId.id_kp_serverAuth));
		// The client's key pair is not kept because no test signs with it; its only extended key
		// usage is client authentication.
		client = cert("CN=client", keys(), "CN=CA", caKeys.getPrivate(), 30, eku(KeyPurposeId.id_kp_clientAuth));
		trustStore = KeyStore.getInstance("PKCS12");
		// A keystore must be loaded before entries can be set, and null for both arguments makes
		// it empty.
		trustStore.load(null, null);
		trustStore.setCertificateEntry("root", root);
	}

	private static TrustPathValidator validator(String usage) {
		return TrustPathValidator.create(TrustPathValidator.TYPE_SIMPLE, usage, trustStore);
	}

	@Test
	void validatesChainToTrustedRoot() throws Exception {
		TrustPathValidator validator = validator(TrustPathValidator.TYPE_TLS_SERVER);
		// The returned path ends with the trusted root, which the given chain does not include.
		assertArrayEquals(new X509Certificate[] { server, ca, root }, validator.validate(new X509Certificate[] { server, ca }));
		// the intermediate may come from the other certificates instead of the chain
		assertArrayEquals(new X509Certificate[] { server, ca, root }, validator.validate(new X509Certificate[] { server }, List.of(ca)));
		// getCertificates gives exactly the trust store's certificates, here the root alone.
		assertEquals(Set.of(root), Set.copyOf(validator.getCertificates()));
	}

	@Test
	void collectsTrustedEntriesAndFirstCertificateOfKeyEntries() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		keyStore.setCertificateEntry("root", root);
		// The key entry's chain is ca then root. Only its first certificate, ca, is collected, and
		// root appears once because the result is a set.
		keyStore.setKeyEntry("ca", caKeys.getPrivate(), "secret".toCharArray(), new X509Certificate[] { ca, root });
		assertEquals(Set.of(root, ca), CertificateCollector.collectCertificates(keyStore));
	}

	@Test
	void refusesChainsThatReachNoTrustedCertificate() throws Exception {
		TrustPathValidator validator = validator(TrustPathValidator.TYPE_TLS_SERVER);
		// Without the intermediate, no path reaches the root.
		CertChainException e = assertThrows(CertChainException.class, () -> validator.validate(new X509Certificate[] { server }));
		assertEquals(CertChainException.UNTRUSTED_MESSAGE, e.getMessage());
		KeyPair otherKeys = keys();
		X509Certificate otherRoot = root("CN=Other", otherKeys);
		// A self-signed root that is not in the trust store is refused too.
		assertThrows(CertChainException.class, () -> validator.validate(new X509Certificate[] { otherRoot }));
		assertThrows(CertificateException.class, () -> validator.validate(new X509Certificate[0]));
		// an issuer of the right name whose key did not sign the certificate
		X509Certificate forged = cert("CN=www.example.com", keys(), "CN=CA", otherKeys.getPrivate(), 30);
		assertThrows(CertificateException.class, () -> validator.validate(new X509Certificate[] { forged, ca }));
		// an issuer that signed the certificate but is not a CA
		X509Certificate underServer = cert("CN=leaf", keys(), "CN=www.example.com", serverKeys.getPrivate(), 30);
		assertThrows(CertChainException.class, () -> validator.validate(new X509Certificate[] { underServer, server, ca }));
	}

	@Test
	void checksValidityAtTheDateSet() throws Exception {
		TrustPathValidator validator = validator(TrustPathValidator.TYPE_TLS_SERVER);
		// Sixty days ahead, the server certificate (valid thirty days) has expired while the CA
		// (valid ninety days) has not, so the expiry comes from the end entity.
		validator.setDate(new Date(System.currentTimeMillis() + 60L * 24 * 60 * 60 * 1000));
		assertThrows(CertificateExpiredException.class, () -> validator.validate(new X509Certificate[] { server, ca }));
	}

	@Test
	void endEntityMustFitTheUsage() throws Exception {
		// client carries only the client-authentication purpose, so the server usage refuses it
		// while the client and generic usages accept it.
		assertThrows(CertificateException.class, () -> validator(TrustPathValidator.TYPE_TLS_SERVER).validate(new X509Certificate[] { client, ca }));
		validator(TrustPathValidator.TYPE_TLS_CLIENT).validate(new X509Certificate[] { client, ca });
		validator(TrustPathValidator.TYPE_GENERIC).validate(new X509Certificate[] { client, ca });
	}

	@Test
	void refusesWhatTheAlgorithmConstraintsDoNotPermit() throws Exception {
		AlgorithmConstraints noEcdsa = new AlgorithmConstraints() {
			public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
				// Refuses every signature algorithm whose name ends in ECDSA, which covers the
				// SHA256withECDSA signature on every certificate here; all keys pass.
				return !algorithm.endsWith("ECDSA");
			}

			public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
				return true;
			}

			public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters) {
				return true;
			}
		};
		TrustPathValidator validator = validator(TrustPathValidator.TYPE_TLS_SERVER);
		assertThrows(CertChainException.class, () -> validator.validate(new X509Certificate[] { server, ca }, null, noEcdsa, null));
	}

	@Test
	void refusesUnknownType() {
		// Here the type is unknown and the usage is valid; this create overload takes a set of
		// trusted certificates instead of a keystore.
		assertThrows(IllegalArgumentException.class, () -> TrustPathValidator.create("none", TrustPathValidator.TYPE_TLS_SERVER, Set.of(root)));
	}
}
