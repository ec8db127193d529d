/*
 * Builds outgoing TLS records for the four content types and hands the finished bytes to a
 * RecordEncoder rather than to a stream. Change-cipher-spec, alert and handshake records are
 * assembled in the inherited byte array and finished by writeNonAppRecord. That method adds the
 * MAC, encrypts, then calls flushRecord, whose writeRecord override queues the record with the
 * encoder. Application data never uses that array: writeAppData cuts fragments from a
 * RecordBuffer, and writeAppFragment builds each record in place inside the buffer's netData,
 * leaving five bytes for a header that is filled in last. The pending flag is set by setPending
 * and cleared by flush.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

final class ByteBufferOutputRecord extends OutputRecord {

   /**
    * Taken from the session state at construction; every record passed to writeRecord is queued
    * with this encoder.
    */
   private RecordEncoder encoder;
   /**
    * Used here only to decide whether application data must be split before its first full
    * fragment.
    */
   private SessionState sessionState;
   /**
    * Set by setPending and cleared by flush; nothing in this class writes data in response to it.
    */
   private boolean pending = false;
   static final boolean assertionsDisabled;
   private static final String[] strings2;


   ByteBufferOutputRecord(byte type, SessionState state) {
      super(type, bufferSizeFor(type));
      this.encoder = state.encoder;
      this.sessionState = state;
   }

   /**
    * Chooses the inherited buffer's initial size by content type. Application data (23) gets a
    * zero-length array because its bytes are assembled in the RecordBuffer's ByteBuffer instead.
    * Any type other than 20 to 23 makes construction fail with a RuntimeException that carries the
    * type.
    */
   private static int bufferSizeFor(byte type) {
      switch(type) {
      case 20:
      case 21:
         return 539;
      case 22:
         return 16921;
      case 23:
         return 0;
      default:
         throw new RuntimeException(strings2[0] + type);
      }
   }

   void setPending() {
      this.pending = true;
   }

   /**
    * Only clears the pending flag; unlike a stream flush it sends no bytes.
    */
   @Override
   public void flush() throws IOException {
      this.pending = false;
   }

   boolean isPending() {
      return this.pending;
   }

   /**
    * Appends the MAC to a ByteBuffer whose position-to-limit span holds the payload. When a MAC is
    * computed, the limit is first widened by its length so the put has room. With no MAC, the
    * position is moved to the limit, so writeAppFragment's following limit = position still covers
    * the whole payload.
    */
   private void addMac(RecordEncryptor encryptor, ByteBuffer buffer) throws IOException {
      if(encryptor.length() != 0) {
         byte[] computed = encryptor.computeBuffer(this.getContentType(), buffer, false);
         buffer.limit(buffer.limit() + computed.length);
         buffer.put(computed);
      } else {
         buffer.position(buffer.limit());
      }

   }

   void encryptBuffer(RecordCipher cipher, ByteBuffer buffer) {
      cipher.encryptBuffer(buffer, this.contentType);
   }

   /**
    * flushRecord always passes offset 0, so copying from index 0 takes the whole finished record.
    * The bytes go to the encoder as a new flipped buffer rather than to the stream, which is why
    * writeNonAppRecord can pass a null stream.
    */
   @Override
   void writeRecord(OutputStream out, byte[] data, int offset, int length, int prefixLength) throws IOException {
      ByteBuffer record = ByteBuffer.allocate(length).put(data, 0, length).flip();
      this.encoder.putOutboundData(record);
   }

   /**
    * Finishes one buffered record in a fixed order: MAC, then encryption, then header and send.
    * The MAC is computed over the plaintext, and flushRecord reads the length after encryption. An
    * empty record sends nothing, and application data or any other type throws.
    */
   void writeNonAppRecord(RecordEncryptor encryptor, RecordCipher cipher) throws IOException {
      switch(this.getContentType()) {
      case 20:
      case 21:
      case 22:
         if(!this.isEmpty()) {
            this.addMac(encryptor);
            this.encryptInPlace(cipher);
            this.flushRecord(null, false, null);
         }

         return;
      default:
         throw new RuntimeException(strings2[1]);
      }
   }

   void writeAppData(RecordBuffer source, RecordEncryptor encryptor, RecordCipher cipher) throws IOException {
      // When assertions are enabled, any record other than application data fails here.
      if(!assertionsDisabled && this.getContentType() != 23) {
         throw new AssertionError();
      } else if(source.remaining() == 0) {
         ;
      } else {
         int length;
         // Sends at most one full fragment of the source per call, plus the one-byte fragment when
         // splitting, and leaves the rest in source for later calls. Without splitting, 20000
         // bytes give one 16384-byte fragment and 3616 bytes stay behind. With splitting, a
         // one-byte fragment goes first, then up to 15846 bytes of what remains.
         if(this.sessionState.needToSplitPayload(cipher, super.version)) {
            this.writeAppFragment(source, encryptor, cipher, 1);
            // Restores the source limit that the one-byte gather narrowed, so the second fragment
            // can draw on all remaining data.
            source.resetLimit();
            length = Math.min(source.remaining(), 15846);
         } else {
            length = Math.min(source.remaining(), 16384);
         }

         // Can be zero when the source held a single byte that went out as the split fragment.
         if(length > 0) {
            this.writeAppFragment(source, encryptor, cipher, length);
         }

      }
   }

   /**
    * Builds one record in place in source.netData, starting at its current position. Five bytes
    * are skipped for the header, length bytes are gathered after them, the MAC is appended, and
    * the span is encrypted before the header is written.
    */
   void writeAppFragment(RecordBuffer source, RecordEncryptor encryptor, RecordCipher cipher, int length) throws IOException {
      ByteBuffer buffer = source.netData;
      int start = buffer.position();
      int limit = buffer.limit();
      int payloadStart = start + 5;
      buffer.position(payloadStart);
      source.gather(length);
      // Narrows the window to exactly the gathered payload, so addMac and the cipher see only this
      // fragment.
      buffer.limit(buffer.position());
      buffer.position(payloadStart);
      this.addMac(encryptor, buffer);
      buffer.limit(buffer.position());
      buffer.position(payloadStart);
      this.encryptBuffer(cipher, buffer);
      // Prints a summary when the first debug option is on, or when the second is on and the
      // record is change cipher spec (20).
      if(debug != null && (Debug.isOn(strings2[5]) || Debug.isOn(strings2[2])) && (debug != null && Debug.isOn(strings2[5]) || this.getContentType() == 20)) {
         System.out.println(Thread.currentThread().getName() + strings2[4] + super.version + " " + ContentTypes.contentName(this.getContentType()) + strings2[3] + length);
      }

      // Measured after encryption, so any change the cipher makes to the limit is reflected in the
      // header. For example, with start 0 and a final limit of 133, the length is 128 and the two
      // length bytes are 0 and 128.
      int recordLength = buffer.limit() - payloadStart;
      buffer.put(start, this.getContentType());
      buffer.put(start + 1, super.version.major);
      buffer.put(start + 2, super.version.minor);
      buffer.put(start + 3, (byte)(recordLength >> 8));
      buffer.put(start + 4, (byte)recordLength);
      // Puts back the caller's original limit; the position stays where the cipher left it.
      buffer.limit(limit);
   }

   static {
      // Fills six slots in order: the pass with state -1 stores slot 0, and each later state
      // stores the next slot. State 4 stores slot 5, then publishes the array and records the
      // assertion setting.
      String[] decoded = new String[6];
      String[] target = decoded;
      int index = 0;
      String encoded = "";
      int state = -1;

      outer:
      while(true) {
         int current = state;
         char[] chars = encoded.toCharArray();
         int length = chars.length;
         int position = 0;
         int end = length;
         char[] source = chars;
         boolean checkEnd;
         if(length == 1) {
            checkEnd = false;
         } else {
            checkEnd = true;
         }

         // Each character is combined with the key chosen by its index modulo five. A zero-length
         // array skips masking and goes straight to storage.
         while(true) {
            if(!checkEnd) {
               // Unmask the characters with a five-character repeating key.
               char[] masked = source;
               int offset = position;
               while(true) {
                  char value = masked[offset];
                  int key;
                  switch(position % 5) {
                  case 0:
                     key = 77;
                     break;
                  case 1:
                     key = 22;
                     break;
                  case 2:
                     key = 11;
                     break;
                  case 3:
                     key = 66;
                     break;
                  default:
                     key = 70;
                     break;
                  }

                  masked[offset] = (char)(value ^ key);
                  ++position;
                  if(end != 0) {
                     break;
                  }

                  masked = source;
                  offset = end;
               }
               checkEnd = true;
               continue;
            }

            if(end <= position) {
               String text = (new String(source)).intern();
               switch(current) {
               case 0:
                  target[index] = text;
                  target = decoded;
                  index = 2;
                  encoded = "";
                  state = 1;
                  continue outer;
               case 1:
                  target[index] = text;
                  target = decoded;
                  index = 3;
                  encoded = "";
                  state = 2;
                  continue outer;
               case 2:
                  target[index] = text;
                  target = decoded;
                  index = 4;
                  encoded = "";
                  state = 3;
                  continue outer;
               case 3:
                  target[index] = text;
                  target = decoded;
                  index = 5;
                  encoded = "";
                  state = 4;
                  continue outer;
               case 4:
                  target[index] = text;
                  strings2 = decoded;
                  assertionsDisabled = !ByteBufferOutputRecord.class.desiredAssertionStatus();
                  break outer;
               default:
                  target[index] = text;
                  target = decoded;
                  index = 1;
                  encoded = "";
                  state = 0;
                  continue outer;
               }
            }
            checkEnd = false;
         }
      }
   }
}
