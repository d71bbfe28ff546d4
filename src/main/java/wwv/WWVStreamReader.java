/*
 * Reads a WWV network stream on a daemon thread: a 10-byte header sets resolution and frame rate,
 * then length-prefixed packets follow, each either a 1024-byte URL block or compressed video.
 * Video packets are decompressed by the client's decoder and appended to a byte ring buffer, which
 * getdata drains in pieces of any size. After construction, run alone moves writePos and getdata
 * alone moves readPos, each under this object's lock, and equal positions mean empty. The frame
 * geometry fields are static and shared with VideoPlayer.
 */
package wwv;

import java.io.IOException;
import java.io.InputStream;

final class WWVStreamReader extends Thread {
  /**
   * Byte size of one decoded block; starts as xres*yres and then takes each packet's decompressed
   * length.
   */
  public static int VIDEOBLOCKSIZE;
  long packetcount;
  static int xres;
  static int yres;
  static int framerate;
	private InputStream input;
  private volatile int stallCount = 0;
  private Runtime runtime;
	private static byte[] ringBuffer;
	private static byte[] decodeBuffer;
  private static byte[] packetBuffer;
	private volatile int writePos;
	private volatile int readPos;
	private volatile boolean endOfStream;
  private wwvclient client;

  private int readCount;
  private volatile boolean stopped = false;
  static boolean isstalled = false;
	boolean skipped = false;
  private long bufferMillis = 0;
	private static boolean firstHeader = true;

  /**
   * Returns without starting the thread when the header is rejected.
   */
  WWVStreamReader(InputStream p, long bufferms, wwvclient client) {
    System.gc();
    runtime = Runtime.getRuntime();
    runtime.gc();
    stopped = false;
    System.gc();
    packetcount = 0;
    readCount = 0;
		input = p;
    endOfStream = false;
    readPos = 0;
    writePos = 0;
    bufferMillis = bufferms;
    stallCount = 0;
    this.client = client;
    int streamType = readHeader();
    if (streamType < 0)
      return;
    client.Systemoutprint("Streamtype: ");
    if (streamType == 0)
      client.Systemoutprintln("Live!");
    if(streamType == 1)
      client.Systemoutprintln("On demand");
    VIDEOBLOCKSIZE = xres * yres;
    decodeBuffer = new byte[VIDEOBLOCKSIZE];
  	packetBuffer = new byte[VIDEOBLOCKSIZE];
    // 2000 ms at 10 fps gives 20 blocks, so at 160x120 the ring is 20*19200+1 = 384001 bytes;
    // anything under one frame still gets one block.
    int bufdata = (int) (bufferms * framerate / 1000);
    if (bufdata < 1)
      bufdata = 1;
    System.gc();
    ringBuffer = new byte[(VIDEOBLOCKSIZE) * bufdata + 1]; // a full ring keeps one byte free
    if (ringBuffer.length == 0) {
      System.err.println("[wwv] Memory allocation problems...still trying...");
      System.gc();
      ringBuffer = new byte [((VIDEOBLOCKSIZE) * bufdata)>> 1];
    }
    if (ringBuffer.length == 0) {
      System.err.println("[wwv] Memory allocation problems again...still trying...");
      System.gc();
      ringBuffer = new byte[VIDEOBLOCKSIZE];
      System.err.println("[wwv] Using to few memory...but continuing...");
    }
    setName("WWVDecoder");
    setDaemon(true);
    start();
  }

  /**
   * Reads the header, uses a ring of one block plus the spare byte, and skips offset video packets
   * before the thread starts.
   */
  WWVStreamReader(InputStream p, wwvclient client, long offset) {
    packetcount = 0;
    stopped = false;
    readCount = 0;
    input = p;
    endOfStream = false;
    readPos = 0;
    writePos = 0;
    stallCount = 0;
    this.client = client;
    setName("WWVDecoder");
    setDaemon(true);
    readHeader();
    VIDEOBLOCKSIZE = xres * yres;
  	ringBuffer = new byte[VIDEOBLOCKSIZE + 1];
    decodeBuffer = new byte[VIDEOBLOCKSIZE];
  	packetBuffer = new byte[VIDEOBLOCKSIZE];
    seekoffset(offset);
    System.gc();
    start();
  }

