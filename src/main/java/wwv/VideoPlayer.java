/*
 * Runs a daemon thread that reads video records from a WWVVideoDataStream, decodes each compressed
 * image with the AWT toolkit and merges it into a screen-sized pixel array behind an animated
 * MemoryImageSource. Keyframes replace the whole screen, positioned frames overwrite a rectangle
 * in place, and masked frames copy only flagged 8x8 blocks before softening the seams around them.
 * The static image, xpos and ypos fields are read by VideoFrame when it paints.
 */
package wwv;

import java.awt.Image;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

final class VideoPlayer extends Thread {
  /**
   * Copied once at class initialization, so WWVStreamReader must have parsed the stream header
   * before this class is first used.
   */
  public static int MAXX = WWVStreamReader.xres;
  public static int MAXY = WWVStreamReader.yres;
  public static final int BYTESPERPIXEL = 3;
  public static int xpos;
  public static int ypos;
  public static int borderconsty = 0;
  public static int borderconstx = 0;
  private Insets insets;

  static VideoFrame videoframe;
  private WWVVideoDataStream stream;
  private ColorModel colorModel;
  private PixelGrabber grabber;
  private MemoryImageSource imageSource;
  private static int[] pixels;            //Pixels beeing displayed
  private static int[] newPixels;         //Temporary pixels to be displayed
  /**
   * Starts at half a screen of bytes and grows to the largest record seen; it never shrinks.
   */
  private static byte[] imageBuffer;
  private static byte[] header = new byte[4];
  private static byte[] posHeader = new byte[4];
  private static byte[] maskBytes;
  private static boolean[] maskBits;
  private byte frameType;
  private int imageLength;
  private Image decodedImage;
	/**
	 * Set by init and cleared by VideoFrame after its first draw; VideoFrame then keeps drawing
	 * its cached reference to this same animated Image.
	 */
	public static Image image;
  private long lastFrameTime = 0;
	private long currentTime = 0;
  protected static long framecount = 0;

