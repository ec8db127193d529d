/*
 * Checks how host names are matched against certificate names under the labels and prefix checker
 * types, covering wildcards, case, the common-name fallback, IP addresses and service principals.
 * Each test builds its own certificate through serverCert and expects a CertificateException
 * wherever a name must not match.
 */
package com.ibm.jsse2.util;

import static com.ibm.jsse2.util.TestCerts.*;
import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPair;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.GeneralName;
import org.junit.jupiter.api.Test;

class CertificateNameCheckerTest {
	private static final CertificateNameChecker labels = CertificateNameChecker.forType(CertificateNameChecker.TYPE_LABELS);
	private static final CertificateNameChecker prefix = CertificateNameChecker.forType(CertificateNameChecker.TYPE_PREFIX);

	/**
	 * The certificate is signed by its own key under the issuer name CN=CA and is valid 30 days.
	 * With no names given it has no subject alternative name extension at all, which is what lets
	 * the common-name tests reach the subject.
	 */
	private static X509Certificate serverCert(String subject, GeneralName... names) throws Exception {
		KeyPair keys = keys();
		return names.length == 0 ? cert(subject, keys, "CN=CA", keys.getPrivate(), 30) : cert(subject, keys, "CN=CA", keys.getPrivate(), 30, san(names));
	}

	@Test
	void verifiesHostAgainstDnsSubjectAltName() throws Exception {
		X509Certificate cert = serverCert("CN=Server", dns("*.example.com"));
		// Matching ignores case, so Example in the host matches example in the pattern.
		labels.verify("www.Example.com", cert);
		assertThrows(CertificateException.class, () -> labels.verify("www.example.org", cert));
	}

	@Test
	void labelsTakeWildcardsInEveryLabelAndPrefixOnlyInTheFirst() throws Exception {
		// Under labels, w* covers www and * covers example; prefix refuses the same pattern
		// because it has a wildcard after the first label.
		X509Certificate cert = serverCert("CN=Server", dns("w*.*.com"));
		labels.verify("www.example.com", cert);
		assertThrows(CertificateException.class, () -> prefix.verify("www.example.com", cert));
		// a wildcard stands for part of one label only, under either rule
		assertThrows(CertificateException.class, () -> labels.verify("www.a.example.com", cert));

		X509Certificate prefixed = serverCert("CN=Server", dns("w*w.example.com"));
		// w*w needs a w at both ends of the first label, so wow fits and xow fails; the wildcard
		// never spans a dot.
		prefix.verify("wow.example.com", prefixed);
		assertThrows(CertificateException.class, () -> prefix.verify("wow.sub.example.com", prefixed));
		assertThrows(CertificateException.class, () -> prefix.verify("xow.example.com", prefixed));
	}

	@Test
	void commonNameCountsOnlyWithoutDnsSubjectAltName() throws Exception {
		// the most specific common name is the first in the string form
		X509Certificate twoNames = serverCert("CN=www.example.com, O=Org, CN=outer.example.com");
		labels.verify("www.example.com", twoNames);
		// Only the most specific common name is used, so outer.example.com is refused even though
		// it is in the subject.
		assertThrows(CertificateException.class, () -> labels.verify("outer.example.com", twoNames));
		// A DNS subject alternative name is present, so the matching common name is ignored.
		assertThrows(CertificateException.class, () -> labels.verify("www.example.com", serverCert("CN=www.example.com", dns("other.example.com"))));
		assertThrows(CertificateException.class, () -> labels.verify("www.example.com", serverCert("O=Org")));
	}

	@Test
	void ipAddressMatchesOnlyAnIpSubjectAltName() throws Exception {
		labels.verify("127.0.0.1", serverCert("CN=Server", new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
		// a compressed IPv6 host matches the same address, which the certificate gives in full form
		labels.verify("2001:db8::1", serverCert("CN=Server", new GeneralName(GeneralName.iPAddress, "2001:db8::1")));
		// An IP host is compared only with IP subject alternative names, never with a DNS name or
		// common name of the same text.
		assertThrows(CertificateException.class, () -> labels.verify("127.0.0.1", serverCert("CN=127.0.0.1", dns("127.0.0.1"))));
		assertThrows(CertificateException.class, () -> labels.verify("127.0.0.1", serverCert("CN=127.0.0.1")));
	}

	@Test
	void unknownTypeIsRefused() {
		assertThrows(IllegalArgumentException.class, () -> CertificateNameChecker.forType((byte) 3));
	}

	@Test
	void matchesHostOfServicePrincipal() {
		// Only the host between the service name and the realm counts, compared without case;
		// example.com is refused because it is not that whole host.
		Principal service = () -> "host/www.example.com@EXAMPLE.COM";
		assertTrue(CertificateNameChecker.matchesPrincipal("WWW.example.com", service));
		assertEquals("www.example.com", CertificateNameChecker.principalName(() -> "www.example.com"));
		assertFalse(CertificateNameChecker.matchesPrincipal("example.com", service));
	}
}
