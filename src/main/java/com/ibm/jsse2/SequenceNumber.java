/*
 * Counts records under one set of keys and renders the count as the eight bytes that begin each
 * MAC input.
 */
package com.ibm.jsse2;

/**
 * The sequence number of the records sent or read under one set of keys.
 */
final class SequenceNumber {

   private long value;

   byte[] getBytes() {
      byte[] bytes = new byte[8];
      for(int index = 0; index < 8; index++) {
         // Big-endian: value 1 gives seven zero bytes followed by 1.
         bytes[index] = (byte)(this.value >>> (56 - 8 * index));
      }
      return bytes;
   }

   void increment() {
      this.value++;
   }
}
