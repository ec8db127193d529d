/*
 * Pairs the application data buffers being sent with the network buffer that records are built in.
 * gather moves plaintext across, remaining reports what is still to send, and resetLimit undoes
 * any narrowing of the network buffer's limit.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;

/**
 * Application data to be written as records, and the buffer the records are written into.
 */
final class RecordBuffer {

   final ByteBuffer netData;
   private final ByteBuffer[] appData;
   /**
    * Captured at construction so that resetLimit can restore it after the limit has been shrunk.
    */
   private final int netLimit;

   RecordBuffer(ByteBuffer[] appData, ByteBuffer netData) {
      this.appData = appData;
      this.netData = netData;
      this.netLimit = netData.limit();
   }

   int remaining() {
      int remaining = 0;
      for(ByteBuffer buffer : this.appData) {
         remaining += buffer.remaining();
      }
      return remaining;
   }

   // Copies count application bytes into netData at its position.
   void gather(int count) {
      // Drains the buffers in order: with count 15 and buffers holding 10 and 90, it takes 10 then
      // 5. If count exceeds what they hold, only what they hold is copied. netData needs room for
      // the bytes, or put throws BufferOverflowException.
      for(ByteBuffer buffer : this.appData) {
         int length = Math.min(count, buffer.remaining());
         // A duplicate, so narrowing its limit leaves the source buffer's limit alone. The source
         // position is then advanced by hand.
         ByteBuffer part = buffer.duplicate();
         part.limit(part.position() + length);
         this.netData.put(part);
         buffer.position(buffer.position() + length);
         count -= length;
      }
   }

   void resetLimit() {
      this.netData.limit(this.netLimit);
   }
}
