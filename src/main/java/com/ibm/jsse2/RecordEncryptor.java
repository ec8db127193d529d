/*
 * Computes record MACs with a JCE Mac, feeding for each record its sequence number and a five-byte
 * header before the data. Every computation advances the sequence number, so one instance must see
 * the records of one direction in order.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**
 * The MAC of the records written or read under one set of keys:
 * HMAC(sequence number, type, version, length, data).
 */
final class RecordEncryptor {

   /**
    * Has no Mac, so length is 0 and compute must not be called. TransportLayer keeps to this by
    * skipping the MAC check when the length is 0.
    */
   static final RecordEncryptor NULL_INSTANCE = new RecordEncryptor();

   private final Mac mac;
   private final ProtocolVersion version;
   /**
    * Starts at 0 for every instance.
    */
   private final SequenceNumber sequenceNumber = new SequenceNumber();

   private RecordEncryptor() {
      this.mac = null;
      this.version = ProtocolVersion.UNKNOWN;
   }

   RecordEncryptor(String algorithm, SecretKey key, ProtocolVersion version) throws NoSuchAlgorithmException, InvalidKeyException {
      this.mac = Mac.getInstance(algorithm);
      this.mac.init(key);
      this.version = version;
   }

   int length() {
      return this.mac == null?0:this.mac.getMacLength();
   }

   // The last argument is false at every caller; the sequence number always advances.
   byte[] compute(byte type, byte[] buf, int offset, int length, boolean unused) {
      this.header(type, length);
      this.mac.update(buf, offset, length);
      return this.finish();
   }

   // Reads bb from its position to its limit.
   byte[] computeBuffer(byte type, ByteBuffer bb, boolean unused) {
      this.header(type, bb.remaining());
      // Mac.update(ByteBuffer) leaves bb's position at its limit, so the caller sees the data as
      // consumed.
      this.mac.update(bb);
      return this.finish();
   }

   private void header(byte type, int length) {
      this.mac.update(this.sequenceNumber.getBytes());
      // The length goes in as two big-endian bytes of its low 16 bits. For the first 30-byte
      // record under version 3, 2, the 13 header bytes are eight zeros, then 23, 3, 2, 0, 30.
      this.mac.update(new byte[]{type, this.version.major, this.version.minor, (byte)(length >> 8), (byte)length});
   }

   private byte[] finish() {
      // Advanced before doFinal. The header is already in the Mac, so the order changes only the
      // next MAC, not this one.
      this.sequenceNumber.increment();
      return this.mac.doFinal();
   }
}
