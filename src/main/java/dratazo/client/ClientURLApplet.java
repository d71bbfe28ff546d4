/*
 * Applet that replays recorded events read from board/events.txt under the base URL, and answers
 * the MASI playback interface by handing almost every call on to client.ceh. start() reads only
 * the offset, audioname and base_url parameters. The offset defaults to 0 and no connection offset
 * is added. stop() and destroy() set the stopped flag and close client.cf, and every method that
 * delegates through client needs a successful start() first.
 */
package dratazo.client;

import dratazo.shared.util.Msg;

import java.applet.Applet;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import masi.MASI;

public class ClientURLApplet extends Applet implements MASI {

  /**
   * Null until start() succeeds in building a Client.
   */
  private Client client;
  private boolean stopped = false;

    /**
     * There are no server or port entries, because events come from a file under base_url.
     */
    public static final String[][] PARAMETER_INFO = {
	{"offset", "int", "start offset in ms"},
	{"audioname", "String", "name of connected audio applet"},
	{"base_url", "url", "data directory"}
    };

  public long backwardOffset(long offset) {
    return client.ceh.backwardOffset(offset);
  }

  /**
   * Runs stop() and then destroy(), so an existing client frame is closed twice; the result is
   * always true.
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
  
  /**
   * CANCLOSE is always OR-ed into whatever client.ceh reports.
   */
  public int getCapabilities() {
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
	return (PARAMETER_INFO);
    }
  
  public String[] getTOC() {
    return client.ceh.getTOC();
  }
  
  public long getTotalFrames() {
    return client.ceh.getTotalFrames();
  }
      
  /**
   * Reports version 0, while the server variant reports 1.
   */
  public int getVersion() {
    return 0;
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
   * A NullPointerException, for example before start() has built a client, turns into false
   * instead of propagating.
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
    return  false;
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
      // An absent or non-numeric offset parameter leaves the replay at offset 0.
      int offset = 0;
      try {
	  // An absent parameter makes parseInt(null) throw NumberFormatException, so it is handled
	  // here the same way as a non-numeric one.
	  offset = Integer.parseInt(getParameter("offset"));
      } catch (NumberFormatException e) {
	  Msg.printWarningMsg("invalid offset parameter: "+getParameter("offset"));
      }
      Msg.printMsg("offset = "+offset);
      
      String audioName = getParameter("audioname");
      Msg.printMsg("audioname = "+audioName);
      
      URL base_url = getCodeBase();
      String tmp;
      // A non-empty base_url resolves against the code base; if it is malformed, a warning is
      // logged and the code base stays in use.
      if ((tmp = getParameter("base_url")) != null && !tmp.equals("")) {
	  try {
	      base_url = new URL(getCodeBase(), tmp);
	  } catch (MalformedURLException e) {
	      Msg.printWarningMsg("invalid base_url parameter: "+tmp);
	  }
      }
      Msg.printMsg("base url = "+base_url);
      
      try {
	  // The event file path is resolved relative to base_url, so the base needs a trailing slash
	  // for the file to sit inside that directory.
	  URLSource srcsrc = new URLSource(new URL(base_url, "board/events.txt"));
	  client = new Client(base_url, srcsrc, Client.NO, this, offset, audioName);
      } catch (MalformedURLException e) {
	  Msg.printErrorMsg("aborting due to invalid url: "+e.getMessage());
	  // Only a malformed event URL reaches this branch; the file itself is not opened here.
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