  public void destroy() {
    stop();
    stopped = true;
    try {
      input.close();
    } catch ( Exception ee) {}
    System.gc();
  }

  /**
   * Returns the number of bytes copied: 0 when stopped or when the ring is empty but still open,
   * and -1 once it is empty and ended. Empty reads count as stalls unless skipped is set; more
   * than 100 with no refill show the error URL, and run resets the count while it waits for room.
   */
  int getdata(byte[]   b, int off, int len) {
    int readable = len;
    if (stopped)
      return 0;
    try {
      Thread.sleep(1);
    } catch (InterruptedException u) {
    }
    // With 301 bytes, writePos 20 and readPos 250, this gives (301+20-250)%301 = 71 unread.
    int  maxAvailable = (ringBuffer.length + writePos - readPos) % ringBuffer.length;
		if (maxAvailable == 0 && endOfStream) {
      return -1;
    }
    if (maxAvailable == 0 && stallCount > 100) {
      if (wwvclient.ERRORURL != null)
        client.showthisurl(wwvclient.ERRORURL.getBytes(), true);
      stallCount = 0;
    }
    if (maxAvailable == 0 && !skipped) { //BUFFERunderflow...
			client.showStatus("Slow connection!");
      isstalled = true;
      ++stallCount;
    }
    synchronized(this) {
			skipped = false;
      isstalled = false;
      int available = (ringBuffer.length + writePos - readPos) % ringBuffer.length;
      if (readable > available)
        readable = available;
      // Reading those 71 bytes from position 250 copies 51 from the tail and 20 from the start,
      // leaving readPos at 20.
      if (readPos + readable <= ringBuffer.length) //Cust. pos.
        System.arraycopy(ringBuffer, readPos, b, off, readable);
      else {  //Programmmed for all possibilites. VIDEOBLOCKSIZE may over ringbuffer.
        System.arraycopy(ringBuffer, readPos, b, off, ringBuffer.length - readPos);
        System.arraycopy(ringBuffer, 0, b, off + ringBuffer.length - readPos, (readable - (ringBuffer.length - readPos)));
      }
      readPos = (readPos + readable) % ringBuffer.length; //updpos.
    }
    ++readCount;
    // Every tenth call reports the fill percentage and the number of whole blocks buffered plus
    // one.
    if (readCount == 10) {
      int buffered = (ringBuffer.length + writePos - readPos) % ringBuffer.length;
      client.showStatus("Buffer: "+(buffered * 100 / ringBuffer.length)+"%"+" ("+ ((buffered / VIDEOBLOCKSIZE) + 1) + ")");
      readCount = 0;
    }
    return readable;
  }

