/*
 * Names record content types and buffers the plaintext of the last application-data record, which
 * TransportLayer stores with setAppData and callers drain with read.
 */
package com.ibm.jsse2;

/**
 * The record content types; an instance holds the application data of the record last read.
 */
final class ContentTypes {

   /**
    * Empty with both indexes 0, so available is 0 and read copies nothing until a record arrives.
    */
   private byte[] data = new byte[0];
   private int position;
   private int end;
   private boolean appDataValid;

   static String contentName(byte type) {
      switch(type) {
      case 20:
         return "change_cipher_spec";
      case 21:
         return "alert";
      case 22:
         return "handshake";
      case 23:
         return "application_data";
      default:
         return "unknown";
      }
   }

   void setAppData(byte[] data, int offset, int length) {
      // Keeps the caller's array itself, so the bytes from offset to offset plus length must stay
      // untouched until they are read.
      this.data = data;
      this.position = offset;
      this.end = offset + length;
      this.appDataValid = true;
   }

   boolean isAppDataValid() {
      return this.appDataValid;
   }

   int available() {
      return this.end - this.position;
   }

   int read(byte[] target, int offset, int length) {
      // Copies at most what is left: with 5 bytes left and length 7, 5 are copied and the next
      // call returns 0.
      int count = Math.min(length, this.available());
      System.arraycopy(this.data, this.position, target, offset, count);
      this.position += count;
      return count;
   }
}
