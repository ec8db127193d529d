package com.ibm.jsse2.util;

import java.security.AlgorithmConstraints;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

/**
 * <p>
 * TrustPathValidator is an abstract class for implementing X.509 certificate
 * path validation.
 * </p>
 * 
 * <P>
 * Concrete subclasses validate an array of X509Certificates within some context.
 * Validation is performed by calling the validate method.
 * </P>
 * 
 */
public abstract class TrustPathValidator {

	static final X509Certificate[] EMPTY_CHAIN = new X509Certificate[0];

	/*
	 * TrustPath Validator Type definitions
	 */
	public static final String TYPE_SIMPLE = "simple";
	public static final String TYPE_PKIX = "pkix";
	public static final String TYPE_GENERIC = "generic";
	public static final String TYPE_CODE_SIGNING = "codesigning";
	public static final String TYPE_JCE_SIGNING = "jcesigning";
	public static final String TYPE_TLS_CLIENT = "tlsclient";
	public static final String TYPE_TLS_SERVER = "tlsserver";
	public static final String TYPE_TIME_STAMPING = "timestamping";
	public static final String TYPE_PLUGIN_CODE_SIGNING = "plugin";

	final ExtendedKeyUsageChecker checker;
	final String name;
	/** @deprecated */
	@Deprecated
	volatile Date date;
	private final static String[] messages = {
			"",
			""
	};

	// Not to be instantiated by the end-user.
	TrustPathValidator(String type, String name) {
		this.name = name;
		checker = ExtendedKeyUsageChecker.getInstance(type, name);
	}

	/**
	 * <p>
	 * Creates and initializes a TrustPathValidator based on the type argument.
	 * Valid types are TYPE_SIMPLE and TYPE_PKIX.
	 * </p>
	 * 
	 * @param type
	 *          - the name of the type of TrustPathValidator desired
	 * @param name
	 *          - name passed to the created validator
	 * @param keyStore
	 *          KeyStore whose certificates should be trusted
	 * @return a TrustPathValidator capable of performing certificate validation
	 * @throws IllegalArgumentException
	 *           if the TrustPathValidator cannot be created
	 * @see TrustPathValidator#TYPE_SIMPLE
	 * @see TrustPathValidator#TYPE_PKIX
	 */
	public static TrustPathValidator create(String type, String name, KeyStore keyStore) {
		return create(type, name, CertificateCollector.collectCertificates(keyStore));
	}

	/**
	 * <p>
	 * Creates and initializes a TrustPathValidator based on the type argument.
	 * Valid types are TYPE_SIMPLE and TYPE_PKIX.
	 * </p>
	 * 
	 * @param type
	 *          - the name of the type of TrustPathValidator desired
	 * @param name
	 *          - name passed to the created validator
	 * @param trustedCerts
	 *          a Collection of certificates which should be trusted
	 * @return a TrustPathValidator capable of performing certificate validation
	 * @throws IllegalArgumentException
	 *           if the TrustPathValidator cannot be created
	 * @see TrustPathValidator#TYPE_SIMPLE
	 * @see TrustPathValidator#TYPE_PKIX
	 */
	public static TrustPathValidator create(String type, String name, Collection<X509Certificate> trustedCerts) {
		if (type.equals(TYPE_SIMPLE))
			return new SimpleValidator(name, trustedCerts);
		if (type.equals(TYPE_PKIX))
			return new PkixChainBuilder(name, trustedCerts);
		throw new IllegalArgumentException(messages[1] + type);
	}

	public static TrustPathValidator createFromParams(String type, String name, PKIXBuilderParameters pkixbuilderparameters) {
		if (!type.equals(TYPE_PKIX))
			throw new IllegalArgumentException(messages[0]);
		else
			return new PkixChainBuilder(name, pkixbuilderparameters);
	}

	/**
	 * Tests the validity of a chain and returns the validated chain.
	 * 
	 * @param chain
	 *          array of certificates to check.
	 * @return X509Certificate array that was checked.
	 */
	public final X509Certificate[] validate(X509Certificate[] chain) throws CertificateException {
		return validate(chain, null, null);
	}

	/**
	 * Tests the validity of a chain and returns the validated chain.
	 * 
	 * @param chain
	 *          array of certificates to check.
	 * @param otherCerts
	 *          certificate collection passed on to the validation, may be null
	 * @return X509Certificate array that was checked.
	 */
	public final X509Certificate[] validate(X509Certificate[] chain, Collection<X509Certificate> otherCerts) throws CertificateException {
		return validate(chain, otherCerts, null);
	}

	/**
	 * Tests the validity of a chain and returns the validated chain.
	 * 
	 * @param chain
	 *          array of certificates to check.
	 * @param otherCerts
	 *          certificate collection passed on to the validation, may be null
	 * @param param
	 *          object passed on to the validation and to the path checker
	 * @return X509Certificate array that was checked.
	 */
	public final X509Certificate[] validate(X509Certificate[] chain, Collection<X509Certificate> otherCerts, Object param) throws CertificateException {
		return validate(chain, otherCerts, null, param);
	}

	/**
	 * Tests the validity of a chain and returns the validated chain. If the
	 * validated chain holds more than one certificate, its first certificate
	 * is also passed to the path checker.
	 * 
	 * @param chain
	 *          array of certificates to check.
	 * @param otherCerts
	 *          certificate collection passed on to the validation, may be null
	 * @param constraints
	 *          AlgorithmConstraints object to check certificates, may be null
	 * @param param
	 *          object passed on to the validation and to the path checker
	 * @return X509Certificate array that was checked.
	 */
	public final X509Certificate[] validate(X509Certificate[] chain, Collection<X509Certificate> otherCerts, AlgorithmConstraints constraints, Object param) throws CertificateException {
		X509Certificate[] validated = validateChain(chain, otherCerts, constraints, param);
		if (validated.length > 1)
			checker.check(validated[0], param);
		return validated;
	}

	abstract X509Certificate[] validateChain(X509Certificate[] chain, Collection<X509Certificate> otherCerts, AlgorithmConstraints constraints, Object param) throws CertificateException;

	public abstract Collection<X509Certificate> getCertificates();

	/** @deprecated */
	@Deprecated
	public void setDate(Date date) {
		this.date = date;
	}

}
