/*
 * Supplies fixed keys, ciphers and an HMAC-SHA1 MAC for record tests, plus helpers that write one
 * protected record and read records back. Key bytes follow a fixed pattern, so separate calls to
 * cipher and mac give matching encrypting and decrypting objects, and reader accepts what write
 * produced with cipher(TLS11, AES_CBC, true) and mac(TLS11).
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Keys, ciphers and MACs for the record tests; the same keys serve the writing and the reading side. */
final class TestKeys {
   static final CipherSuite.BulkCipher AES_CBC = new CipherSuite.BulkCipher("AES_128_CBC", "AES/CBC/NoPadding", 16, true);
   static final CipherSuite.BulkCipher RC4 = new CipherSuite.BulkCipher("RC4_128", "RC4", 0, false);
   static final IvParameterSpec IV = new IvParameterSpec(bytes(16, 3));

   /**
    * Each byte is seed + 7 × index cut to eight bits, so bytes(16, 3) runs 3, 10, 17 … 108, and
    * bytes(20, 2) ends with 135, stored as -121.
    */
   static byte[] bytes(int length, int seed) {
      byte[] bytes = new byte[length];
      for(int index = 0; index < length; index++) {
         bytes[index] = (byte)(seed + index * 7);
      }
      return bytes;
   }

   static RecordCipher cipher(ProtocolVersion version, CipherSuite.BulkCipher bulk, boolean encrypt) throws Exception {
      // RC4 is picked by identity, so any other bulk cipher gets an AES key; RC4 takes no IV,
      // while every other cipher uses the one shared IV on both sides.
      SecretKeySpec key = new SecretKeySpec(bytes(16, 1), bulk == RC4?"RC4":"AES");
      return RecordCipher.create(version, bulk, key, bulk == RC4?null:IV, null, encrypt);
   }

   static RecordEncryptor mac(ProtocolVersion version) throws Exception {
      return new RecordEncryptor("HmacSHA1", new SecretKeySpec(bytes(20, 2), "HmacSHA1"), version);
   }

   /** Writes data as one record of the given type, MAC and CBC encryption at the version. */
   static void write(ByteArrayOutputStream out, byte type, byte[] data, RecordEncryptor mac, RecordCipher cipher) throws IOException {
      OutputRecord record = new OutputRecord(type);
      // The record version is always TLS 1.1, whatever version the MAC and cipher were built for.
      record.setVersion(ProtocolVersion.TLS11);
      record.write(data);
      // The MAC is added before encryption, so it is encrypted along with the data.
      record.addMac(mac);
      record.encryptInPlace(cipher);
      record.flushRecord(out, false, null);
   }

   /** A RecordInputStream over the given records, CBC and MAC at TLS 1.1. */
   static RecordInputStream reader(byte[] records) throws Exception {
      return new RecordInputStream(new TransportLayer(new ByteArrayInputStream(records), cipher(ProtocolVersion.TLS11, AES_CBC, false), mac(ProtocolVersion.TLS11)));
   }
}
