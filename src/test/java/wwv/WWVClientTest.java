/*
 * Plays small WWV video streams through wwvclient and reads the result straight from VideoPlayer's
 * static pixel array. Streams are built here: a ten-byte header, then packets each holding a
 * three-byte length and a rawzip archive of frame records. Every image is a PNG of one solid
 * colour, so any pixel tells which frame is on screen. start writes the stream into a fresh folder
 * and gives the client proxy stubs that answer parameters and record shown documents. end tears
 * down the client and the player's static state after each test.
 */
package wwv;

import static org.junit.Assert.*;
import static wwr.WwrTest.http;
import static wwr.WwrTest.zip;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

// One frame size for all: VideoPlayer takes it from the first stream header of the JVM.
public class WWVClientTest {
  /**
   * W and H go into every header. RED, GREEN and BLUE are 24-bit RGB values, compared with pixels
   * masked to 24 bits.
   */
  static final int W = 64, H = 48, RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff;
  wwvclient client;
  Vector<String> shown = new Vector<String>();

  static byte[] png(int w, int h, int rgb) throws Exception {
    BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++)
        im.setRGB(x, y, rgb);
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    ImageIO.write(im, "png", o);
    return o.toByteArray();
  }

  // frame record: 3-byte image length, type, extra bytes (position or mask), image
  static byte[] record(int type, byte[] extra, byte[] image) {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    int n = image.length;
    // The 24-bit length is big-endian, so an image must stay below 2^24 bytes. The extra bytes
    // follow the type byte, and their count depends on the type.
    o.write(new byte[] {(byte) (n >> 16), (byte) (n >> 8), (byte) n, (byte) type}, 0, 4);
    o.write(extra, 0, extra.length);
    o.write(image, 0, n);
    return o.toByteArray();
  }

  static byte[] packet(byte[]... records) throws Exception {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    for (byte[] r : records)
      o.write(r);
    // All records are zipped together as one rawzip entry, and the packet length counts only the
    // zip bytes.
    byte[] z = zip("rawzip", o.toByteArray());
    o.reset();
    o.write(new byte[] {(byte) (z.length >> 16), (byte) (z.length >> 8), (byte) z.length});
    o.write(z);
    return o.toByteArray();
  }

  /**
   * A message packet: a three-byte length with only its low byte set, to 0 or 1, then a 1024-byte
   * URL field padded with zero bytes.
   */
  static byte[] urlPacket(int len, String url) {
    byte[] p = new byte[3 + 1024];
    p[2] = (byte) len;
    System.arraycopy(url.getBytes(), 0, p, 3, url.length());
    return p;
  }

  static byte[] stream(int type, int rate, byte[]... packets) throws Exception {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    // The header holds "FU", the stream type, W and H as two big-endian bytes each (both below 256
    // here), the frame rate, then two zero bytes. Type 1 is used on demand and 0 live, and type 2
    // is rejected further down.
    o.write(new byte[] {'F', 'U', (byte) type, 0, W, 0, H, (byte) rate, 0, 0});
    for (byte[] p : packets)
      o.write(p);
    return o.toByteArray();
  }

  /**
   * A key frame is one record of type 0 with no extra bytes and a full-size PNG of one colour.
   */
  static byte[] key(int rgb) throws Exception {
    return packet(record(0, new byte[0], png(W, H, rgb)));
  }

  // Starts the client as a browser would, on a page in a fresh folder holding the stream file.
  wwvclient start(byte[] file, String... params) throws Exception {
    // A new folder for each start keeps every run's s.wwv apart; the page base is page.html inside
    // it.
    File dir = Files.createTempDirectory("wwv").toFile();
    Files.write(new File(dir, "s.wwv").toPath(), file);
    final HashMap<String, String> p = new HashMap<String, String>();
    for (int i = 0; i < params.length; i += 2)
      p.put(params[i], params[i + 1]);
    final java.net.URL base = new File(dir, "page.html").toURI().toURL();
    final AppletContext ctx = (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {AppletContext.class}, (o, m, a) -> {
      if (m.getName().equals("showDocument"))
        shown.add(a[0].toString().substring(base.toString().length() - 9) + " " + a[1]);
      return null;
    });
    client = new wwvclient();
    // The stub answers getParameter from the map (null when absent), getDocumentBase with the page
    // and getAppletContext with ctx. Only start is called; init is not.
    client.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {AppletStub.class}, (o, m, a) ->
      m.getName().equals("getParameter") ? p.get(a[0]) : m.getName().equals("getDocumentBase") ? base : m.getName().equals("getAppletContext") ? ctx : null));
    client.start();
    return client;
  }

  static int pixel(int x, int y) throws Exception {
    // Reads VideoPlayer's static pixels array through reflection at index y * W + x, with the
    // alpha byte masked off.
    Field f = VideoPlayer.class.getDeclaredField("pixels");
    f.setAccessible(true);
    return ((int[]) f.get(null))[y * W + x] & 0xffffff;
  }

  /**
   * Polls every 5 ms with no limit of its own; the test timeout ends a wait that never succeeds.
   */
  static void waitFor(BooleanSupplier c) throws Exception {
    while (!c.getAsBoolean())
      Thread.sleep(5);
  }

  // VideoPlayer must not be touched before the client builds it: it takes its size from the header.
  boolean is(int x, int y, int rgb) {
    if (!client.isInitFinished())
      return false;
    try {
      // Any exception while reading, for example before the array exists, counts as "not yet".
      return pixel(x, y) == rgb;
    } catch (Exception e) {
      return false;
    }
  }

  @After
  public void end() {
    // A test that never started a client has nothing to undo.
    if (client == null)
      return;
    client.destroy();
    // The static pause flag and the shared frame window outlive a single client, so they are reset
    // here for the next test.
    WWVVideoDataStream.ispaused = false;
    VideoPlayer.videoframe.dispose();
  }

  @Test(timeout = 20000)
  public void onDemandFramesReachThePlayer() throws Exception {
    start(stream(1, 25, key(RED), key(BLUE)), "ONDEMANDMODE", "s.wwv");
    waitFor(() -> is(5, 5, BLUE));
    // After two key frames the offset is 2, and at 25 frames per second each frame lasts 40 ms.
    assertEquals(2, client.getOffset());
    assertEquals(47, client.getCapabilities());
    assertEquals(40.0, client.getFrameDurationMillis(), 0);
  }

  @Test(timeout = 20000)
  public void liveFromAServer() throws Exception {
    // The server thread sends all three key frames, keeps the socket open for 5 s, then closes it.
    final ServerSocket server = new ServerSocket(0);
    final byte[] s = stream(0, 25, key(RED), key(GREEN), key(BLUE));
    new Thread(() -> {
      try (Socket c = server.accept(); OutputStream o = c.getOutputStream()) {
        o.write(s);
        Thread.sleep(5000);
      } catch (Exception e) {
      }
    }).start();
    // No stream file is needed, because SERVER and PORT select the live source.
    start(new byte[0], "SERVER", "localhost", "PORT", "" + server.getLocalPort());
    waitFor(() -> is(5, 5, BLUE));
    assertEquals(0, client.getCapabilities());
    server.close();
  }

  @Test(timeout = 20000)
  public void rawzipUnpacksOnlyItsOwnEntry() throws Exception {
    byte[] out = new byte[10];
    // uncompress returns the number of bytes unpacked and keeps signed bytes intact. It must throw
    // for an entry with another name, for data that is not a zip, and for an entry larger than the
    // ten-byte output.
    assertEquals(3, new rawzipl().uncompress(zip("rawzip", new byte[] {1, 2, -3}), out));
    assertEquals(-3, out[2]);
    for (byte[] bad : new byte[][] {zip("mu4", new byte[3]), new byte[] {1, 2, 3}, zip("rawzip", new byte[11])})
      try {
        new rawzipl().uncompress(bad, out);
        fail();
      } catch (Exception e) {
      }
  }

  // A positioned frame (drawn one pixel right of and below its x, y) and a masked frame (8x8
  // blocks, one bit each; only block 47, the bottom right one, set) change only their area.
  @Test(timeout = 20000)
  public void positionedAndMaskedFramesChangeOnlyTheirArea() throws Exception {
    // W * H / 512 = 6 bytes hold the 48 blocks of 8x8 pixels, eight blocks per byte. Bit 0x80 of
    // byte 5 is block 5 * 8 + 7 = 47.
    byte[] mask = new byte[W * H / 512];
    mask[5] = (byte) 0x80;
    // The first packet paints the red key frame and then a 16x8 green patch positioned at 8,8. The
    // second packet sends a full blue image, of which only block 47 is applied.
    start(stream(1, 25, packet(record(0, new byte[0], png(W, H, RED)), record(1, new byte[] {0, 8, 0, 8}, png(16, 8, GREEN))),
      packet(record(2, mask, png(W, H, BLUE)))), "ONDEMANDMODE", "s.wwv");
    waitFor(() -> is(60, 44, BLUE));
    assertEquals(GREEN, pixel(9, 9));
    assertEquals(GREEN, pixel(24, 16));
    // Points just outside the green patch on each side, and outside block 47, must keep the key
    // frame's red.
    for (int[] xy : new int[][] {{0, 0}, {8, 8}, {25, 9}, {9, 17}, {40, 44}, {60, 30}})
      assertEquals(RED, pixel(xy[0], xy[1]));
  }

  // A message packet of length 0 opens its URL in the WWV window unless SHOWURL is given; length 1
  // opens it in the page itself and ends the stream.
  @Test(timeout = 20000)
  public void urlMessagesShowTheirPages() throws Exception {
    // The first URL message comes before the red frame and the second after it. The blue frame is
    // never shown, because the length-1 message ends the stream first.
    byte[] s = stream(1, 25, urlPacket(0, "a.html"), key(RED), urlPacket(1, "b.html"), key(BLUE));
    start(s, "ONDEMANDMODE", "s.wwv");
    waitFor(() -> is(5, 5, RED));
    Thread.sleep(200);
    assertEquals("[a.html WWV, b.html _self]", shown.toString());
    assertEquals(RED, pixel(5, 5));
    // end is called here by hand to clear the first client before the second run; @After calls it
    // again for the second one.
    end();
    shown.clear();
    start(s, "ONDEMANDMODE", "s.wwv", "SHOWURL", "NO");
    waitFor(() -> is(5, 5, RED));
    Thread.sleep(200);
    assertEquals("[b.html _self]", shown.toString());
  }

  /**
   * Key frame i is the grey i * 0x101010, so the colour on screen tells its index, e.g. frame 3 is
   * 0x303030.
   */
  static byte[][] colours(int n) throws Exception {
    byte[][] p = new byte[n][];
    for (int i = 0; i < n; i++)
      p[i] = key(i * 0x101010);
    return p;
  }

  @Test(timeout = 20000)
  public void pauseHoldsTheFrame() throws Exception {
    start(stream(1, 20, colours(12)), "ONDEMANDMODE", "s.wwv");
    // The frame on screen is the one before the current offset, index offset - 1.
    waitFor(() -> client.getOffset() > 1 && is(5, 5, (int) (client.getOffset() - 1) * 0x101010));
    client.pause(true);
    long at = client.getOffset();
    Thread.sleep(300);
    assertTrue(client.isPaused());
    assertEquals(at, client.getOffset());
    assertEquals((at - 1) * 0x101010, pixel(5, 5));
    client.pause(false);
    waitFor(() -> client.getOffset() > at);
  }

  @Test(timeout = 20000)
  public void seekLandsOnTheAskedFrame() throws Exception {
    start(stream(1, 5, colours(10)), "ONDEMANDMODE", "s.wwv");
    waitFor(() -> client.getOffset() > 0);
    client.pause(true);
    // While paused, setOffset returns the frame it lands on and leaves the client paused. On
    // resume, frame 6 appears and the offset becomes 7.
    assertEquals(6, client.setOffset(6));
    assertTrue(client.isPaused());
    int before = pixel(5, 5);
    client.pause(false);
    waitFor(() -> !is(5, 5, before));
    assertEquals(6 * 0x101010, pixel(5, 5));
    assertEquals(7, client.getOffset());
    // backwardOffset(2) returns 2 here, and frame 5, two before offset 7, is shown next.
    assertEquals(2, client.backwardOffset(2));
    waitFor(() -> is(5, 5, 5 * 0x101010));
  }

  // A stream cut inside a packet ends; a cut, foreign or unknown header ends the client before a player.
  @Test(timeout = 20000)
  public void brokenStreamsEndTheClient() throws Exception {
    byte[] k = key(BLUE);
    // Cutting nine bytes off the last packet leaves it short. The red frame still shows, and the
    // client goes offline.
    start(stream(1, 25, key(RED), Arrays.copyOf(k, k.length - 9)), "ONDEMANDMODE", "s.wwv");
    waitFor(() -> is(5, 5, RED) && !wwvclient.online);
    end();
    // A header cut after four bytes, ten zero bytes, and stream type 2 must each set permanent
    // errors.
    for (byte[] s : new byte[][] {{'F', 'U', 1, 0}, new byte[10], stream(2, 25, key(RED))}) {
      start(s, "ONDEMANDMODE", "s.wwv");
      waitFor(() -> client.hasPermanentErrors());
    }
  }

  // After a seek a packet as big as the frame buffer still plays, and a seek past the end of a
  // stream cut short by a web server returns.
  @Test(timeout = 20000)
  public void seekTakesFullPacketsAndEndsAtACut() throws Exception {
    byte[][] c = colours(4);
    // Padding the PNG with zeros to W * H - 4 bytes makes its record, with its four header bytes,
    // exactly W * H bytes.
    c[2] = packet(record(0, new byte[0], Arrays.copyOf(png(W, H, GREEN), W * H - 4)));
    // The last packet loses nine bytes, so the HTTP body ends inside it.
    c[3] = Arrays.copyOf(c[3], c[3].length - 9);
    HttpServer h = http(stream(1, 5, c));
    start(new byte[0], "ONDEMANDMODE", "http://127.0.0.1:" + h.getAddress().getPort() + "/s.wwv");
    waitFor(() -> client.getOffset() > 0);
    client.pause(true);
    client.setOffset(2);
    client.pause(false);
    waitFor(() -> client.getOffset() > 2 && is(5, 5, GREEN));
    // Frame 9 lies past the four packets, and setOffset must still return 9.
    assertEquals(9, client.setOffset(9));
    h.stop(0);
  }
}
