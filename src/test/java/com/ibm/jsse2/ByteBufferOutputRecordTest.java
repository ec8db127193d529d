/*
 * Tests ByteBufferOutputRecord. writeAppData encrypts a RecordBuffer's application data into the
 * network buffer, splitting it under TLS 1.0 with AES-CBC, and writeNonAppRecord places other
 * records on the SessionState's encoder queue. The written records are read back through
 * TransportLayer or reader, which checks their MAC and encryption.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.TestKeys.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ByteBufferOutputRecordTest {

   /** Writes data with writeAppData at the version; returns the record lengths and checks what reads back. */
   private static List<Integer> writeAppData(ProtocolVersion version, byte[] data) throws Exception {
      ByteBufferOutputRecord record = new ByteBufferOutputRecord((byte)23, new SessionState(null));
      record.setVersion(version);
      ByteBuffer net = ByteBuffer.allocate(1024);
      // Two source buffers, of 10 bytes and of the rest, so the copy must cross a buffer boundary.
      RecordBuffer source = new RecordBuffer(new ByteBuffer[]{ByteBuffer.wrap(data, 0, 10), ByteBuffer.wrap(data, 10, data.length - 10)}, net);
      record.writeAppData(source, mac(version), cipher(version, AES_CBC, true));
      // All application data is consumed, whether it is sent as one record or two.
      assertEquals(0, source.remaining());
      List<Integer> lengths = new ArrayList<>();
      // Walks the records by their headers: each takes 5 header bytes plus its length, read
      // big-endian from header bytes 3 and 4.
      for(int start = 0; start < net.position(); start += 5 + lengths.get(lengths.size() - 1)) {
         assertArrayEquals(new byte[]{23, version.major, version.minor}, Arrays.copyOfRange(net.array(), start, start + 3));
         lengths.add(((net.get(start + 3) & 255) << 8) + (net.get(start + 4) & 255));
      }
      net.flip();
      byte[] records = new byte[net.remaining()];
      net.get(records);
      RecordCipher reader = cipher(version, AES_CBC, false);
      RecordEncryptor check = mac(version);
      ContentTypes content = new ContentTypes();
      TransportLayer layer = new TransportLayer(new ByteArrayInputStream(records), reader, check);
      byte[] read = new byte[data.length];
      // read returns 0 while no record is buffered, so each pass reads another record before
      // draining it. With the TLS 1.0 split, the first pass yields 1 byte and the second 99.
      for(int offset = 0; offset < read.length; offset += content.read(read, offset, read.length - offset)) {
         layer.readRecord(content);
      }
      assertArrayEquals(data, read);
      return lengths;
   }

   @Test
   void splitsApplicationDataOnlyForBlockCiphersBeforeTls11() throws Exception {
      byte[] data = bytes(100, 6);
      // 1 byte + 20 MAC, padded; then 99 bytes + 20 MAC, padded
      assertEquals(List.of(32, 128), writeAppData(ProtocolVersion.TLS10, data));
      // 16 IV + 100 bytes + 20 MAC, padded
      assertEquals(List.of(144), writeAppData(ProtocolVersion.TLS11, data));
   }

   @Test
   void putsOtherRecordsOnTheOutboundQueue() throws Exception {
      List<ByteBuffer> queue = new ArrayList<>();
      // The encoder is queue::add, so queued records land in the list.
      ByteBufferOutputRecord record = new ByteBufferOutputRecord((byte)21, new SessionState(queue::add));
      record.setVersion(ProtocolVersion.TLS11);
      record.writeNonAppRecord(mac(ProtocolVersion.TLS11), cipher(ProtocolVersion.TLS11, AES_CBC, true));
      // Nothing has been written yet, so no record is queued.
      assertTrue(queue.isEmpty());
      record.write(new byte[]{1, 0});
      record.writeNonAppRecord(mac(ProtocolVersion.TLS11), cipher(ProtocolVersion.TLS11, AES_CBC, true));
      assertEquals(1, queue.size());
      byte[] alert = new byte[queue.get(0).remaining()];
      queue.get(0).get(alert);
      // 16 IV bytes plus 2 alert bytes plus 20 MAC bytes make 38, padded to 48, under version 3,
      // 2.
      assertArrayEquals(new byte[]{21, 3, 2, 0, 48}, Arrays.copyOf(alert, 5));
      // a close_notify: the end of the input, once its MAC is checked
      assertEquals(-1, reader(alert).read());
      // Expects a RuntimeException from writeNonAppRecord on an application-data record given no
      // MAC or cipher.
      assertThrows(RuntimeException.class, () -> new ByteBufferOutputRecord((byte)23, new SessionState(queue::add)).writeNonAppRecord(null, null));
   }
}
