/*
 * Reads records one at a time from a blocking stream: the header, a bounded fragment, a length
 * check and decryption through RecordCipher, and a MAC check through RecordEncryptor. Application
 * data then goes to a ContentTypes, and a close_notify sets the end-of-input flag. handleException
 * closes the stream before rethrowing.
 */
package com.ibm.jsse2;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;

/**
 * Reads records from a stream, decrypts them and checks their MAC.
 */
final class TransportLayer {

   private final DataInputStream in;
   private final RecordCipher cipher;
   private final RecordEncryptor encryptor;
   private boolean eof;

   TransportLayer(InputStream in, RecordCipher cipher, RecordEncryptor encryptor) {
      this.in = new DataInputStream(in);
      this.cipher = cipher;
      this.encryptor = encryptor;
   }

   // Reads one record; application data goes into the given ContentTypes.
   void readRecord(ContentTypes target) throws IOException {
      int type = this.in.read();
      // Only an end exactly between records is a clean end. An end inside a record makes
      // readUnsignedShort or readFully throw EOFException.
      if(type == -1) {
         this.eof = true;
         return;
      }
      // Consumes the two version bytes.
      this.in.readUnsignedShort();
      int length = this.in.readUnsignedShort();
      // 16384 plus 2048 is 18432, refused before the fragment is allocated.
      if(length > 16384 + 2048) {
         throw new SSLException("Record too long: " + length);
      }
      byte[] fragment = new byte[length];
      this.in.readFully(fragment);
      int macLength = this.encryptor.length();
      // Checked before decryption, with the MAC length, so a fragment too short to hold the IV,
      // MAC and padding never reaches the cipher.
      if(!this.cipher.isLengthValid(macLength, length)) {
         throw new SSLException("Record too short: " + length);
      }
      try {
         // Returns plaintext plus MAC: an 80-byte TLS 1.1 fragment with 30 data bytes gives 50, so
         // length becomes 30.
         length = this.cipher.decryptInPlace(fragment, 0, length, macLength, (byte)type) - macLength;
      } catch (BadPaddingException e) {
         throw new SSLException("Bad record padding", e);
      }
      // MAC length 0 means NULL_INSTANCE, which has no Mac, so compute is skipped. Otherwise
      // compute advances the receive sequence number in step with the sender's.
      if(length < 0 || macLength != 0 && !MessageDigest.isEqual(this.encryptor.compute((byte)type, fragment, 0, length, false), Arrays.copyOfRange(fragment, length, length + macLength))) {
         throw new SSLException("Bad record MAC");
      }
      if(type == 23) {
         target.setAppData(fragment, 0, length);
      } else if(type == 21 && length == 2 && fragment[1] == 0) {
         this.eof = true;
      } else {
         throw new SSLException("Unexpected record: " + ContentTypes.contentName((byte)type));
      }
   }

   boolean checkEOF() {
      return this.eof;
   }

   int bufferedBytes() throws IOException {
      // Counts the raw bytes the wrapped stream reports, not decrypted plaintext.
      return this.in.available();
   }

   void handleException(Exception exception) throws IOException {
      // Closing first leaves checkEOF true afterwards, and non-I/O exceptions are wrapped in
      // SSLException.
      this.close();
      throw exception instanceof IOException?(IOException)exception:new SSLException(exception);
   }

   void close() throws IOException {
      this.eof = true;
      this.in.close();
   }
}
