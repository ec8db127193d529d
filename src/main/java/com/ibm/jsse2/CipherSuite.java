/*
 * Describes the bulk cipher of a suite for the record layer. Each BulkCipher records at
 * construction, through JceUtil, whether its transformation can be instantiated here.
 */
package com.ibm.jsse2;

/**
 * The parts of a cipher suite that the record layer uses.
 */
final class CipherSuite {

   /**
    * With no transformation it counts as allowed, and it has no IV and no explicit nonce.
    */
   static final BulkCipher NULL_CIPHER = new BulkCipher("NULL", null, 0, false);

   private CipherSuite() {
   }

   /**
    * The bulk cipher of a suite: its JCE transformation, IV size and whether records carry an
    * explicit nonce (block ciphers).
    */
   static final class BulkCipher {

      private final String name;
      final String transformation;
      final int ivSize;
      final boolean explicitNonce;
      final boolean allowed;

      BulkCipher(String name, String transformation, int ivSize, boolean explicitNonce) {
         this.name = name;
         this.transformation = transformation;
         this.ivSize = ivSize;
         this.explicitNonce = explicitNonce;
         // Decided once: a null transformation is allowed without a lookup, and any other is
         // allowed only if a Cipher can be created for it.
         this.allowed = transformation == null || isAvailable(transformation);
      }

      private static boolean isAvailable(String transformation) {
         try {
            JceUtil.getCipher(transformation);
            return true;
         } catch (Exception e) {
            return false;
         }
      }

      @Override
      public String toString() {
         return this.name;
      }
   }
}
