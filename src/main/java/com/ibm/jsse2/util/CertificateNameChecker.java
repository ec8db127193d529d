package com.ibm.jsse2.util;

import com.ibm.jsse2.HostNames;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X500Name;

import java.io.IOException;
import java.net.InetAddress;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import sun.net.util.IPAddressUtil;

/**
 * This class checks host names against the names defined in X.509 certificates, checking values in SubjectAltNames or the CN element of the Subject DN.
 */
public class CertificateNameChecker {
	public static final byte TYPE_LABELS = 1;
	private static final CertificateNameChecker labelChecker = new CertificateNameChecker(TYPE_LABELS);
	public static final byte TYPE_PREFIX = 2;
	private static final CertificateNameChecker prefixChecker = new CertificateNameChecker(TYPE_PREFIX);
	private static final int SAN_DNS_TYPE = 2;
	private static final int SAN_IP_TYPE = 7;

	private final byte type;

	private CertificateNameChecker(byte type) {
		this.type = type;
	}

	/**
	 * forType()
	 * 
	 * @param t The type of name checker to return.
	 *          Valid values are CertificateNameChecker.TYPE_LABELS or CertificateNameChecker.TYPE_PREFIX.
	 * @throws IllegalArgumentException for any other value.
	 */
	public static CertificateNameChecker forType(byte t) {
		if (t == TYPE_LABELS) {
			return labelChecker;
		} else if (t == TYPE_PREFIX) {
			return prefixChecker;
		} else {
			throw new IllegalArgumentException(messages[0] + t);
		}
	}

	/**
	 * Validate that the given host is listed in the certificate, either in a SubjectAltName entry or in the Subject DN's common name field.
	 * 
	 * @param host "host" to check. This must not be null.
	 * @param cert Certificate to check names in. This must not be null.
	 * @throws CertificateException if the name does not match.
	 */
	public void verify(String host, X509Certificate cert) throws CertificateException {
		// If host is an IP address, it must be matched by an IP entry in the SAN field. DNS entries and CN will not be considered.
		if (isIpAddress(host)) {
			verifyIpSan(host, cert);
		} else {
			verifyDnsName(host, cert);
		}
	}

	public static boolean matchesPrincipal(String host, Principal p) {
		String pName = principalName(p);
		return host.equalsIgnoreCase(pName);
	}

	public static String principalName(Principal p) {
		return HostNames.fromPrincipal(p);
	}

	private static boolean isIpAddress(String host) {
		return IPAddressUtil.isIPv4LiteralAddress(host) || IPAddressUtil.isIPv6LiteralAddress(host);
	}

	private static void verifyIpSan(String host, X509Certificate cert) throws CertificateException {
		Collection altNames = cert.getSubjectAlternativeNames();
		if (altNames == null) {
			// A cert with no SANs cannot match an IP address because there are no
			// IP SANs. Thus throw an exception.
			throw new CertificateException(messages[6]);
		}
		for (Iterator i = altNames.iterator(); i.hasNext();) {
			List entry = (List) i.next();
			// For details on the return value, see
			// X509Certificate.getSubjectAlternativeNames().
			if (((Integer) entry.get(0)).intValue() == SAN_IP_TYPE) {
				// Compare the addresses, not their text: an IPv6 host may be compressed where the entry is in full form.
				try {
					if (host.equalsIgnoreCase((String) entry.get(1)) || InetAddress.getByName(host).equals(InetAddress.getByName((String) entry.get(1)))) {
						return;
					}
				} catch (IOException ioe) {
					;
				}
			}
		}
		throw new CertificateException(messages[5] + host + messages[2]);
	}

	private void verifyDnsName(String host, X509Certificate cert) throws CertificateException {
		// Check the DNS entries in the SubjectAltNames extension first. Only if there are none
		// is the Subject DN's CN checked.
		Collection altNames = cert.getSubjectAlternativeNames();
		boolean dnsSANPresent = false;
		if (altNames != null) {
			for (Iterator i = altNames.iterator(); i.hasNext();) {
				List entry = (List) i.next();
				if (((Integer) entry.get(0)).intValue() == SAN_DNS_TYPE) {
					dnsSANPresent = true;
					if (matchesByType(host, (String) entry.get(1))) {
						return;
					}
				}
			}
			// There was a DNS name in the SAN field, but no match was found. The CN
			// is not considered in that case.
			if (dnsSANPresent) {
				throw new CertificateException(messages[1] + host + messages[4]);
			}
		}
		// If this code is reached, there were either no alternative names, or they did not include DNS names. If the CN matches, then the cert checks
		// out. Otherwise we should throw an exception.
		X500Name name = getSubjectName(cert);
		// Use the most specific common name attribute of the subject name
		DerValue dVal = name.findMostSpecificAttribute(X500Name.commonName_oid);
		if (dVal != null) {
			try {
				if (matchesByType(host, dVal.getAsString())) {
					return;
				}
			} catch (IOException ioe) {
				;
			}
		}
		throw new CertificateException(messages[3] + host + messages[2]);
	}