  /**
   * Bytes 0-1 must be 70 and 85, and byte 2 is 0 for live or 1 for on demand. Bytes 3-4 and 5-6
   * give width and height, most significant first, byte 7 gives the frame rate, and bytes 8-9 are
   * unused. Each failure marks the client offline and the stream ended before returning -1.
   */
  private int readHeader() {
    byte[] header = new byte[10];
    InputStream p;
    int offset;
    int tries;
    try {
      p = input;
      offset = 0;
      tries = 0;
    } catch (Exception e) {
      wwvclient.online = false;
      endOfStream = true;
      return -1;
    }
    do {
      try {
        // A negative read counts as zero, so end of input only uses up the 100 attempts.
        offset += Math.max(0, p.read(header, offset, 10 - offset));
      } catch (IOException x) {}
      ++tries;
    } while (offset != 10 && tries < 100);
    if (tries >= 100) {
      client.Systemoutprintln("Handshake failed!");
      wwvclient.online = false;
      endOfStream = true;
      return -1;
    }
    if (header[0] != 70 || header[1] != 85) {
      client.Systemoutprintln("This is not a WWV stream!");
      System.err.println("[wwv] Invalid streaming format!");
      wwvclient.online = false;
      endOfStream = true;
      return -1;
    }
    if (!(header[2] == 1 || header[2] == 0)) {
      client.Systemoutprintln("Format not yet supported with this client!");
      wwvclient.online = false;
      endOfStream = true;
      return -1;
    }
    xres = ((rawzipl.makeunsigned(header[3]) << 8) + rawzipl.makeunsigned(header[4]));
    yres = ((rawzipl.makeunsigned(header[5]) << 8) + rawzipl.makeunsigned(header[6]));
    framerate = rawzipl.makeunsigned(header[7]);
    // firstHeader is static, so only the first header read in the process logs the size.
    if (firstHeader)
    System.err.println("[wwv] Video is " + xres + "x" + yres + "x" + framerate);
    firstHeader = false;
    return header[2];
  }

  public static final int makeunsigned(byte b) {
    if (b < 0)
      return 256 + b;
    else
      return b;
  }

  /**
   * Lengths 0 and 1 carry a 1024-byte URL block, shown only when read in full; length 1 then ends
   * the thread as a busy server. Longer packets are read whole, decompressed and copied into the
   * ring once it has room.
   */
  public void run() {
    int boffset = 0;
    int decompressedLength;
    int packetlength;
  	int tries;
		byte[] header = new byte[3];
    byte[] urlbuf = new byte[1024];
    InputStream p = input;
    while (!stopped) {
      for (;;) {
				boffset = 0;
        tries = 0;
        do {
          try {
    				boffset += p.read(header, boffset,  (header.length - boffset));
          } catch (Exception ex) {
          }
          ++tries;
        } while (boffset != 3 && tries < 100);
        if (tries >= 100) {
          if (wwvclient.ONDEMANDMODE == null)
            client.Systemoutprintln("Failed to read packetheader!");
          wwvclient.online = false;
          endOfStream = true;
          return;
        }
        // Big-endian 24-bit value: 0x00 0x04 0x00 gives 1024.
        packetlength = (rawzipl.makeunsigned(header[0]) << 8 << 8) + (rawzipl.makeunsigned(header[1]) << 8) + rawzipl.makeunsigned(header[2]);
        if (packetlength == 0 || packetlength == 1) {
          boolean eof = packetlength == 1;
          int urloffset = 0;
          tries = 0;
          do {
            try {
              urloffset += p.read(urlbuf, urloffset, (urlbuf.length - urloffset));
            } catch (Exception ex) {
            }
            ++tries;
          } while (urloffset != 1024 && tries < 100);
          if (urloffset == 1024)
            client.showthisurl(urlbuf, eof);
          if (packetlength == 1) {  //eof
            client.Systemoutprintln("Server is busy. Trying to connect another one...");
            wwvclient.online = false;
            return;
          }
        }
        if (packetlength > 1)
          break;
      }
      boffset = 0;
      tries = 0;
    	// Resized whenever the length changes, so the array given to the decoder holds exactly
    	// this packet.
    	if (packetBuffer == null || packetBuffer.length != packetlength) {
        packetBuffer = new byte[packetlength];
        System.gc();
      }
      while (boffset < packetlength && tries < 100000) {  //<<--If no data, no stuff sent...and no pinging mechanism in place
        try {
          if (wwvclient.firstpacket)
            client.showStatus("Initbuffer: "+((packetlength * packetcount + boffset) * 100 / (packetlength * wwvclient.firstpacketcount)) + "%");
          int n = p.read(packetBuffer, boffset, packetlength - boffset);
          if (n < 0) // cut off: the packet header read that follows ends the stream
            break;
          boffset += n;
        } catch (IOException e) {
          System.err.println("[wwv] " + e);
        }
        ++tries;
      }
      if (tries >= 100000) {
        client.Systemoutprintln("Failed to read packet!");
        wwvclient.online = false;
        endOfStream = true;
        return;
      }
      if (boffset != packetlength) //Seperating this from packet timeout.
          continue;
      boolean decodeok = true;
      try {
  		  decompressedLength = client.decomp.uncompress(packetBuffer, decodeBuffer);
        VIDEOBLOCKSIZE = decompressedLength;
      } catch (Exception ee) {
        decodeok = false;
        client.Systemoutprintln("Decoder:" + ee.toString());
        client.showStatus("Decoder:" + ee.toString());
      }
      if (decodeok) {
        int maxAvailable;
        // wait until the ring buffer has room for the decoded block
        do {
          // Waits until a whole block fits with the spare byte kept: a 301-byte ring takes a
          // 100-byte block only when at most 200 bytes are unread.
          maxAvailable = (ringBuffer.length + writePos - readPos) % ringBuffer.length;
          try {
            Thread.sleep(2);
          } catch (Exception ee) {
          }
          // Clearing stallCount here keeps getdata from showing the error URL while run is only
          // waiting for space.
          stallCount = 0;
        }
        while (maxAvailable + VIDEOBLOCKSIZE >= ringBuffer.length);
        synchronized(this) {
          // At writePos 250 in a 301-byte ring, a 100-byte block puts 51 bytes at the tail and 49
          // at the start, leaving writePos at 49.
          if (writePos + VIDEOBLOCKSIZE <= ringBuffer.length) //Cust. pos.
            System.arraycopy(decodeBuffer, 0, ringBuffer, writePos, VIDEOBLOCKSIZE);
          else { //Handling all possibilites. Note: VIDEOBLOCKSIZE alone might be over ringbuffer length.
            System.arraycopy(decodeBuffer, 0, ringBuffer, writePos, ringBuffer.length - writePos);
            System.arraycopy(decodeBuffer, ringBuffer.length - writePos, ringBuffer, 0, VIDEOBLOCKSIZE - (ringBuffer.length - writePos));
          }
          writePos = (writePos + VIDEOBLOCKSIZE) % ringBuffer.length; //upd.
        }
        ++packetcount;
      }
    }
  }

