/*
 * Receives finished records from the writer for sending.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;

/**
 * The outbound queue of records that are ready to be sent.
 */
interface RecordEncoder {

   void putOutboundData(ByteBuffer record);
}
