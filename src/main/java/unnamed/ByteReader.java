/*
 * Reads a resource file into a byte array and walks it with position as a cursor, as signed bytes
 * or big-endian shorts. toImage rewrites the loaded bytes in place before decoding them, so it
 * should run only once per load.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ByteReader {
   public byte[] data;
   public int position = 0;
   public int length = 0;
   private static final byte[] pngHeader = new byte[]{
      -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82
   };

   public ByteReader() {
   }

   /**
    * A missing leading slash is added so getResourceAsStream resolves the path from the root, not
    * from this class's package. On any failure the exception is caught, a message with fullPath is
    * logged and data stays null.
    */
   public ByteReader(String path) {
      String fullPath = null;
      try {
         if (!path.startsWith("/")) {
            fullPath = new StringBuffer().append("/").append(path).toString();
         } else {
            fullPath = path;
         }

         InputStream inputStream = this.getClass().getResourceAsStream(fullPath);
         ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(256);
         byte[] bytes = new byte[256];

         // length holds each chunk's count, at most 256, until it is set to the total.
         while((this.length = inputStream.read(bytes)) != -1) {
            byteArrayOutputStream.write(bytes, 0, this.length);
         }

         this.data = byteArrayOutputStream.toByteArray();
         inputStream.close();
         byteArrayOutputStream.close();
         this.length = this.data.length;
         this.position = 0;
      } catch (Exception e) {
         GameEngine.getInstance().log(new StringBuffer().append("\u8bfb\u53d6\u6587\u4ef6\uff1a").append(fullPath).append("\u51fa\u9519").toString());
      }
   }

   public final void reset() {
      this.data = null;
      this.length = 0;
      this.position = 0;
   }

   public final byte readByte() {
      return this.data[this.position++];
   }

   public final short readShort() {
      // The left byte is read first and each byte is masked to 0..255, so bytes 1 and 2 give 258.
      return (short)((this.data[this.position++] & 255) << 8 | this.data[this.position++] & 255);
   }

   public final void skip(int count) {
      this.position += count;
      if (this.position >= this.length) {
         this.position = 0;
      }

   }

   // Undoes the shift applied to every eighth byte and prepends the stripped PNG header.
   private byte[] restorePngData() {
      this.length = this.data.length;
      this.position = 0;

      for(int i = 7; i < this.length; i += 8) {
         this.data[i] += 5;
      }

      // Example: 20 loaded bytes, with bytes 7 and 15 raised by 5 (wrapping within byte range),
      // become 36 bytes, with the header in 0..15 and the data in 16..35.
      this.length = 16 + this.data.length;
      byte[] restored = new byte[this.length];

      for(int pos = 16; pos < this.length; ++pos) {
         restored[pos] = this.readByte();
      }

      for(int j = 0; j < 16; ++j) {
         restored[j] = pngHeader[j];
      }

      this.data = null;
      this.data = restored;
      return this.data;
   }

   public final Image toImage() {
      this.restorePngData();
      return Image.createImage(this.data, 0, this.length);
   }
}
