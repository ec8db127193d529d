/*
 * A CertificateException subtype that SimpleValidator throws for path failures, so callers
 * catching CertificateException also catch it.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;

/**
 * A certificate chain that could not be validated, such as one that reaches no trusted certificate.
 */
public class CertChainException extends CertificateException {
	private static final long serialVersionUID = 1L;

	/**
	 * The message SimpleValidator uses when no issuer can be found for a certificate.
	 */
	public static final String UNTRUSTED_MESSAGE = "No trusted certificate found";

	public CertChainException(String message) {
		super(message);
	}

	public CertChainException(String message, Throwable cause) {
		super(message, cause);
	}
}
