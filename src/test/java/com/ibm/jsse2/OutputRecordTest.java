/*
 * Tests OutputRecord: protected records whose MAC input is checked byte by byte with a separate
 * HMAC-SHA1, copying of handshake bytes to the RecordSink, an SSL 2.0 format for the first
 * ClientHello, and holding one record back to send before the next.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.TestKeys.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class OutputRecordTest {

   /** Collects what OutputRecord hands on as handshake bytes. */
   static final class Sink extends ByteArrayOutputStream implements RecordSink {
      public void update(byte[] data, int offset, int length) {
         write(data, offset, length);
      }
   }

   @Test
   void writesProtectedRecordsWhoseMacCoversSequenceTypeVersionAndLength() throws Exception {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      RecordEncryptor mac = mac(ProtocolVersion.TLS11);
      RecordCipher cipher = cipher(ProtocolVersion.TLS11, AES_CBC, true);
      byte[] data = bytes(30, 1);
      write(out, (byte)23, data, mac, cipher);
      write(out, (byte)23, data, mac, cipher);
      byte[] records = out.toByteArray();
      // 16 IV + 30 data + 20 MAC + 14 padding
      assertEquals(2 * (5 + 80), records.length);
      RecordCipher reader = cipher(ProtocolVersion.TLS11, AES_CBC, false);
      Mac hmac = Mac.getInstance("HmacSHA1");
      hmac.init(new SecretKeySpec(bytes(20, 2), "HmacSHA1"));
      for(int sequence = 0; sequence < 2; sequence++) {
         // Records are 85 bytes apart, 5 header bytes and an 80-byte fragment, so record n starts
         // at 85 times n.
         int start = sequence * 85;
         assertArrayEquals(new byte[]{23, 3, 2, 0, 80}, Arrays.copyOfRange(records, start, start + 5));
         // Decryption drops the IV and padding and moves the rest to the start of the fragment: 30
         // data bytes plus 20 MAC bytes give 50.
         assertEquals(50, reader.decryptInPlace(records, start + 5, 80, 20, (byte)23));
         assertArrayEquals(data, Arrays.copyOfRange(records, start + 5, start + 35));
         // The expected MAC input is the sequence number as eight bytes, 0 and then 1, followed by
         // type 23, version 3, 2 and length 0, 30. The two records differ in MAC only through the
         // sequence number.
         hmac.update(ByteBuffer.allocate(13).putLong(sequence).put(new byte[]{23, 3, 2, 0, 30}).array());
         assertArrayEquals(hmac.doFinal(data), Arrays.copyOfRange(records, start + 35, start + 55));
      }
   }

   private static byte[] clientHello() {
      ByteBuffer hello = ByteBuffer.allocate(49);
      // Handshake type 1 with a three-byte length of 45, version 3, 1, 32 random bytes and an
      // empty session id.
      hello.put(new byte[]{1, 0, 0, 45, 3, 1}).put(bytes(32, 4)).put((byte)0);
      // Two suites in four bytes, 0x0004 and 0x002F, then one compression method, 0. The last two
      // of the 49 bytes stay zero, and 4 header bytes plus a 45-byte body make 49.
      hello.put(new byte[]{0, 4, 0, 0x04, 0, 0x2F, 1, 0});
      return hello.array();
   }

   @Test
   void handsHandshakeBytesToTheSink() throws Exception {
      OutputRecord record = new OutputRecord((byte)22);
      Sink sink = new Sink();
      record.setDownstream(sink);
      record.write(clientHello());
      // With NULL_INSTANCE and the null cipher, the fragment is the hello unchanged.
      record.addMac(RecordEncryptor.NULL_INSTANCE);
      record.encryptInPlace(RecordCipher.NULL_INSTANCE);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // With false the record goes straight to out, so no holding stream is needed here.
      record.flushRecord(out, false, null);
      assertArrayEquals(clientHello(), sink.toByteArray());
      byte[] written = out.toByteArray();
      assertArrayEquals(new byte[]{22, 3, 2, 0, 49}, Arrays.copyOf(written, 5));
      assertArrayEquals(clientHello(), Arrays.copyOfRange(written, 5, written.length));
   }

   @Test
   void writesFirstClientHelloInSsl2Format() throws Exception {
      OutputRecord record = new OutputRecord((byte)22);
      Sink sink = new Sink();
      record.setDownstream(sink);
      record.setRecordVersion(ProtocolVersion.SSL20_HELLO);
      record.write(clientHello());
      record.addMac(RecordEncryptor.NULL_INSTANCE);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      record.flushRecord(out, false, null);
      ByteBuffer expected = ByteBuffer.allocate(52);
      // 0x80 sets the top bit of the two-byte header, and 50 is the length that follows. Then come
      // type 1, version 3, 1, a cipher-spec length of 9 for three 3-byte specs, a session-id
      // length of 0 and a challenge length of 32.
      expected.put(new byte[]{(byte)0x80, 50, 1, 3, 1, 0, 9, 0, 0, 0, 32});
      // suite 0x0004 and its SSL 2.0 kind RC4_128_WITH_MD5, then suite 0x002F, which has none
      expected.put(new byte[]{0, 0, 0x04, 1, 0, (byte)0x80, 0, 0, 0x2F}).put(bytes(32, 4));
      assertArrayEquals(expected.array(), out.toByteArray());
      // The sink gets the SSL 2.0 message without its two header bytes, 50 bytes in all.
      assertArrayEquals(Arrays.copyOfRange(expected.array(), 2, 52), sink.toByteArray());
      // only the first flight
      out.reset();
      record.write(clientHello());
      record.flushRecord(out, false, null);
      // The second flush starts with 22, a normal handshake record header.
      assertEquals(22, out.toByteArray()[0]);
   }

   @Test
   void holdsRecordsAndSendsThemBeforeTheNext() throws Exception {
      OutputRecord record = new OutputRecord((byte)21);
      ByteArrayOutputStream held = new ByteArrayOutputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      record.write(new byte[]{1, 0});
      // true puts the record into held instead of writing it to out.
      record.flushRecord(out, true, held);
      assertEquals(0, out.size());
      record.write(new byte[]{2, 40});
      record.flushRecord(out, false, held);
      // Both records are unprotected, 5 header bytes plus 2 alert bytes each. The held one comes
      // first, and held is left empty.
      assertArrayEquals(new byte[]{21, 3, 2, 0, 2, 1, 0, 21, 3, 2, 0, 2, 2, 40}, out.toByteArray());
      assertEquals(0, held.size());
   }
}