  /**
   * Buffers must exist before init wraps pixels in the MemoryImageSource, and insets are read only
   * after show, when the frame can report them.
   */
  VideoPlayer(WWVVideoDataStream  p) {
    stream = p;
    videoframe = new VideoFrame();
    videoframe.setTitle("World Wide Video");
    videoframe.setResizable(false);
    System.gc();
    imageBuffer = new byte[(MAXX * MAXY) >> 1];
    pixels = new int[MAXX * MAXY];
    newPixels = new int[MAXX * MAXY];
    videoframe.show();
    setDaemon(true);

		videoframe.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
      		videoframe.dispose();
      		WWVVideoDataStream.appwin.destroy();
          System.err.println("[wwv] User closed videostream. Bye!");
          System.gc();
			}
		}
		);
    init();
    framecount=0;
    start();
    insets = videoframe.getInsets();
    borderconstx = insets.right;
    borderconsty = insets.top;
    videoframe.setSize(MAXX + insets.right + insets.left, MAXY + insets.bottom + insets.top);

  }

  public static long getFramesRead() {
    return framecount;
  }

  public void init() {
    colorModel =  new DirectColorModel(24, 0xff << 16, 0xff << 8, 0xff);
    imageSource = new MemoryImageSource(MAXX, MAXY, colorModel, pixels, 0, MAXX);
    imageSource.setAnimated(true); //Needed for updating frames only?
    image = videoframe.createImage(imageSource);
  }

  /**
   * Widens a byte to 0..255: -1 gives 255, and 127 stays 127.
   */
  public static int makeunsigned(byte b) {
    if (b < 0)
      return 256 + b;
    else
      return b;
  }

  /**
   * The loop condition never turns false, so only an exception reaching the outer catch ends the
   * thread, such as a zero frame rate dividing 1000. Per-frame failures skip to the next record.
   */
  public void run() {
    long elapsed;
    int frameMillis;
    try {
      while (this != null) {
        //Avoiding hyper-spawning of frames...
        currentTime = System.currentTimeMillis();
        elapsed = currentTime - lastFrameTime;
        // At 25 fps this is 40 ms; if 15 ms have passed since the last header, the thread sleeps
        // the remaining 25 ms.
        frameMillis = 1000 / WWVStreamReader.framerate;
        if (elapsed < frameMillis)
          try {
            sleep(frameMillis - elapsed);
          } catch (Exception ez) {
          }
        synchronized (stream) { // a whole record, so pause and seek come between records
        int headeroffset = 0;
        //Reading header block from VideoDataStream. (Also fixed fps...)
        while (headeroffset < header.length) {
          headeroffset += stream.read(header, headeroffset, header.length - headeroffset);
          try {
            sleep(0);
          } catch (Exception ez) {
          }
          ;
        }
        lastFrameTime = System.currentTimeMillis(); // after a wait while paused or for data
        // Header bytes 0-2 are the compressed image size, most significant first, so 0x00 0x12
        // 0x34 gives 4660; byte 3 is the frame type.
        imageLength = (rawzipl.makeunsigned(header[0]) << 8 << 8) + (rawzipl.makeunsigned(header[1]) << 8) + rawzipl.makeunsigned(header[2]);
        frameType = header[3]; //Framecode
        ++framecount;
        if ( frameType == 0) { //Key-frame
          xpos = 0;
          ypos = 0;
        }
        if (frameType == 1) { //Coordinated dataframe
          headeroffset = 0;
          while (headeroffset < posHeader.length) {
            headeroffset += stream.read(posHeader, headeroffset, posHeader.length - headeroffset);
          }
          // Coordinates are sent one below the pixel position: bytes 0x00 0x09 0x00 0x04 place the
          // image at x=10, y=5.
          xpos = (rawzipl.makeunsigned(posHeader[0]) << 8) + rawzipl.makeunsigned(posHeader[1]);
          ypos = (rawzipl.makeunsigned(posHeader[2]) << 8) + rawzipl.makeunsigned(posHeader[3]);
          xpos++;
          ypos++;
        }
        if (frameType == 2) { // All pixels is changed, but containing masked area.
          xpos = 0;
          ypos = 0;
          // One bit per 8x8 block: a 320x240 screen has 1200 blocks packed into 150 bytes.
          if (maskBytes == null || maskBytes.length != (MAXX * MAXY) >> 9)
            maskBytes = new byte[(MAXX * MAXY) >> 9];
          if (maskBits == null || maskBits.length != (MAXX * MAXY) >> 6)
            maskBits = new boolean[(MAXX * MAXY) >> 6];
          headeroffset = 0;
          //Read bitfield mask...
          while (headeroffset < maskBytes.length) {
            headeroffset += stream.read(maskBytes, headeroffset, maskBytes.length - headeroffset);
          }
          // Bit k of byte i flags block 8*i+k, least significant bit first; 0x05 in byte 0 marks
          // blocks 0 and 2.
          for (int i = 0; i < maskBytes.length; ++i) {
            maskBits[i << 3] = ((maskBytes[i] & 0x01) == 1);
            maskBits[(i << 3) + 1] = ((maskBytes[i] & 0x02) == 2);
            maskBits[(i << 3) + 2] = ((maskBytes[i] & 0x04) == 4);
            maskBits[(i << 3) + 3] = ((maskBytes[i] & 0x08) == 8);
            maskBits[(i << 3) + 4] = ((maskBytes[i] & 0x10) == 16);
            maskBits[(i << 3) + 5] = ((maskBytes[i] & 0x20) == 32);
            maskBits[(i << 3) + 6] = ((maskBytes[i] & 0x40) == 64);
            maskBits[(i << 3) + 7] = ((maskBytes[i] & 0x80) == 128);
          }
        }
        if (frameType == 3) //Coordinated dataframe keyframe. (Removed)
          continue;
        if (frameType > 3 || frameType < 0) {  //Invalid frame: its image bytes are skipped
          System.err.println("[wwv] Unsupported frame type. Videoclient version conflict?");
          // Reading the unused bytes keeps the next header aligned.
          for (headeroffset = 0; headeroffset < imageLength; )
            headeroffset += stream.read(imageBuffer, 0, Math.min(imageBuffer.length, imageLength - headeroffset));
        } else {
          headeroffset = 0;
          if (imageLength > imageBuffer.length)
            imageBuffer = new byte[imageLength];
          while (headeroffset < imageLength) //Image data
            headeroffset += stream.read(imageBuffer, headeroffset, imageLength - headeroffset);
          try {  //Is it faster to self-implement a decoder here? :)
            // createImage only prepares decoding; the pixels are produced when the PixelGrabber
            // below requests them.
            decodedImage = wwvclient.toolkit.createImage(imageBuffer, 0, imageLength);
          } catch(Exception ebb) {
            System.err.println("[wwv] " + ebb );
            continue;
          }
          while (decodedImage == null) //if image not avail., spawn priority
            Thread.yield();
          // Offset ypos*MAXX+xpos with scan width MAXX drops the patch at (xpos,ypos), clipped at
          // the right and bottom edges: 320 wide at x=10, y=5 gives offset 1610 and at most 310
          // columns.
          if (frameType == 1) //only its own area, straight into the screen
            grabber = new PixelGrabber(decodedImage, 0, 0, MAXX - xpos, MAXY - ypos, pixels, ypos * MAXX + xpos, MAXX);
          else
            grabber = new PixelGrabber(decodedImage, 0, 0, MAXX, MAXY, newPixels, 0, MAXX);
          try {
            grabber.grabPixels();
          } catch (InterruptedException e) {
            System.err.println("interrupted waiting for pixels!");
            continue;
          }
          if ((grabber.getStatus() & ImageObserver.ABORT) != 0) {
            System.err.println("image fetch aborted or errored");
            continue;
          }
          synchronized(this) {
            if (frameType == 2) {  //Decode frame:opcode: Masked VO.
              // cbi advances every 8 columns, is rewound by MAXX/8 after each row and moved on by
              // MAXX/8 after every eighth row, so each 8-row band reuses one row of blocks. With
              // 16 columns, rows 0-7 use blocks 0-1 and rows 8-15 use blocks 2-3.
              int cbi = -1; //mask block index
              int cb = 0;
              for (int ii = 0; ii < MAXY; ++ii) {
                ++cb;
                for (int i = 0; i < MAXX; ++i) {
                  if (i % 8 == 0)
                    ++cbi;
                  if (maskBits[cbi])
                    pixels[ii * MAXX + i] = newPixels[ii * MAXX + i];
                }
                cbi -= (MAXX >> 3);
                if (cb % 8 == 0)
                  cbi += (MAXX >> 3); //adjust jump cb on:8
              }
              smoothBlockEdges(pixels, maskBits, MAXX, MAXY);  //optional
            } else if (frameType == 0)
              System.arraycopy(newPixels, 0, pixels, 0, (MAXX * MAXY)); //entire screen:keyframe
          }
          // Pushes the changed array into the animated image before asking the window to repaint.
          imageSource.newPixels(); //Force repaint
          videoframe.repaint();
          System.gc();
        }
        }
      }
    } catch (Exception esfs) {
      esfs.printStackTrace();
    }
  }

  /**
  Not pretty, but work(probaly horrible slow). "Tunes" the blockedges a bit
  since the mask isn't quite pure and may contain a few corrupt
  pixels along the edges of the blocks. Error tolerant so might be
  bugfree? (Need to be tested more, though)
  */
  private static void smoothBlockEdges(int[] pixels, boolean[] mask, int WIDTH, int HEIGHT) {
    // Uses the mask's 8x8 block grid. Wherever exactly one of two neighbouring blocks is flagged,
    // the three pixel lines of the unflagged block next to the seam are blended toward the flagged
    // block's edge, first across each block row, then down each block column.
    int BW = WIDTH >> 3;
    int BH = HEIGHT >> 3;
    for (int r = 0; r < BH; ++r)
      for (int c = 0; c < BW - 1; ++c) {
        if (mask[r * BW + c] && !mask[r * BW + c + 1]) //ostBlocked? 
          blendRightEdge(pixels, c, r, WIDTH);
        if (!mask[r * BW + c] && mask[r * BW + c + 1]) //destBlocked?
          blendLeftEdge(pixels, c + 1, r, WIDTH);
      }
    for (int c = 0; c < BW; ++c)
      for (int r = 0; r < BH - 1; ++r) {
        if (mask[r * BW + c] && !mask[(r + 1) * BW + c]) //destBlocked?
          blendDownEdge(pixels, c, r, WIDTH);
        if (!mask[r * BW + c] && mask[(r + 1) * BW + c]) //downBlocked?
          blendUpEdge(pixels, c, r + 1, WIDTH);
      }
  }

  /* goes along this edge and tries to merge the outer lines
  of the blocked pixels and the nonmasked pixels.
  (Currently three different layers in linear blending. Not very perfeect, more
  like a nice hack and should be tried on more samples. (negs?)
  */
  private static void blendDownEdge(int[] pixels, int C, int R, int WIDTH) {
    // Starting at the flagged block's bottom row, each of the next three rows down is mixed from
    // the row just written with weights 0.5, 0.75 and 0.875, so the old pixels keep 0.5, 0.25 and
    // 0.125.
    int column = C << 3;
    int row = R << 3;
    for (int i = 0; i < 8; ++i) {
      int p = ((row + 7) * WIDTH) + column + i;
      pixels[p + WIDTH] = blendPixel(pixels[p], pixels[p + WIDTH], 0.5, 0.5); //level 1 blending
      pixels[p + 2 * WIDTH] = blendPixel(pixels[p + WIDTH], pixels[p + 2 * WIDTH], 0.75, 0.25); //level 2 blending
      pixels[p + 3 * WIDTH] = blendPixel(pixels[p + 2 * WIDTH], pixels[p + 3 * WIDTH], 0.875, 0.125); //level 3 blending
    }
  }

  private static void blendLeftEdge(int[] pixels, int C, int R, int WIDTH) {
    // Mirror of blendRightEdge; callers pass the flagged block c+1, so the three columns written
    // lie in block c of the same rows.
    int column = C << 3;
    int row = R << 3;
    for (int i = 0; i < 8; ++i) {
      int p = (((row + i) * WIDTH) + column);
      pixels[p - 1] = blendPixel(pixels[p], pixels[p - 1], 0.5, 0.5);
      pixels[p - 2] = blendPixel(pixels[p - 1], pixels[p - 2], 0.75, 0.25);
      pixels[p - 3] = blendPixel(pixels[p - 2], pixels[p - 3], 0.875, 0.125);
    }
  }

  //Blends two pixels in 16777216 colors.
  private static int blendPixel(int a, int b, double weight1, double weight2) {
    // Each 8-bit channel is mixed separately and truncated. The callers' weights each sum to 1,
    // which keeps every channel at or below 255; 0xFF0000 and 0x0000FF at 0.5/0.5 give 0x7F007F.
    return ((((int) ((weight1) *((a & 0xff0000) >> 16) +
    (weight2) *((b & 0xff0000) >> 16))) << 8) << 8) + (((int) ((weight1) *((a & 0x00ff00) >> 8) +
    (weight2) *((b & 0x00ff00) >> 8))) << 8) + ((int) ((weight1) *(a & 0x0000ff) + (weight2) *(b & 0x0000ff)));
  }

  private static void blendRightEdge(int[] pixels, int C, int R, int WIDTH) {
    // p is the last column of flagged block C; the three columns after it belong to block C+1.
    int column = C << 3;
    int row = R << 3;
    for (int i = 0; i < 8; ++i) {
      int p = (((row + i) * WIDTH) + column + 7);
      pixels[p + 1] = blendPixel(pixels[p], pixels[p + 1], 0.5, 0.5);
      pixels[p + 2] = blendPixel(pixels[p + 1], pixels[p + 2], 0.75, 0.25);
      pixels[p + 3] = blendPixel(pixels[p + 2], pixels[p + 3], 0.875, 0.125);
    }
  }

  /**
   * p is the top row of flagged block R; the three rows above lie in block R-1, which exists
   * because callers pass r+1.
   */
  private static void blendUpEdge(int[] pixels, int C, int R, int WIDTH) {
    int column = C << 3;
    int row = R << 3;
    for (int i = 0; i < 8; ++i) {
      int p = ((row * WIDTH) + column + i);
      pixels[p - WIDTH] = blendPixel(pixels[p], pixels[p - WIDTH], 0.5, 0.5);
      pixels[p - 2 * WIDTH] = blendPixel(pixels[p - WIDTH], pixels[p - 2 * WIDTH], 0.75, 0.25);
      pixels[p - 3 * WIDTH] = blendPixel(pixels[p - 2 * WIDTH], pixels[p - 3 * WIDTH], 0.875, 0.125);
    }
  }
}
