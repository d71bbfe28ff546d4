/*
 * Runs a video applet: start reads the page parameters and launches run on a daemon thread. run
 * opens either an on demand web stream (ONDEMANDMODE) or a socket to SERVER:PORT, wraps it in a
 * WWVStreamReader and a WWVVideoDataStream, waits for the first packets and only then builds the
 * VideoPlayer. The MASI methods answer control calls: pause and seek go to the data stream, and
 * positions come from the player's frame count. Progress shows in the browser status bar and as
 * text lines painted on the applet. Several fields are static so other classes of the package can
 * reach them.
 */
package wwv;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.GregorianCalendar;

import masi.MASI;

public final class wwvclient extends Applet implements Runnable, MASI {

  private static String version = "1.0";
  private static String name = "WWV";
  private static String fullName = name + " - World Wide Video";
  private static String copyright = "Copyright (C) 1997-2001 by A. Sample and B. Example";
  private static String clientType = "Java client";
  /**
   * Handed, together with the input stream, to the WWVStreamReader that run builds.
   */
  private static final long BUFFERMS = 3000;

  /**
   * Number of packets run waits for before it builds the player: 1 on demand, 2 live.
   */
  static int firstpacketcount;
  /**
   * Volatile because run spins on these while another thread may change them; connect and con_url
   * set online, and run clears firstpacket once the first packets are in.
   */
  static volatile boolean online = false, firstpacket = true;
  static String ERRORURL = null;
  static String ONDEMANDMODE = null;
  static Toolkit toolkit = Toolkit.getDefaultToolkit();
  private static boolean allowShowUrl = true;
  private static int port;
  private static String server = null;
  rawzipl decomp;

  Date begindate;

  private InputStream in;   // video input stream
  /**
   * Slot of the log line being written; start resets it to 0 along with a fresh 100-slot array.
   */
  private static int lineIndex = 0;
  private String lines[];

  private Thread thread;
  private WWVStreamReader reader;
  private WWVVideoDataStream stream;
  private VideoPlayer player;
  private boolean initFinished = false;
  private boolean finished = false;

  /**
   * Appends to the current log line and repaints; once past the last slot, all text piles onto
   * that slot. paint draws only slots below lineIndex, so this text stays hidden until
   * Systemoutprintln moves on.
   */
  void Systemoutprint(String text) {
    if (lineIndex >= lines.length) lineIndex = lines.length - 1;
    if (lines[lineIndex] == null)
      lines[lineIndex] = text;
    else
      lines[lineIndex] += text;
    repaint();
  }

  void Systemoutprintln(String text) {
    Systemoutprint(text);
    lineIndex++;
  }

  /**
   * Seeks numFrames back, stopping at 0, and returns how far it really went. At 30 going back 50,
   * the target is 0 and the result is 30 minus the position reported after the seek.
   */
  public synchronized long backwardOffset(long numFrames) {
    long offset = getOffset();
    long newLoc = 0;
    if (offset - numFrames > 0) newLoc = offset - numFrames;
    return offset - setOffset(newLoc);
  }

  public synchronized boolean close() {
    destroy();
    return true;
  }

  /**
   * Returns 1 once the socket is open, keeping its stream in in. On an IOException it logs the
   * failure, loads ERRORURL in this window if that is set, and returns 0.
   */
  private int connect(String location) {
    Systemoutprint("Trying to connect " + location + ":" + port + "...");
    try {
      in = new Socket(location, port).getInputStream();
      Systemoutprintln("OK, online.");
      online = true;
      return 1;
    } catch (IOException e) {
      Systemoutprintln("error!");
      showStatus(e.toString());
      Systemoutprintln("Server does not accept connections! It may be busy or down.");
      Systemoutprintln("Please try again later by pressing reload!");
      if (ERRORURL != null) showthisurl(ERRORURL.getBytes(), true);
      return 0;
    }
  }

  /**
   * Opens the file relative to the page's URL and keeps the stream in in, so destroy closes it;
   * returns null on any failure. The callers shown pass ONDEMANDMODE, which is what the error line
   * names.
   */
  InputStream con_url(String filename) {      // open web stream
    try {
      in = (new URL(getDocumentBase(), filename)).openStream();
    } catch (Exception e) {
      Systemoutprintln("Error opening URL " + ONDEMANDMODE);
      if (ERRORURL != null) showthisurl(ERRORURL.getBytes(), true);
      return null;
    }
    online = true;
    return in;
  }

  /**
   * Sets finished first, so hasPermanentErrors can tell a run that ended before initFinished; then
   * stops the reader if there is one and closes the current stream.
   */
  public void destroy() {
    finished = true;
    showStatus("Videoplayer client terminated.");
    if (reader != null)
      reader.destroy();
    if (in != null)
      try {
        in.close();
      } catch (Exception e) {
        showStatus(e.toString());
      }
  }

  public Object exchangeData(Object data) {
    return null;
  }

  public synchronized long forwardOffset(long numFrames) {
    long offset = getOffset();
    return setOffset(offset + numFrames) - offset;
  }

  public Date getAbsoluteBeginningTime() {
    return begindate;
  }

  public String getAppletInfo() {
    return fullName + " " + clientType + " " + version + " " + copyright;
  }

  public int getCapabilities() {
    // Only on-demand mode reports any capabilities.
    return ONDEMANDMODE != null ? 47 : 0;
  }

  public long getChapterOffset(int chapter) {
    return -1L;
  }

