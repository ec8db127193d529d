/*
 * Checks X.509 certificate chains against a fixed set of trusted certificates using the PKIX
 * validator and builder. A constructor turns the trusted certificates into trust anchors and
 * builder parameters, and indexes their public keys by subject name. validateChain walks the
 * presented chain in order. It then does one of three things: returns a trusted leaf directly,
 * validates a prefix or the whole chain with CertPathValidator, or falls back to CertPathBuilder
 * when the chain is out of order or has no known issuer. Every call works on a clone of the shared
 * builder parameters, but it records the last validated length in pathLength.
 */
package com.ibm.jsse2.util;

import com.ibm.security.cert.AlgorithmChecker;

import java.security.AccessController;
import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import sun.security.action.GetBooleanAction;

public final class PkixChainBuilder extends TrustPathValidator {

    /**
     * Always true once the static initializer runs; nothing shown here reads it.
     */
    private static final boolean enabled;

    /**
     * Read once, under privilege, as a boolean system property named by a table entry;
     * configureRevocation uses it for the two usages it treats specially.
     */
    private static final boolean revocationEnabled;

    /**
     * Certificates that count as trusted by exact match; getCertificates returns this set itself.
     */
    private final Set<X509Certificate> trustedCertificates;

    /**
     * Shared base parameters; validateChain clones them so per-call checkers, dates, stores and
     * anchors never accumulate here.
     */
    private final PKIXBuilderParameters builderParams;

    /**
     * Stays -1 until validatePath runs, then holds the length of the path passed to it, which
     * excludes the trust anchor; buildPath never updates it.
     */
    private int pathLength = -1;

    /**
     * Lets a presented certificate count as trusted when it has a trusted certificate's subject
     * and public key even if its encoding differs; a subject can map to several keys.
     */
    private final Map<X500Principal, List<PublicKey>> keysBySubject;

    private final CertificateFactory certFactory;

    /**
     * When false, an issuer name match is enough, because verifyWithAnyKey then skips signature
     * checks and unmatched chains go straight to path building.
     */
    private final boolean verifySignatures;

    private static final String[] stringTable;

    static {

        enabled = true;

        stringTable = new String[] {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
        };

        // Must run after stringTable is filled, since it reads entry 15.
        revocationEnabled = ((Boolean) AccessController.doPrivileged(new GetBooleanAction(stringTable[15]))).booleanValue();

    }

