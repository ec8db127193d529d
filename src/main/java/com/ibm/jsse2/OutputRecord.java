/*
 * Holds one outgoing record at a time in the inherited ByteArrayOutputStream array, with the first
 * five bytes reserved so the payload can be written first and the header filled in later. The
 * usual call order is: write the payload, addMac, encryptInPlace, then flushRecord. flushRecord
 * writes the header, sends the record or holds it for a later send, and resets to the empty state
 * with count 5. For handshake records, the bytes between flushedCount and count are also passed to
 * a downstream RecordSink, so each payload byte is passed once and the header and MAC are not. On
 * the first flight, a client hello may instead be rewritten in SSL 2.0 form before sending.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.net.ssl.SSLException;

class OutputRecord extends ByteArrayOutputStream implements RecordWriter {

   /**
    * Receives copies of plaintext handshake bytes; only a handshake record may set it.
    */
   private RecordSink downstream;
   /**
    * Index in buf up to which bytes have already gone downstream. It starts at 5 so the header is
    * skipped; the SSL 2.0 path lowers it to 2.
    */
   private int flushedCount;
   /**
    * Cleared after the first non-empty record is flushed, which limits the SSL 2.0 rewrite to that
    * record.
    */
   private boolean firstFlight = true;
   protected byte contentType;
   /**
    * Version written into each record header.
    */
   ProtocolVersion version;
   /**
    * Only compared with SSL20_HELLO, to decide whether the first client hello is rewritten.
    */
   private ProtocolVersion recordVersion;
   static final Debug debug;
   private static int[] v2CipherTypes;
   private static int[] v2CipherLengths;
   private static final boolean assertionsOff;
   private static final String[] strings;


   /**
    * Starting count at 5 reserves header space, and setting flushedCount to the same value keeps
    * those bytes from going downstream.
    */
   OutputRecord(byte type, int size) {
      super(size);
      this.version = ProtocolVersion.DEFAULT;
      this.recordVersion = ProtocolVersion.DEFAULT_HELLO;
      this.count = 5;
      this.contentType = type;
      this.flushedCount = this.count;
   }

   OutputRecord(byte type) {
      this(type, bufferSizeFor(type));
   }

   /**
    * Change-cipher-spec (20) and alert records get the smaller initial array; every other type
    * gets the larger one.
    */
   private static int bufferSizeFor(byte type) {
      switch(type) {
      case 20:
      case 21: // Alert
         return 539;
      default:
         return 16921;
      }
   }

   synchronized void setVersion(ProtocolVersion newVersion) {
      this.version = newVersion;
   }

   synchronized void setRecordVersion(ProtocolVersion newVersion) {
      this.recordVersion = newVersion;
   }

   /**
    * Empties to count 5, not 0, so the next record again starts after the reserved header.
    */
   @Override
   public synchronized void reset() {
      super.reset();
      this.flushedCount = this.count = 5;
   }

   /**
    * Must be called before a handshake record reaches flushPending, because writeToDownstream
    * calls the sink directly.
    */
   void setDownstream(RecordSink sink) {
      if(!assertionsOff && this.contentType != 22) {
         throw new AssertionError();
      } else {
         this.downstream = sink;
      }
   }

   /**
    * Sends only the bytes added since the previous call. With flushedCount 5 and count 45,
    * buf[5..45) goes out and flushedCount becomes 45.
    */
   void flushPending() {
      int length = this.count - this.flushedCount;
      if(length > 0) {
         this.writeToDownstream(this.buf, this.flushedCount, length);
         this.flushedCount = this.count;
      }

   }

   /**
    * Reads from flushedCount rather than from the offset argument; flushPending passes
    * flushedCount, so the two agree. The optional hex dump shows the same bytes.
    */
   private void writeToDownstream(byte[] data, int offset, int length) {
      if(debug != null && Debug.isOn(strings[10])) {
         try {
            HexDumpEncoder encoder = new HexDumpEncoder();
            System.out.println(strings[9] + length);
            ByteArrayOutputStream dump = new ByteArrayOutputStream();
            encoder.encodeBuffer(new ByteArrayInputStream(data, this.flushedCount, length), dump);
            System.out.println(dump.toString(strings[6]));
         } catch (IOException ignored) {
            ;
         }
      }

      this.downstream.update(data, this.flushedCount, length);
      this.flushedCount = this.count;
   }

   /**
    * True when nothing beyond the reserved header has been written.
    */
   boolean isEmpty() {
      return this.count == 5;
   }

   /**
    * An alert payload is the level followed by the description, so the description sits at buf[6];
    * count > 6 ensures that byte was written.
    */
   boolean matchesAlert(byte description) {
      return this.count > 6 && this.contentType == 21?this.buf[6] == description:false;
   }

   /**
    * For handshake records, the pending plaintext goes downstream first, so the MAC appended
    * afterwards is never passed there; the reset in flushRecord moves flushedCount past it. A zero
    * MAC length appends nothing.
    */
   void addMac(RecordEncryptor encryptor) throws IOException {
      if(this.contentType == 22) {
         this.flushPending();
      }

      if(encryptor.length() != 0) {
         byte[] computed = encryptor.compute(this.contentType, this.buf, 5, this.count - 5, false);
         this.write(computed);
      }

   }

   /**
    * count is set from the length the cipher returns, since the encrypted payload need not match
    * the plaintext length.
    */
   void encryptInPlace(RecordCipher cipher) {
      int length = this.count - 5;
      this.count = 5 + cipher.encryptInPlace(this.buf, 5, length, this.contentType);
   }

   /**
    * Payload room left under the 16384-byte plaintext limit; the header does not count.
    */
   final int remainingCapacity() {
      return 16384 - (this.count - 5);
   }

   /**
    * Grows buf, keeping its contents, only when needed; used to make room for held bytes placed
    * ahead of a record.
    */
   private void ensureCapacity(int capacity) {
      if(capacity > this.buf.length) {
         this.buf = Arrays.copyOf(this.buf, capacity);
      }

   }

   final byte getContentType() {
      return this.contentType;
   }

   /**
    * Does nothing for an empty record. Otherwise it writes the header or the SSL 2.0 rewrite, then
    * either appends the whole record to heldData when holdRecord is set, or sends it to out with
    * any held bytes in front. It always finishes with a reset.
    */
   void flushRecord(OutputStream out, boolean holdRecord, ByteArrayOutputStream heldData) throws IOException {
      if(this.count != 5) {
         int length = this.count - 5;
         if(length < 0) {
            // Only reached when count has fallen below 5.
            throw new SSLException(strings[4] + length);
         } else {
            // Prints a summary when the first debug option is on, or when the second is on and the
            // record is change cipher spec (20).
            if(debug != null && (Debug.isOn(strings[5]) || Debug.isOn(strings[1])) && (debug != null && Debug.isOn(strings[5]) || this.getContentType() == 20)) {
               System.out.println(Thread.currentThread().getName() + strings[0] + this.version + " " + ContentTypes.contentName(this.getContentType()) + strings[2] + length);
            }

            if(this.firstFlight && this.isClientHello()) {
               // The copy begins after the 5-byte record header and the 4-byte handshake header.
               // It is needed because buildV2ClientHello overwrites buf from index 0 while still
               // reading the suites.
               byte[] hello = new byte[length - 4];
               System.arraycopy(this.buf, 9, hello, 0, hello.length);
               this.buildV2ClientHello(hello);
               // The sink is restarted and given the rewritten message from buf[2], skipping the
               // two-byte SSL 2.0 length, in place of the original hello bytes.
               this.downstream.reset();
               this.flushedCount = 2;
               this.flushPending();
               if(debug != null && Debug.isOn(strings[5])) {
                  System.out.println(Thread.currentThread().getName() + strings[3] + strings[2] + (this.count - 2));
               }
            } else {
               this.buf[0] = this.contentType;
               this.buf[1] = this.version.major;
               this.buf[2] = this.version.minor;
               this.buf[3] = (byte)(length >> 8);
               this.buf[4] = (byte)length;
            }

            // Cleared even when no rewrite happened.
            this.firstFlight = false;
            int prefixLength = 0;
            // A held record is written into heldData as a stream and waits there until a later
            // flush without holding.
            if(holdRecord) {
               this.writeRecord(heldData, this.buf, 0, this.count, prefixLength);
            } else {
               // Held bytes are moved in front of this record so both leave in one write. With 6
               // held bytes and a 50-byte record, buf ends up holding 56 bytes and prefixLength is
               // 6.
               if(heldData != null && heldData.size() > 0) {
                  int heldSize = heldData.size();
                  this.ensureCapacity(this.count + heldSize);
                  System.arraycopy(this.buf, 0, this.buf, heldSize, this.count);
                  System.arraycopy(heldData.toByteArray(), 0, this.buf, 0, heldSize);
                  this.count += heldSize;
                  heldData.reset();
                  prefixLength = heldSize;
               }

               this.writeRecord(out, this.buf, 0, this.count, prefixLength);
            }

            this.reset();
         }
      }
   }

   /**
    * Writes and flushes the given span. The hex dump skips the first prefixLength bytes so it
    * shows only the current record, not held bytes sent with it.
    */
   void writeRecord(OutputStream out, byte[] data, int offset, int length, int prefixLength) throws IOException {
      out.write(data, offset, length);
      out.flush();
      if(debug != null && Debug.isOn(strings[8])) {
         try {
            HexDumpEncoder encoder = new HexDumpEncoder();
            ByteBuffer written = ByteBuffer.wrap(data, offset + prefixLength, length - prefixLength);
            System.out.println(strings[7] + written.remaining());
            ByteArrayOutputStream dump = new ByteArrayOutputStream();
            encoder.encodeBuffer(written, dump);
            System.out.println(dump.toString(strings[6]));
         } catch (IOException ignored) {
            ;
         }
      }

   }

   /**
    * buf[5] is the handshake message type, where 1 is client hello. buf[43] is the session ID
    * length byte (5 header + 4 handshake header + 2 version + 32 random bytes), so only a hello
    * with an empty session ID qualifies.
    */
   private boolean isClientHello() {
      return this.firstFlight && this.recordVersion == ProtocolVersion.SSL20_HELLO && this.contentType == 22 && this.buf[5] == 1 && this.buf[43] == 0;
   }

   // Rewrites the buffered client hello as an SSL 2.0 client hello: a record with a two-byte length header whose top bit is set.
   private void buildV2ClientHello(byte[] hello) throws SSLException {
      // Offsets are into the handshake body: bytes 0 and 1 are the version, 2 to 33 the random, 34
      // the session ID length, then come the two-byte suites length and the suites.
      int sessionOffset = 34;
      int suitesOffset = sessionOffset + 1 + hello[sessionOffset];
      int suiteCount = (((hello[suitesOffset] & 255) << 8) + ((hello[suitesOffset + 1] & 255) << 0)) / 2;
      int position = suitesOffset + 2;
      int written = 0;
      // The SSL 2.0 header occupies buf[0..11), so cipher specs start at 11.
      this.count = 11;

      for(int index = 0; index < suiteCount; index++) {
         // Java evaluates the arguments left to right, so the first byte of each suite is passed
         // as the high byte.
         written += this.writeV2CipherSpec(hello[position++], hello[position++]);
      }

      // Header fields: message type 1, the hello's version, the cipher spec length, a zero session
      // ID length and a challenge length of 32.
      this.buf[2] = 1;
      this.buf[3] = hello[0];
      this.buf[4] = hello[1];
      this.buf[5] = (byte)(written >>> 8);
      this.buf[6] = (byte)written;
      this.buf[7] = 0;
      this.buf[8] = 0;
      this.buf[9] = 0;
      this.buf[10] = 32;
      // The 32-byte random is copied in as the challenge.
      System.arraycopy(hello, 2, this.buf, this.count, 32);
      this.count += 32;
      // The length field excludes its own two bytes and carries the top bit. With two suites that
      // both map, written is 12, count reaches 55, the length is 53, and buf[0] and buf[1] become
      // 0x80 and 53.
      this.count -= 2;
      this.buf[0] = (byte)(this.count >>> 8);
      this.buf[0] = (byte)(this.buf[0] | 128);
      this.buf[1] = (byte)this.count;
      this.count += 2;
   }

   /**
    * Always appends a 3-byte spec made of 0 and the two suite bytes. When the low byte indexes a
    * non-negative entry in the 11-entry tables, it also appends a second 3-byte spec from them.
    * Returns the number of bytes appended, 3 or 6.
    */
   private int writeV2CipherSpec(byte high, byte low) {
      this.buf[this.count++] = 0;
      this.buf[this.count++] = high;
      this.buf[this.count++] = low;
      // Masking with 255 makes negative low bytes 128 or more, so they fail the check and never
      // index the tables.
      if((low & 255) <= 10 && v2CipherTypes[low] != -1) {
         this.buf[this.count++] = (byte)v2CipherTypes[low];
         this.buf[this.count++] = 0;
         this.buf[this.count++] = (byte)v2CipherLengths[low];
         return 6;
      } else {
         return 3;
      }
   }

   // Masks the first character of strings shorter than two characters.
   private static char[] xorChars(String value) {
      // Only a one-character array is altered, its character combined with 0x6d; any other length,
      // zero included, is returned unchanged.
      char[] chars = value.toCharArray();
      char[] current = chars;
      int length;
      char[] result;
      do {
         length = current.length;
         result = chars;
         if(length != 1) {
            return result;
         }
         chars = result;
         current = result;
      } while(length == 0);
      result = chars;
      current[0] ^= 0x6d;
      return result;
   }

   // Decodes a string masked with a five-character repeating key.
   private static String decodeString(char[] chars) {
      // Works in place on the given array, combining each character with the key picked by its
      // index modulo five, then returns the interned result. A zero-length array returns at once.
      int length = chars.length;
      int index = 0;
      int end = length;
      char[] source = chars;
      boolean checkEnd;
      if(length == 1) {
         checkEnd = false;
      } else {
         checkEnd = true;
      }

      while(true) {
         if(checkEnd) {
            if(end <= index) {
               return (new String(source)).intern();
            }
            checkEnd = false;
            continue;
         }

         char[] target = source;
         int position = index;

         while(true) {
            char current = target[position];
            int key;
            switch(index % 5) {
            case 0:
               key = 37;
               break;
            case 1:
               key = 45;
               break;
            case 2:
               key = 12;
               break;
            case 3:
               key = 124;
               break;
            default:
               key = 109;
               break;
            }

            target[position] = (char)(current ^ key);
            ++index;
            if(end != 0) {
               checkEnd = true;
               break;
            }

            target = source;
            position = end;
         }
      }
   }

   static {
      // Eleven passes fill the slots in order: state -1 stores slot 0, states 0 to 8 store slots 1
      // to 9, and state 9 stores slot 10. That last pass then publishes the array and sets the
      // assertion flag, the debug handle and the SSL 2.0 tables.
      String[] decoded = new String[11];
      String[] target = decoded;
      int index = 0;
      String encoded = "";
      int state = -1;

      while(true) {
         // Each entry goes through both the single-character mask and the five-key mask.
         String value = decodeString(xorChars(encoded));
         switch(state) {
         case 0:
            target[index] = value;
            target = decoded;
            index = 2;
            encoded = "";
            state = 1;
            continue;
         case 1:
            target[index] = value;
            target = decoded;
            index = 3;
            encoded = "";
            state = 2;
            continue;
         case 2:
            target[index] = value;
            target = decoded;
            index = 4;
            encoded = "";
            state = 3;
            continue;
         case 3:
            target[index] = value;
            target = decoded;
            index = 5;
            encoded = "";
            state = 4;
            continue;
         case 4:
            target[index] = value;
            target = decoded;
            index = 6;
            encoded = "";
            state = 5;
            continue;
         case 5:
            target[index] = value;
            target = decoded;
            index = 7;
            encoded = "";
            state = 6;
            continue;
         case 6:
            target[index] = value;
            target = decoded;
            index = 8;
            encoded = "";
            state = 7;
            continue;
         case 7:
            target[index] = value;
            target = decoded;
            index = 9;
            encoded = "";
            state = 8;
            continue;
         case 8:
            target[index] = value;
            target = decoded;
            index = 10;
            encoded = "";
            state = 9;
            continue;
         case 9:
            target[index] = value;
            strings = decoded;
            assertionsOff = !OutputRecord.class.desiredAssertionStatus();
            debug = Debug.getInstance(decodeString(xorChars("")));
            v2CipherTypes = new int[]{-1, -1, -1, 0x02, 0x01, -1, 0x04, 0x05, -1, 0x06, 0x07};
            v2CipherLengths = new int[]{-1, -1, -1, 0x80, 0x80, -1, 0x80, 0x80, -1, 0x40, 0xC0};
            break;
         default:
            target[index] = value;
            target = decoded;
            index = 1;
            encoded = "";
            state = 0;
            continue;
         }
         break;
      }
   }
}
