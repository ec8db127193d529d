/*
 * Tests RecordCipher with the shared test keys: in-place and ByteBuffer round trips for AES-CBC
 * before and from TLS 1.1 and for RC4, refusal of bad CBC padding, and the fragment length check
 * that TransportLayer runs before decryption.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.TestKeys.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class RecordCipherTest {

   private static int roundTrip(ProtocolVersion version, CipherSuite.BulkCipher bulk, byte[] data) throws Exception {
      // 64 bytes leave room for the IV and padding that encryption adds.
      byte[] buf = Arrays.copyOf(data, 64);
      int length = cipher(version, bulk, true).encryptInPlace(buf, 0, data.length, (byte)23);
      assertFalse(Arrays.equals(data, Arrays.copyOf(buf, data.length)));
      // The MAC length here is 0, so decryption returns the data length itself.
      assertEquals(data.length, cipher(version, bulk, false).decryptInPlace(buf, 0, length, 0, (byte)23));
      assertArrayEquals(data, Arrays.copyOf(buf, data.length));
      return length;
   }

   @Test
   void encryptsAndDecryptsInPlace() throws Exception {
      byte[] data = bytes(10, 5);
      // 10 bytes pad to one 16-byte block.
      assertEquals(16, roundTrip(ProtocolVersion.TLS10, AES_CBC, data));
      // from TLS 1.1 on a random explicit IV block goes before the data
      assertEquals(32, roundTrip(ProtocolVersion.TLS11, AES_CBC, data));
      // RC4 is a stream cipher, so the length stays 10.
      assertEquals(10, roundTrip(ProtocolVersion.TLS11, RC4, data));
      RecordCipher none = RecordCipher.create(ProtocolVersion.TLS11, CipherSuite.NULL_CIPHER, null, null, null, true);
      assertTrue(none.isNullCipher());
      byte[] buf = data.clone();
      assertEquals(10, none.encryptInPlace(buf, 0, 10, (byte)23));
      assertArrayEquals(data, buf);
   }

   @Test
   void encryptsAndDecryptsBuffers() throws Exception {
      byte[] data = bytes(10, 5);
      ByteBuffer buffer = ByteBuffer.allocate(64);
      buffer.position(5);
      buffer.put(data).flip().position(5);
      assertEquals(32, cipher(ProtocolVersion.TLS11, AES_CBC, true).encryptBuffer(buffer, (byte)23));
      // Encryption runs from position 5 to the limit 15 and leaves the position after the 32 bytes
      // written, at 37.
      assertEquals(37, buffer.position());
      buffer.flip().position(5);
      assertEquals(10, cipher(ProtocolVersion.TLS11, AES_CBC, false).decryptBuffer(buffer, 0, (byte)23));
      // Decryption sets the limit to the end of the plaintext, 5 plus 10.
      assertEquals(15, buffer.limit());
      assertArrayEquals(data, Arrays.copyOfRange(buffer.array(), 5, 15));
   }

   @Test
   void refusesBadPadding() throws Exception {
      byte[] block = bytes(16, 9);
      block[12] = 2;
      // The last byte says 3, so bytes 12 to 15 must all be 3, but byte 12 is 2.
      block[13] = block[14] = block[15] = 3;
      Cipher raw = Cipher.getInstance("AES/CBC/NoPadding");
      raw.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes(16, 1), "AES"), IV);
      byte[] wrongByte = raw.doFinal(block);
      assertThrows(BadPaddingException.class, () -> cipher(ProtocolVersion.TLS10, AES_CBC, false).decryptInPlace(wrongByte, 0, 16, 0, (byte)23));
      block[12] = 3;
      byte[] good = raw.doFinal(block);
      // Valid padding of 4 bytes, three padding bytes and the length byte, leaves 12.
      assertEquals(12, cipher(ProtocolVersion.TLS10, AES_CBC, false).decryptInPlace(good, 0, 16, 0, (byte)23));
      // padding longer than the room the MAC leaves
      byte[] tooLong = good.clone();
      assertThrows(BadPaddingException.class, () -> cipher(ProtocolVersion.TLS10, AES_CBC, false).decryptInPlace(tooLong, 0, 16, 20, (byte)23));
   }

   @Test
   void checksFragmentLength() throws Exception {
      RecordCipher tls11 = cipher(ProtocolVersion.TLS11, AES_CBC, false);
      // 48 is 16 IV bytes plus two blocks, enough for a 20-byte MAC and at least one padding byte.
      assertTrue(tls11.isLengthValid(20, 48));
      // 32 leaves one 16-byte block after the IV, which is too small for the MAC.
      assertFalse(tls11.isLengthValid(20, 32));
      // 47 is not a whole number of 16-byte blocks.
      assertFalse(tls11.isLengthValid(20, 47));
      // Without an explicit IV, 32 holds the 20-byte MAC plus padding.
      assertTrue(cipher(ProtocolVersion.TLS10, AES_CBC, false).isLengthValid(20, 32));
      assertTrue(cipher(ProtocolVersion.TLS11, RC4, false).isLengthValid(20, 20));
      // A stream cipher needs room only for the MAC, so 20 passes and 19 fails.
      assertFalse(cipher(ProtocolVersion.TLS11, RC4, false).isLengthValid(20, 19));
   }
}