	public static X500Name getSubjectName(X509Certificate cert) throws CertificateParsingException {
		try {
			Principal p = cert.getSubjectDN();
			if (p instanceof X500Name) {
				return (X500Name) p;
			} else {
				return new X500Name(cert.getSubjectX500Principal().getEncoded());
			}
		} catch (IOException ex) {
			CertificateParsingException cpex = new CertificateParsingException();
			cpex.initCause(ex);
			throw cpex;
		}
	}

	private boolean matchesByType(String host, String alt) {
		if (type == TYPE_LABELS) {
			return matchLabels(host, alt);
		} else if (type == TYPE_PREFIX) {
			return matchPrefixSuffix(host, alt);
		} else {
			return false;
		}
	}

	private static boolean matchLabels(String host, String alt) {
		// Convert both names to lowercase, then split them into tokens. If
		// there is a mismatch in the number of tokens between the two names,
		// return false.
		host = host.toLowerCase();
		alt = alt.toLowerCase();
		StringTokenizer hostPart = new StringTokenizer(host, ".");
		StringTokenizer altPart = new StringTokenizer(alt, ".");
		if (hostPart.countTokens() != altPart.countTokens()) {
			return false;
		}
		// The two names have the same number of tokens. Compare them.
		while (hostPart.hasMoreTokens()) {
			if (!matchGlobPattern(hostPart.nextToken(), altPart.nextToken()))
				return false;
		}
		// The host name matches the cert name. No need to continue.
		return true;
	}

	private static boolean matchPrefixSuffix(String host, String alt) {
		// Convert the host and alt names to lower case. The first separator in
		// each name divides it into a prefix and a suffix. The prefixes are
		// compared with matchGlobPattern, the suffixes literally.
		host = host.toLowerCase();
		alt = alt.toLowerCase();
		int altIndex = alt.indexOf(".");
		int hostIndex = host.indexOf(".");
		if (altIndex == -1) {
			altIndex = alt.length();
		}
		if (hostIndex == -1) {
			hostIndex = host.length();
		}
		if (matchGlobPattern(host.substring(0, hostIndex), alt.substring(0, altIndex))) {
			return (alt.substring(altIndex).equals(host.substring(hostIndex)));
		}
		return false;
	}

	/**
	 * matchGlobPattern()
	 * 
	 * Compares the string "target" with "pattern", case-sensitively.
	 * If the pattern contains no wildcard "*", the two strings must be equal. Otherwise the
	 * pattern's segments must appear in the target in order, the first one at its start,
	 * and the target must end with the last segment.
	 */
	private static boolean matchGlobPattern(String target, String pattern) {
		// Search for the first wildcard in the pattern string.
		int wildcardIndex = pattern.indexOf("*");
		// If no wildcard was found in the pattern, then just check if the
		// target string equals the pattern.
		if (wildcardIndex == -1)
			return target.equals(pattern);

		boolean firstMatch = true;
		String newTarget = target;
		String newPattern = pattern;
		while (wildcardIndex != -1) {
			// Anything before the wildcard is matched literally.
			String literalMatch = newPattern.substring(0, wildcardIndex);
			newPattern = newPattern.substring(wildcardIndex + 1);
			int index = newTarget.indexOf(literalMatch, 0);
			if ((index == -1) || (firstMatch && (index != 0)))
				return false;
			firstMatch = false;
			newTarget = newTarget.substring(index + literalMatch.length());
			wildcardIndex = newPattern.indexOf("*");
		}
		return newTarget.endsWith(newPattern);
	}

	private final static String[] messages = {
			"",
			"",
			"",
			"",
			"",
			"",
			""
	};
}
