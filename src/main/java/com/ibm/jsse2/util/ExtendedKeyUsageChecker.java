/*
 * getInstance maps a validator usage name to a purpose, and check is then called with the
 * end-entity certificate. check throws when that certificate restricts its extended key usages and
 * lists neither the mapped purpose nor the any-usage value.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * The end-entity check: a certificate with an extended key usage extension must name the
 * purpose of the validator's usage, or anyExtendedKeyUsage.
 */
final class ExtendedKeyUsageChecker {
	private static final String ANY_USAGE = "2.5.29.37.0";

	private final String usage;
	private final String purpose;

	private ExtendedKeyUsageChecker(String usage, String purpose) {
		this.usage = usage;
		this.purpose = purpose;
	}

	static ExtendedKeyUsageChecker getInstance(String type, String usage) {
		String purpose;
		if (TrustPathValidator.TYPE_TLS_SERVER.equals(usage)) {
			purpose = "1.3.6.1.5.5.7.3.1";
		} else if (TrustPathValidator.TYPE_TLS_CLIENT.equals(usage)) {
			purpose = "1.3.6.1.5.5.7.3.2";
		} else if (TrustPathValidator.TYPE_CODE_SIGNING.equals(usage) || TrustPathValidator.TYPE_JCE_SIGNING.equals(usage) || TrustPathValidator.TYPE_PLUGIN_CODE_SIGNING.equals(usage)) {
			purpose = "1.3.6.1.5.5.7.3.3";
		} else if (TrustPathValidator.TYPE_TIME_STAMPING.equals(usage)) {
			purpose = "1.3.6.1.5.5.7.3.8";
		} else {
			purpose = null;
		}
		return new ExtendedKeyUsageChecker(usage, purpose);
	}

	void check(X509Certificate cert, Object param) throws CertificateException {
		// A null purpose accepts every certificate.
		if (purpose == null) {
			return;
		}
		List<String> usages = cert.getExtendedKeyUsage();
		// A certificate without the extension has a null list and passes. One that lists only
		// other purposes fails, for example a TLS server check against a certificate that lists
		// only the TLS client purpose.
		if ((usages != null) && !usages.contains(purpose) && !usages.contains(ANY_USAGE)) {
			throw new CertificateException("Extended key usage does not permit use for " + usage);
		}
	}
}
