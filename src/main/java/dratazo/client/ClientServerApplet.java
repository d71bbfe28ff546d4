/*
 * Applet that connects to a live event server over a socket and answers the MASI playback
 * interface by handing almost every query and command on to client.ceh. start() reads the applet
 * parameters, falling back to the defaults below, and opens a ServerSource. It adds the offset the
 * server reports to the configured one and builds the Client from the result. stop() and destroy()
 * set the stopped flag and close client.cf. Every method that goes through client.ceh needs a
 * successful start() first, because client stays null until then.
 */
package dratazo.client;

import dratazo.shared.util.Msg;

import java.applet.Applet;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import masi.MASI;

public class ClientServerApplet extends Applet implements MASI {

  /**
   * Stays null until start() has built a Client; every method that delegates to ceh goes through
   * it.
   */
  private Client client;
  private boolean stopped;

  /**
   * getParameterInfo() hands out this array itself. Each row gives a parameter name, its type and
   * a description.
   */
  public static final String[][] PARAMETER_INFO = {
    {"offset", "int", "start offset in ms"},
    {"port", "port no", "port to connect to the server"},
    {"audioname", "String", "name of connected audio applet"},
    {"base_url", "url", "data directory"}
  };

  /**
   * Used when the offset parameter is missing or not an integer; start() still adds the server's
   * connection offset to it.
   */
  public final int DEFAULT_OFFSET = -12700;
  /**
   * Used when the port parameter is missing or not an integer; for example, port "abc" logs a
   * warning and connects to 9996.
   */
  public final int DEFAULT_PORT = 9996;

  public long backwardOffset(long offset) {
    return client.ceh.backwardOffset(offset);
  }

  /**
   * Both stop() and destroy() close client.cf, so when a client exists its frame is closed twice.
   */
  public boolean close() {
    stop();
    destroy();
    return true;
  }
      
  public void destroy() {
    stopped = true;
    showStatus("dratazo: client terminated.");
    if (client != null) {
      client.cf.close();
    }
    System.gc();
  }
  
  public Object exchangeData(Object o) {
    return null;
  }
  
  public long forwardOffset(long offset) {
    return client.ceh.forwardOffset(offset);
  }
  
  public Date getAbsoluteBeginningTime() {
    return client.ceh.getAbsoluteBeginningTime();
  }
  
  public String getAppletInfo() {
    return "E-Chalk Board Copyright (c) 2000-2001 by A. Smith, B. Jones, C. Miller, D. Brown";
  }
  
  public int getCapabilities() {
    // The result always has CANCLOSE set, on top of whatever client.ceh reports.
    return (client.ceh.getCapabilities()|CANCLOSE);
  }
  
  public long getChapterOffset(int i) {
    return client.ceh.getChapterOffset(i);
  }
  
  public String getCopyrightInformation() {
    return getAppletInfo();
  }
  
  public int getCurChapter() {
    return client.ceh.getCurChapter();
  }
  
  public double getFrameDurationMillis() {
    return client.ceh.getFrameDurationMillis();
  }
  
  public long getFramesPerMilli() {
    return client.ceh.getFramesPerMilli();
  }
  
  public long getOffset() {
    return client.ceh.getOffset();
  }

  public String[][] getParameterInfo() {
    return PARAMETER_INFO;
  }
  
  public String[] getTOC() {
    return client.ceh.getTOC();
  }
  
  public long getTotalFrames() {
    return client.ceh.getTotalFrames();
  }
      
  public int getVersion() {
    return 1;
  }
      
  public boolean hasPermanentErrors() {
    return false;
  }

  public boolean isFinished() {
    // After stop() or destroy(), until start() runs again, this reports finished regardless of
    // client.ceh.
    if (stopped || client.ceh.isFinished()) {
      return true;
    }
      return false;
  }
  
  /**
   * This is the only query that survives a missing client. A NullPointerException, for example
   * while client is still null, yields false, so pollers see "not ready" rather than an exception.
   */
  public boolean isInitFinished() {
    try {
      return client.ceh.isInitFinished();
    } catch (NullPointerException e) {
        return false;
    }
  }
  
  public boolean isPaused() {
    return client.ceh.isPaused();
  }
  
  public boolean isStalled() {
    return false;
  }
  
  public boolean pause(boolean stop) {
    return client.ceh.pause(stop);
  }
  
  public boolean redoFromStart() {
    return client.ceh.redoFromStart();
  }
  
  public long setOffset(long offset) {
    return client.ceh.setOffset(offset);
  }
      
  public void start() {
    stopped = false;
    System.out.println(getAppletInfo());
    int offset = DEFAULT_OFFSET;
    int actualPort = DEFAULT_PORT;

    String server;

    // An explicit server parameter wins; otherwise the host the page came from is used, and an
    // empty host becomes 0.0.0.0.
    if ((server = getParameter("server")) == null) {
      server = this.getDocumentBase().getHost();
            }
    if (server == null || server.equals("")) {
        server = "0.0.0.0";
    }
    Msg.printMsg("server = "+server);

    // Integer.parseInt(null) throws NumberFormatException, so an absent port also lands in the
    // catch and keeps DEFAULT_PORT.
    try {
        String paramPort = getParameter("port");
        actualPort = Integer.parseInt(paramPort);
    }
    catch (Exception e) {
        Msg.printWarningMsg("invalid port parameter: "+getParameter("port"));
    }  
    try {
          offset = Integer.parseInt(getParameter("offset"));
      } catch (Exception e) {
	  Msg.printWarningMsg("invalid offset parameter: "+getParameter("offset"));
      }  
      Msg.printMsg("offset = "+offset);

      String audioName = getParameter("audioname");
      Msg.printMsg("name of audio = "+audioName);

      URL base_url = getCodeBase();
      String tmp;
      // A non-empty base_url is resolved against the code base, so a relative value names a
      // directory under it; a malformed one keeps the code base.
      if ((tmp = getParameter("base_url")) != null && !tmp.equals("")) {
	  try {
	      base_url = new URL(getCodeBase(), tmp);
	  } catch (MalformedURLException e) {
	      Msg.printWarningMsg("invalid base_url parameter: "+tmp);
	  }
      }

      Msg.printDebugMsg("base url = "+base_url);

      try {
	  // Blocks until the server has sent its '#'-terminated offset. For example, offset -12700
	  // plus a server offset of 5000 gives a real_offset of -7700.
	  ServerSource srcsrc = new ServerSource(server, actualPort);
	  int real_offset = offset+srcsrc.getConnectionOffset();
	  client = new Client(base_url, srcsrc, Client.YES, this, real_offset, audioName);
      } catch (IOException e) {
	  // An unreachable server or a bad offset header ends up here; destroy() marks the applet
	  // stopped and no new Client is created.
	  Msg.printErrorMsg("fatal, aborting: "+e.getMessage());
	  destroy();
      } 
  }
  
  public void stop() {
    stopped = true;
    showStatus("dratazo: client stopped.");
    if (client != null) {
      client.cf.close();
    }
    System.gc();
  }   
 
};