  /**
   * Skips offset video packets with InputStream.skip, without decoding them; URL packets of length
   * 0 or 1 are skipped but not counted. Header reads and skips share a budget of 1000 attempts per
   * packet, and a failed header marks the stream ended.
   */
  void seekoffset(long offset) {
    byte[] tbuf = new byte[3];
    int urloffset;
    int tries;
    int boffset;
    int pl;
    int i = 0;
    while (i < offset) {
      tries = 0;
      boffset = 0;
      do {
        try {
          boffset += input.read(tbuf, boffset, (tbuf.length - boffset));
        } catch (Exception ex) {
        }
        ++tries;
      } while (boffset != 3 && tries < 1000);
      if (tries >= 1000) {
        wwvclient.online = false;
        endOfStream = true;
        return;
      }
      pl = (rawzipl.makeunsigned(tbuf[0]) << 8 << 8) + (rawzipl.makeunsigned(tbuf[1]) << 8) + rawzipl.makeunsigned(tbuf[2]);
      if (pl == 0 || pl == 1) {
        urloffset = 0;
        while (urloffset < 1024 && ++tries < 1000){
         try {
          urloffset += input.skip(1024 - urloffset);
         } catch (Exception e) {
          // ignore
         }
        }
      } else {
        boffset = 0;
        while (boffset < pl && ++tries < 1000) {
          try {
            boffset += input.skip(pl - boffset);
          } catch (Exception e) {
            // ignore
          }
        }
        i++;
      }
    }
  }
}
