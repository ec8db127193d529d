package com.ibm.jsse2;

/**
 * What writes records; OutputRecord is one.
 */
interface RecordWriter {
}
