/*
 * Presents incoming application data as an InputStream. read asks the TransportLayer to fill a
 * ContentTypes buffer one record at a time and copies from it. It returns -1 once the layer
 * reports end of stream, and passes any exception to the layer before returning -1. available
 * reports only what is already buffered, and adds the layer's buffered bytes only when a flag set
 * once at class load from a system property is on. skip and the one-byte read both go through the
 * array read, so every path shares its end-of-stream and error handling.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

class RecordInputStream extends InputStream {

   /**
    * Scratch space of 1024 bytes for skip; whatever lands in it is discarded.
    */
   private static final byte[] skipBuffer;
   /**
    * Supplies records and end-of-stream state, and handles exceptions and close.
    */
   private TransportLayer recordLayer;
   ContentTypes buffer;
   /**
    * Reused by read() so a single-byte read allocates nothing.
    */
   private final byte[] singleByte = new byte[1];
   private static final Debug debug;
   /**
    * Set once in the static initializer by a case-insensitive comparison of a system property with
    * a fixed value. It controls whether available counts bytes the transport still holds.
    */
   private static boolean propertyMatch;
   private static final String[] strings;


   RecordInputStream(TransportLayer layer) {
      this.buffer = new ContentTypes();
      this.recordLayer = layer;
   }

   /**
    * Returns 0 after end of stream, or while application data is not valid, without reading
    * anything.
    */
   @Override
   public int available() throws IOException {
      return this.recordLayer.checkEOF() || !this.buffer.isAppDataValid()?0:(!propertyMatch?this.buffer.available():this.buffer.available() + this.recordLayer.bufferedBytes());
   }

   @Override
   public synchronized int read() throws IOException {
      // Any result other than a positive count maps to -1. Otherwise the byte is returned as 0 to
      // 255, so a 0xFF byte is not mistaken for end of stream.
      return this.read(this.singleByte, 0, 1) <= 0?-1:this.singleByte[0] & 255;
   }

   @Override
   public synchronized int read(byte[] target, int offset, int length) throws IOException {
      // The argument checks run before the end-of-stream check, so bad arguments throw even at end
      // of stream.
      if(target == null) {
         throw new NullPointerException();
      } else if(offset >= 0 && length >= 0 && length <= target.length - offset) {
         if(this.recordLayer.checkEOF()) {
            return -1;
         } else {
            try {
               while(true) {
                  // An empty buffer pulls a record; if the record leaves the buffer empty, the
                  // loop asks for another.
                  if(this.buffer.available() == 0) {
                     this.recordLayer.readRecord(this.buffer);
                     if(this.recordLayer.checkEOF()) {
                        return -1;
                     }
                  } else {
                     // Never asks for more than is buffered, so one call returns at most the rest
                     // of the current buffer. With 100 bytes buffered and a length of 4096, the
                     // call returns 100.
                     int toRead = Math.min(length, this.buffer.available());
                     int read = this.buffer.read(target, offset, toRead);
                     // A zero-length request returns 0 only once data is buffered; with an empty
                     // buffer it first waits for a record.
                     if(length == 0 && read == 0) {
                        return 0;
                     }

                     if(read == 0 && debug != null && Debug.isOn(strings[0])) {
                        System.out.println(strings[1]);
                     }

                     // A zero result with a positive length is never returned to the caller; the
                     // loop tries again after the optional debug message.
                     if(read != 0) {
                        return read;
                     }
                  }
               }
            } catch (Exception exception) {
               // Any exception, including an IOException from readRecord, goes to the layer. The
               // caller sees -1 unless handleException itself throws.
               this.recordLayer.handleException(exception);
               return -1;
            }
         }
      } else {
         throw new IndexOutOfBoundsException();
      }
   }

   @Override
   public synchronized long skip(long count) throws IOException {
      // Reads and discards in chunks of up to 1024 bytes until count is used up or read reports
      // end of stream, and returns the bytes actually skipped. A count of zero or less skips
      // nothing. For example, skip(2500) with enough data reads 1024, 1024, then 452.
      long skipped = 0L;

      while(count > 0L) {
         int toRead = (int)Math.min(count, skipBuffer.length);
         int read = this.read(skipBuffer, 0, toRead);
         if(read <= 0) {
            break;
         }

         count -= read;
         skipped += read;
      }

      return skipped;
   }

   @Override
   public void close() throws IOException {
      // Closing is left entirely to the transport layer; the buffer is not cleared here.
      this.recordLayer.close();
   }

   // Masks the first character of strings shorter than two characters.
   private static char[] xorChars(String value) {
      // Only a one-character array is altered, its character combined with 0x57; any other length,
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
      current[0] ^= 0x57;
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
               key = 97;
               break;
            case 1:
               key = 101;
               break;
            case 2:
               key = 91;
               break;
            case 3:
               key = 83;
               break;
            default:
               key = 87;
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
      // Two passes fill the slots: state -1 stores slot 0, and state 0 stores slot 1 and then sets
      // the remaining statics. This way strings is published before the property check reads
      // strings[0].
      String[] decoded = new String[2];
      String[] target = decoded;
      int index = 0;
      String encoded = "";
      int state = -1;

      while(true) {
         String value = decodeString(xorChars(encoded));
         switch(state) {
         case 0:
            {
               target[index] = value;
               strings = decoded;
               skipBuffer = new byte[1024];
               debug = Debug.getInstance(decodeString(xorChars("")));
               // The lookup runs inside a privileged action, so it uses this class's permissions
               // rather than those of its callers.
               String property = (String)AccessController.doPrivileged(new PrivilegedAction() {
                  private static final String[] strings;

                  static {
                     // The anonymous action fills its own two slots the same way, state -1 then
                     // state 0, with a different five-key mask applied by index modulo five.
                     String[] decoded = new String[2];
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

                        while(true) {
                           if(!checkEnd) {
                              // Unmask the characters with a five-character repeating key.
                              char[] masked = source;
                              int offset = position;
                              while(true) {
                                 char character = masked[offset];
                                 int key;
                                 switch(position % 5) {
                                 case 0:
                                    key = 86;
                                    break;
                                 case 1:
                                    key = 101;
                                    break;
                                 case 2:
                                    key = 80;
                                    break;
                                 case 3:
                                    key = 111;
                                    break;
                                 default:
                                    key = 25;
                                    break;
                                 }

                                 masked[offset] = (char)(character ^ key);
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
                                 strings = decoded;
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

                  @Override
                  public Object run() {
                     // An empty name yields the default without a lookup. Otherwise
                     // System.getProperty returns the default when the property is unset.
                     return strings[0].isEmpty()?strings[1]:System.getProperty(strings[0], strings[1]);
                  }
               });
               // The comparison ignores case, and a null property never matches.
               if(decodeString(xorChars("")).equalsIgnoreCase(property)) {
                  if(debug != null && Debug.isOn(RecordInputStream.strings[0])) {
                     System.out.println(decodeString(xorChars("")));
                  }

                  propertyMatch = true;
               } else {
                  propertyMatch = false;
               }
               break;
            }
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
