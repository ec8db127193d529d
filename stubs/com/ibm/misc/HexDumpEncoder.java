// Stand-in for the runtime's hex dump encoder, which no registry serves: a plain hex dump,
// each line the offset, up to 16 bytes in hex and their printable characters.
package com.ibm.misc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class HexDumpEncoder {

   public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
      byte[] line = new byte[16];
      int offset = 0;
      int count;
      while((count = in.readNBytes(line, 0, line.length)) > 0) {
         StringBuilder text = new StringBuilder(String.format("%04X: ", offset));
         for(int index = 0; index < line.length; index++) {
            text.append(index < count?String.format("%02X ", line[index]):"   ");
         }
         text.append(' ');
         for(int index = 0; index < count; index++) {
            text.append(line[index] >= 0x20 && line[index] < 0x7f?(char)line[index]:'.');
         }
         out.write(text.append('\n').toString().getBytes(StandardCharsets.US_ASCII));
         offset += count;
      }
   }

   public void encodeBuffer(ByteBuffer buffer, OutputStream out) throws IOException {
      byte[] bytes = new byte[buffer.remaining()];
      buffer.get(bytes);
      this.encodeBuffer(bytes, out);
   }

   public void encodeBuffer(byte[] bytes, OutputStream out) throws IOException {
      this.encodeBuffer(new ByteArrayInputStream(bytes), out);
   }
}