    // XORs each character with a key that repeats every five positions, then interns the result
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while(i < chars.length) {
            int key;
            switch(i % 5) {
                case 0:
                    key = 109;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 119;
                    break;
                case 3:
                    key = 6;
                    break;
                default:
                    key = 111;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    /**
     * A set passed in is kept as is, not copied, so later changes to the caller's set affect trust
     * decisions. PKIXBuilderParameters rejects an empty anchor set, so an empty collection ends in
     * a RuntimeException.
     */
    PkixChainBuilder(String usage, Collection<X509Certificate> certs) {
        super(stringTable[2], usage);
        if(certs instanceof Set)
            trustedCertificates = (Set)certs;
        else
            trustedCertificates = new HashSet(certs);
        Set trustAnchors = new HashSet();
        X509Certificate cert;
        // Each trusted certificate becomes an anchor with no name constraints.
        for(Iterator iterator = certs.iterator(); iterator.hasNext(); trustAnchors.add(new TrustAnchor(cert, null)))
            cert = (X509Certificate)iterator.next();

        try {
            builderParams = new PKIXBuilderParameters(trustAnchors, null);
        }
        catch(InvalidAlgorithmParameterException ex) {
            throw new RuntimeException(stringTable[14] + ex.toString(), ex);
        }
        // Only this constructor sets revocation; the parameters-based one keeps whatever the
        // caller configured.
        configureRevocation(usage);
        keysBySubject = new HashMap();
        X509Certificate currentCert;
        List keyList;
        // The key list is added to in the loop update, after the body has picked or created the
        // subject's list.
        for(Iterator iterator = certs.iterator(); iterator.hasNext(); keyList.add(currentCert.getPublicKey())) {
            currentCert = (X509Certificate)iterator.next();
            X500Principal subject = currentCert.getSubjectX500Principal();
            if(keysBySubject.containsKey(subject))
                keyList = keysBySubject.get(subject);
            else {
                keyList = new ArrayList();
                keysBySubject.put(subject, keyList);
            }
        }

        try {
            certFactory = CertificateFactory.getInstance(stringTable[5], stringTable[7]);
        }
        catch(CertificateException ex) {
            throw new RuntimeException(stringTable[8], ex);
        }
        catch(NoSuchProviderException ex) {
            throw new RuntimeException(stringTable[6], ex);
        }
        // The usage string decides whether issuer signatures are really verified.
        verifySignatures = usage.equals(stringTable[4]);
    }

    /**
     * Only anchors that carry a certificate feed trustedCertificates and keysBySubject. Anchors
     * given as name and key alone still take part in PKIX validation but never match during the
     * chain walk. The caller's parameters object is stored without copying.
     */
    PkixChainBuilder(String usage, PKIXBuilderParameters params) {
        super(stringTable[2], usage);
        trustedCertificates = new HashSet();
        for(Iterator iterator = params.getTrustAnchors().iterator(); iterator.hasNext();) {
            TrustAnchor anchor = (TrustAnchor)iterator.next();
            X509Certificate trustedCert = anchor.getTrustedCert();
            if(trustedCert != null)
                trustedCertificates.add(trustedCert);
        }

        builderParams = params;
        keysBySubject = new HashMap();
        X509Certificate currentCert;
        List keyList;
        for(Iterator iterator = trustedCertificates.iterator(); iterator.hasNext(); keyList.add(currentCert.getPublicKey())) {
            currentCert = (X509Certificate)iterator.next();
            X500Principal subject = currentCert.getSubjectX500Principal();
            if(keysBySubject.containsKey(subject))
                keyList = keysBySubject.get(subject);
            else {
                keyList = new ArrayList();
                keysBySubject.put(subject, keyList);
            }
        }

        try {
            certFactory = CertificateFactory.getInstance(stringTable[5], stringTable[7]);
        }
        catch(CertificateException ex) {
            throw new RuntimeException(stringTable[8], ex);
        }
        catch(NoSuchProviderException ex) {
            throw new RuntimeException(stringTable[6], ex);
        }
        verifySignatures = usage.equals(stringTable[4]);
    }

    @Override
    public Collection<X509Certificate> getCertificates() {
        return trustedCertificates;
    }

    public int getPathLength() {
        return pathLength;
    }

    private void configureRevocation(String usage) {
        // Compares references, so only the interned table strings themselves match; any other
        // usage turns revocation off.
        if(usage == stringTable[12] || usage == stringTable[13])
            builderParams.setRevocationEnabled(revocationEnabled);
        else
            builderParams.setRevocationEnabled(false);
    }

    public PKIXBuilderParameters getBuilderParameters() {
        return builderParams;
    }

    @Override
    X509Certificate[] validateChain(X509Certificate certificates[], Collection<X509Certificate> otherCerts, AlgorithmConstraints algConstraints, Object param) throws CertificateException {
        if(certificates == null || certificates.length == 0)
            throw new CertificateException(stringTable[0]);
        int trustedCertPosition = -1;
        // The clone keeps the AlgorithmChecker and the later edits below out of the shared
        // parameters.
        PKIXBuilderParameters validationParams = (PKIXBuilderParameters)builderParams.clone();
        if(algConstraints != null)
            validationParams.addCertPathChecker(new AlgorithmChecker(algConstraints));
        X500Principal prevAuthorityName = null;
        // Stops at the first trusted certificate; while walking, each certificate's subject must
        // equal the previous one's issuer.
        for(int i = 0; i < certificates.length; i++) {
            X509Certificate cert = certificates[i];
            X500Principal currentSubject = cert.getSubjectX500Principal();
            // An out-of-order or unrelated certificate means the array is not a simple chain, so
            // the builder is left to find a path among all certificates given.
            if(i != 0 && !currentSubject.equals(prevAuthorityName))
                return buildPath(certificates, otherCerts, validationParams);
            if(trustedCertificates.contains(cert) || keysBySubject.containsKey(currentSubject) && keysBySubject.get(currentSubject).contains(cert.getPublicKey())) {
                trustedCertPosition = i;
                break;
            }
            prevAuthorityName = cert.getIssuerX500Principal();
        }

        // The leaf itself is trusted, so no validation is done.
        if(trustedCertPosition == 0)
            return (new X509Certificate[] {
                certificates[0]
            });
        // Only the certificates before the trusted one are validated; the trusted one is found
        // again among the anchors.
        if(trustedCertPosition > 0) {
            X509Certificate toValidate[] = new X509Certificate[trustedCertPosition];
            System.arraycopy(certificates, 0, toValidate, 0, toValidate.length);
            return validatePath(toValidate, validationParams);
        }
        // No trusted certificate was in the chain, so check whether the last certificate was
        // issued by a trusted subject whose key verifies its signature.
        X509Certificate issuerCandidate = certificates[certificates.length - 1];
        X500Principal issuerPrincipal = issuerCandidate.getIssuerX500Principal();
        if(keysBySubject.containsKey(issuerPrincipal) && verifyWithAnyKey(keysBySubject.get(issuerPrincipal), issuerCandidate))
            return validatePath(certificates, validationParams);
        if(!verifySignatures)
            return buildPath(certificates, otherCerts, validationParams);
        // The chain is validated against its own last certificate as a temporary anchor. A broken
        // chain then fails with the validator's error. If it succeeds, the result is dropped and
        // the untrusted error below is thrown anyway.
        if(certificates.length > 1) {
            X509Certificate toValidate[] = new X509Certificate[certificates.length - 1];
            System.arraycopy(certificates, 0, toValidate, 0, toValidate.length);
            try {
                validationParams.setTrustAnchors(Collections.singleton(new TrustAnchor(certificates[certificates.length - 1], null)));
            }
            catch(InvalidAlgorithmParameterException e) {
                throw new CertificateException(e);
            }
            validatePath(toValidate, validationParams);
        }
        throw new CertChainException(CertChainException.UNTRUSTED_MESSAGE);
    }

    /**
     * Tries each key of the subject in turn; any exception from verify just moves on to the next
     * key, and an empty list yields false.
     */
    private boolean verifyWithAnyKey(List<PublicKey> keyList, X509Certificate cert) {
        if(!verifySignatures)
            return true;
        for(PublicKey key : keyList)
            try {
                cert.verify(key);
                return true;
            }
            catch(Exception e) { }

        return false;
    }

    /**
     * The CertPath from the validator or builder excludes the anchor, so one extra slot is made
     * for it at the end. The slot left by toArray is overwritten here.
     */
    private static X509Certificate[] appendTrustAnchor(CertPath certs, TrustAnchor anchor) throws CertificateException {
        List verifiedPathCerts = certs.getCertificates();
        X509Certificate fullChain[] = new X509Certificate[verifiedPathCerts.size() + 1];
        verifiedPathCerts.toArray(fullChain);
        X509Certificate anchorCert = anchor.getTrustedCert();
        // An anchor given only as name and key has no certificate to append, so this case is
        // rejected.
        if(anchorCert == null) {
            throw new CertChainException(stringTable[9]);
        } else {
            fullChain[fullChain.length - 1] = anchorCert;
            return fullChain;
        }
    }

    private void applyValidationDate(PKIXBuilderParameters params) {
        // When the inherited date is set, validation uses that time instead of the current time.
        Date validationDate = date;
        if(validationDate != null)
            params.setDate(validationDate);
    }

    private X509Certificate[] validatePath(X509Certificate certificates[], PKIXBuilderParameters params) throws CertificateException {
        try {
            applyValidationDate(params);
            CertPathValidator validator = CertPathValidator.getInstance(stringTable[2], stringTable[3]);
            CertPath input = certFactory.generateCertPath(Arrays.asList(certificates));
            // Set before validation, so it is updated even when validation then fails.
            pathLength = certificates.length;
            PKIXCertPathValidatorResult r = (PKIXCertPathValidatorResult)validator.validate(input, params);
            return appendTrustAnchor(input, r.getTrustAnchor());
        }
        catch(GeneralSecurityException e) {
            throw new CertChainException(stringTable[1] + e.toString(), e);
        }
    }

    private X509Certificate[] buildPath(X509Certificate certificates[], Collection<X509Certificate> otherCerts, PKIXBuilderParameters params) throws CertificateException {
        try {
            applyValidationDate(params);
            X509CertSelector targetConstraints = new X509CertSelector();
            // The builder must end its path at exactly the first presented certificate.
            targetConstraints.setCertificate(certificates[0]);
            params.setTargetCertConstraints(targetConstraints);
            Collection certificateCollection = new ArrayList();
            certificateCollection.addAll(Arrays.asList(certificates));
            // Extra certificates are only search candidates; they do not become trusted.
            if(otherCerts != null)
                certificateCollection.addAll(otherCerts);
            // The store is added to the per-call clone, so stores from earlier calls are not
            // searched again.
            CertStore store = CertStore.getInstance(stringTable[11], new CollectionCertStoreParameters(certificateCollection), stringTable[3]);
            params.addCertStore(store);
            CertPathBuilder builder = CertPathBuilder.getInstance(stringTable[2], stringTable[3]);
            PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult)builder.build(params);
            return appendTrustAnchor(result.getCertPath(), result.getTrustAnchor());
        }
        catch(GeneralSecurityException e) {
            throw new CertChainException(stringTable[10] + e.toString(), e);
        }
    }

}
