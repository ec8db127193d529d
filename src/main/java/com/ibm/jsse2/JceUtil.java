/*
 * Puts the JCE factory calls that the record layer needs in one place.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * Gets the JCE objects the record layer works with.
 */
final class JceUtil {

   private JceUtil() {
   }

   /**
    * Throws when no installed provider supports the transformation, and CipherSuite turns that
    * into a cipher that is not allowed.
    */
   static Cipher getCipher(String transformation) throws NoSuchAlgorithmException, NoSuchPaddingException {
      return Cipher.getInstance(transformation);
   }

   static SecureRandom getSecureRandom() {
      // A new instance on every call.
      return new SecureRandom();
   }
}
