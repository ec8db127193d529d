/*
 * Tests RecordInputStream, built by reader over TLS 1.1 AES-CBC records from records: reads across
 * record boundaries, available and skip, stopping at close_notify, and refusal of tampered,
 * unexpected or truncated records.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.TestKeys.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;

class RecordInputStreamTest {

   /** Application data as records of the given sizes, then the given trailing record bytes. */
   private static byte[] records(byte[] data, int... sizes) throws Exception {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      RecordEncryptor mac = mac(ProtocolVersion.TLS11);
      RecordCipher cipher = cipher(ProtocolVersion.TLS11, AES_CBC, true);
      int offset = 0;
      for(int size : sizes) {
         // A negative size stands for a close_notify alert, 1 then 0, instead of data.
         if(size < 0) {
            write(out, (byte)21, new byte[]{1, 0}, mac, cipher);
         } else {
            write(out, (byte)23, Arrays.copyOfRange(data, offset, offset + size), mac, cipher);
            offset += size;
         }
      }
      return out.toByteArray();
   }

   @Test
   void readsDataOfSeveralRecordsInPieces() throws Exception {
      byte[] data = bytes(200, 8);
      // 90 + 1 + 0 + 109 is 200, including an empty record that must be passed over.
      RecordInputStream in = reader(records(data, 90, 1, 0, 109));
      ByteArrayOutputStream read = new ByteArrayOutputStream();
      // Seven-byte reads straddle every record boundary.
      byte[] piece = new byte[7];
      for(int count; (count = in.read(piece, 0, piece.length)) != -1; ) {
         read.write(piece, 0, count);
      }
      assertArrayEquals(data, read.toByteArray());
   }

   @Test
   void skipsAndTellsWhatIsAvailable() throws Exception {
      byte[] data = bytes(40, 8);
      RecordInputStream in = reader(records(data, 40));
      // Nothing is decrypted before the first read, so available is 0.
      assertEquals(0, in.available());
      assertEquals(data[0] & 255, in.read());
      assertEquals(39, in.available());
      assertEquals(30, in.skip(30));
      // Only 9 bytes are left after 1 read and 30 skipped, so readNBytes returns those 9.
      assertArrayEquals(Arrays.copyOfRange(data, 31, 40), in.readNBytes(20));
      // At the end skip returns 0.
      assertEquals(0, in.skip(5));
   }

   @Test
   void endsAtCloseNotify() throws Exception {
      byte[] data = bytes(20, 8);
      // The second 10 bytes follow the close_notify and are never returned.
      RecordInputStream in = reader(records(data, 10, -1, 10));
      assertArrayEquals(Arrays.copyOf(data, 10), in.readAllBytes());
      assertEquals(-1, in.read());
      assertEquals(0, in.available());
   }

   @Test
   void refusesTamperedAndUnexpectedRecords() throws Exception {
      byte[] records = records(bytes(20, 8), 20);
      // garbles the data, keeps the padding: the MAC no longer matches
      records[5 + 20] ^= 1;
      RecordInputStream in = reader(records);
      assertThrows(SSLException.class, in::read);
      // the input is closed after the error
      assertEquals(-1, in.read());

      // a change_cipher_spec record, then a fatal alert
      ByteArrayOutputStream other = new ByteArrayOutputStream();
      write(other, (byte)20, new byte[]{1}, mac(ProtocolVersion.TLS11), cipher(ProtocolVersion.TLS11, AES_CBC, true));
      assertThrows(SSLException.class, () -> reader(other.toByteArray()).read());
      other.reset();
      write(other, (byte)21, new byte[]{2, 40}, mac(ProtocolVersion.TLS11), cipher(ProtocolVersion.TLS11, AES_CBC, true));
      // 40 in the second byte is not a close_notify, so the alert is unexpected.
      assertThrows(SSLException.class, () -> reader(other.toByteArray()).read());
      // 30 bytes cut the 64-byte fragment short, so readFully fails with EOFException.
      assertThrows(IOException.class, () -> reader(Arrays.copyOf(records, 30)).read());
   }
}