  public String getCopyrightInformation() {
    return getAppletInfo();
  }

  public int getCurChapter() {
    return -1;
  }

  public double getFrameDurationMillis() {
    return 1000. / WWVStreamReader.framerate;
  }

  public long getFramesPerMilli() {
    return WWVStreamReader.framerate / 1000;
  }

  // VideoPlayer takes its size from the stream header when first used, so it waits for the player.
  public synchronized long getOffset() {
    return player == null ? 0 : VideoPlayer.getFramesRead();
  }

  public String[] getTOC() {
    return null;
  }

  public long getTotalFrames() {
    return -1L;
  }

  public int getVersion() {
    return 100;
  }

  // The stream could not be opened: run ended before the player was built.
  public boolean hasPermanentErrors() {
    return finished && !initFinished;
  }

  public boolean isFinished() {
    return finished;
  }

  public boolean isInitFinished() {
    return initFinished;
  }

  public boolean isPaused() {
    return WWVVideoDataStream.ispaused;
  }

  public boolean isStalled() {
    return WWVStreamReader.isstalled;
  }

  public void paint(Graphics g) {
    if (lines != null)
      for (int i = 0; i < lineIndex; i++)
        if (lines[i] != null) g.drawString(lines[i], 16, (i << 4) + 16);
  }

  public synchronized boolean pause(boolean pause) {
    stream.pause(pause);
    if (pause) showStatus("Video paused.");
    return true;
  }

  public synchronized boolean redoFromStart() {
    return false;
  }

  /**
   * Needs start to have set the mode, server and port. Each failure before the player exists calls
   * destroy and returns, which leaves initFinished false.
   */
  public void run() {
    if (ONDEMANDMODE != null) {
      if (con_url(ONDEMANDMODE) == null) {
        destroy();
        return;
      }
      Systemoutprintln("On demand mode.");
      firstpacketcount = 1;
    } else {
      if (connect(server) != 1) {
        destroy();
        return;
      }
      Systemoutprintln("Livemode: Please wait a few seconds!");
      firstpacketcount = 2;
    }
    // The reader must exist before the data stream, which reads from it.
    reader = new WWVStreamReader(in, BUFFERMS, this);
    stream = new WWVVideoDataStream(reader, this);
    showStatus("Trying to get beginning of datastream...");
    while (reader.packetcount < firstpacketcount && online) Thread.yield();
    // If the stream went offline but at least one packet had arrived, playing goes on with what
    // was received.
    if (!online && reader.packetcount == 0) { // bad header, or no frame before the end
      destroy();
      return;
    }
    firstpacket = false;
    // Wall-clock time at which playing began, returned by getAbsoluteBeginningTime.
    begindate = (new GregorianCalendar()).getTime();
    player = new VideoPlayer(stream);
    initFinished = true;
    Systemoutprintln("The audience is watching " + name + "...");
    showStatus("The audience is watching " + name + "...");
    // The reader ends the stream on its own; the player shows what is still buffered.
    while (online)
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
      }
    // Live mode treats the end as a lost connection and may load ERRORURL; on demand mode only
    // logs the end.
    if (ONDEMANDMODE == null) {
      Systemoutprintln("Connection to server lost or end of live transmission.");
      if (ERRORURL != null) showthisurl(ERRORURL.getBytes(), true);
    } else
      Systemoutprintln("End of web stream.");
  }

  /**
   * The data stream reopens the web stream and hands back a new reader. It is kept here so destroy
   * stops that reader rather than the old one.
   */
  public synchronized long setOffset(long frameLoc) {
    showStatus("Seeking...");
    reader = stream.setOffset(frameLoc);
    showStatus("Seeking...OK");
    return getOffset();
  }

  public void showStatus(String s) {
    super.showStatus("Video: " + s);
  }

  // The URL is resolved against the document base; URLs for other windows obey SHOWURL.
  public void showthisurl(byte url[], boolean targetself) {
    String urlstring = new String(url).trim();
    try {
      AppletContext context = getAppletContext();
      URL u = new URL(getDocumentBase(), urlstring);
      // Same-window loads are always attempted; other loads go to the window named after name, and
      // only while SHOWURL is absent.
      if (targetself)
        context.showDocument(u, "_self");
      else if (allowShowUrl)
        context.showDocument(u, name);
    } catch (Exception e) {
      Systemoutprintln("Invalid URL: " + urlstring);
      showStatus(e + "");
    }
  }

  public void start() {
    lineIndex = 0;
    lines = new String[100];
    Systemoutprintln(fullName + "  " + clientType + " version " + version);
    Systemoutprintln(copyright);
    decomp = new rawzipl();
    server = getParameter("SERVER");
    // Without SERVER, the host of the page's own URL is used.
    if (server == null)
      server = getDocumentBase().getHost();
    ERRORURL = getParameter("ERRORURL");
    // The mere presence of SHOWURL, with any value, blocks loading URLs into another window.
    allowShowUrl = getParameter("SHOWURL") == null;
    // Default port, replaced by PORT; a non-numeric PORT throws NumberFormatException out of
    // start.
    port = 9997;
    if (getParameter("PORT") != null)
      port = Integer.parseInt(getParameter("PORT"));
    ONDEMANDMODE = getParameter("ONDEMANDMODE");
    thread = new Thread(this);
    thread.setName(name + "main thread");
    // A daemon thread does not keep the JVM alive after the applet's other threads end.
    thread.setDaemon(true);
    thread.start();
  }
}
