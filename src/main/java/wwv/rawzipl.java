/*
 * Unpacks one ZIP-wrapped packet held in memory. The first entry must be named rawzip, and its
 * bytes are read into the caller's frame buffer, whose filled length is returned. An empty
 * archive, another entry name, or content longer than the buffer ends in an exception instead.
 */
package wwv;

import java.io.ByteArrayInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks one ZIP-wrapped video packet. Its single entry, named rawzip, holds the frame records.
 */
final class rawzipl {

  /**
   * Widens a signed byte to 0..255: -1 gives 255, and 5 stays 5.
   */
  static int makeunsigned(byte b) {
    if (b < 0)
      return 256 + b;
    else
      return b;
  }

  int uncompress(byte[] packet, byte[] out) throws Exception {
    int len = 0, inlen;
    ZipInputStream unzipin = new ZipInputStream(new ByteArrayInputStream(packet));
    ZipEntry e = unzipin.getNextEntry();
    if (e == null)
      throw new Exception("Broken ZIP packet! Skipping packet.");
    if (!e.getName().equals("rawzip"))
      throw new Exception("CODEC version conflict. Server CODEC is v" + e.getName() + "! Skipping packet.");
    do {
      inlen = unzipin.read(out, len, out.length - len);
      if (inlen > 0)
        len += inlen;
    } while (inlen != -1 && len != out.length);
    if (len == out.length && unzipin.read() != -1)
      throw new Exception("Packet bigger than a frame buffer! Skipping packet.");
    unzipin.close();
    return len;
  }
}
