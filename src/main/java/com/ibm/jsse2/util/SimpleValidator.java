/*
 * Builds a path from chain[0] upward. Each step checks the current certificate's validity and
 * stops if it is trusted. Otherwise it runs the algorithm check, finds an issuer by subject name
 * among the chain, extra and trusted certificates, requires that issuer to be a CA, and verifies
 * the signature. The returned path includes the trusted certificate.
 */
package com.ibm.jsse2.util;

import com.ibm.security.cert.AlgorithmChecker;

import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The simple validator: follows the chain from the end entity by issuer name to the first trusted
 * certificate, checking validity, signatures, CA status and the algorithm constraints on the way.
 */
final class SimpleValidator extends TrustPathValidator {
	private final Collection<X509Certificate> trustedCerts;

	SimpleValidator(String usage, Collection<X509Certificate> trustedCerts) {
		super(TYPE_SIMPLE, usage);
		this.trustedCerts = trustedCerts;
	}

	@Override
	public Collection<X509Certificate> getCertificates() {
		return trustedCerts;
	}

	@Override
	X509Certificate[] validateChain(X509Certificate[] chain, Collection<X509Certificate> otherCerts, AlgorithmConstraints constraints, Object param) throws CertificateException {
		// Null and zero length are refused before chain[0] is read.
		if ((chain == null) || (chain.length == 0))
			throw new CertificateException("Empty certificate chain");
		// Uses the validator's date when it is set, otherwise the current time, taken once for the
		// whole path.
		Date now = (date != null) ? date : new Date();
		AlgorithmChecker algorithmChecker = (constraints != null) ? new AlgorithmChecker(constraints) : null;
		// The search order is chain, then otherCerts, then the trusted certificates. The first
		// subject match wins, so a chain certificate is preferred over a trusted one with the same
		// name.
		List<X509Certificate> candidates = new ArrayList<X509Certificate>(Arrays.asList(chain));
		if (otherCerts != null)
			candidates.addAll(otherCerts);
		candidates.addAll(trustedCerts);
		List<X509Certificate> path = new ArrayList<X509Certificate>();
		X509Certificate cert = chain[0];
		while (true) {
			// Runs before the trust test, so even the trusted certificate must be within its
			// validity period.
			cert.checkValidity(now);
			path.add(cert);
			// Membership is tested by equals, so a trusted end entity returns a path of one
			// certificate.
			if (trustedCerts.contains(cert))
				return path.toArray(EMPTY_CHAIN);
			if (algorithmChecker != null) {
				try {
					algorithmChecker.check(cert, Collections.<String> emptySet());
				} catch (CertPathValidatorException e) {
					throw new CertChainException(e.getMessage(), e);
				}
			}
			X509Certificate issuer = null;
			for (X509Certificate candidate : candidates) {
				// Excluding certificates already on the path gives each step a new issuer, so the
				// loop ends. A self-signed untrusted leaf finds only itself, which is excluded,
				// and fails as untrusted.
				if (candidate.getSubjectX500Principal().equals(cert.getIssuerX500Principal()) && !path.contains(candidate)) {
					issuer = candidate;
					break;
				}
			}
			if (issuer == null)
				throw new CertChainException(CertChainException.UNTRUSTED_MESSAGE);
			// getBasicConstraints returns -1 for a certificate that is not a CA.
			if (issuer.getBasicConstraints() < 0)
				throw new CertChainException("Issuer is not a CA: " + issuer.getSubjectX500Principal());
			try {
				cert.verify(issuer.getPublicKey());
			} catch (GeneralSecurityException e) {
				throw new CertChainException("Signature does not verify: " + cert.getSubjectX500Principal(), e);
			}
			// Example: a leaf and an intermediate in the chain, with a root in the truststore,
			// give the path leaf, intermediate, root.
			cert = issuer;
		}
	}
}
