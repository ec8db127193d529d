/*
 * Receives copies of handshake bytes as they are written, and can be reset.
 */
package com.ibm.jsse2;

/**
 * Where OutputRecord hands the handshake bytes it writes, such as the handshake hash.
 */
interface RecordSink {

   void update(byte[] data, int offset, int length);

   void reset();
}
