/*
 * Carries the outbound record queue and decides whether application data must be split before
 * encryption.
 */
package com.ibm.jsse2;

/**
 * The state of a session that its records are written under.
 */
final class SessionState {

   /**
    * The tests pass null where only application data is written.
    */
   final RecordEncoder encoder;

   SessionState(RecordEncoder encoder) {
      this.encoder = encoder;
   }

   // A block cipher before TLS 1.1 has a predictable IV: application data goes out as 1 byte, then the rest.
   boolean needToSplitPayload(RecordCipher cipher, ProtocolVersion version) {
      // Compares codes: TLS 1.0 is 0x0301, below 0x0302, so it splits, while TLS 1.1 itself does
      // not.
      return cipher.isExplicitNonce() && version.code < ProtocolVersion.TLS11.code;
   }
}
