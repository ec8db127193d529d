/*
 * Holds the fixed protocol versions as a 16-bit code split into the major and minor bytes that
 * record headers and MAC input carry, plus a display name.
 */
package com.ibm.jsse2;

/**
 * A protocol version of the record layer, as its two version bytes.
 */
final class ProtocolVersion {

   /**
    * Code -1 makes both major and minor the byte value -1.
    */
   static final ProtocolVersion UNKNOWN = new ProtocolVersion(-1, "NONE");
   static final ProtocolVersion SSL20_HELLO = new ProtocolVersion(0x0002, "SSLv2Hello");
   static final ProtocolVersion TLS10 = new ProtocolVersion(0x0301, "TLSv1");
   static final ProtocolVersion TLS11 = new ProtocolVersion(0x0302, "TLSv1.1");
   static final ProtocolVersion DEFAULT = TLS11;
   static final ProtocolVersion DEFAULT_HELLO = TLS10;

   final int code;
   final byte major;
   final byte minor;
   private final String name;

   private ProtocolVersion(int code, String name) {
      this.code = code;
      // The high byte is major and the low byte minor: 0x0302 gives 3 and 2, as seen in the record
      // headers the tests check.
      this.major = (byte)(code >>> 8);
      this.minor = (byte)code;
      this.name = name;
   }

   @Override
   public String toString() {
      return this.name;
   }
}
