/*
 * Plays a compressed audio stream either as an applet or in a standalone window opened by main.
 * start reads the settings and launches a daemon thread whose run opens a server socket, a URL or
 * a local file. getsound then wraps that input in a WWRStreamReader and a WWRAudioDataStream,
 * waits for the first packets and plays through AudioPlayer until playback ends, after which
 * destroy runs. Progress text is collected in a fixed array of rows that paint draws. The public
 * control methods let a host pause, seek and query playback, sharing the reader and stream fields
 * under synchronization.
 */
package wwr;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.GregorianCalendar;

import masi.MASI;

import sun.audio.AudioPlayer;

public final class wwrclient extends Applet implements Runnable, MASI {

	private static String version="2.50pre6";
	private static String name="WWR2";
	private static String fullName = name+" - World Wide Radio 2";
	private static String copyright="Copyright (C) 1997-2001 by A. Sample and B. Example";
	private static String clientType="Java client";

	/**
	 * Number of packets the reader must count before playback starts: 2 in live mode, 1 for
	 * on-demand and local files.
	 */
	static int firstpacketcount;
	static boolean online=false,firstpacket=true;
	static String ENDURL=null, ERRORURL=null;
	private static boolean allowShowUrl=true;
	private static int port;
	private static String server=null;

	private static boolean isApplet=true;

	static String ONDEMANDMODE=null;
	decVar decomp;

	Date begindate;

	private InputStream in;   // audio input stream
	private static String osName, osArch, osVersion, javaVersion, javaVendor;
	private static int lineIndex=0;
	/**
	 * Created with 100 slots in start; the print helpers dereference it, so they must not run
	 * before start.
	 */
	private String lines[];

	private Thread thread;
	private WWRStreamReader reader;
	private WWRAudioDataStream audioStream;
	private boolean initFinished=false;
	private boolean permanentErrors=false;
	private boolean finished=false;

	static {
		osName = System.getProperty("os.name");
		osArch = System.getProperty("os.arch");
		osVersion = System.getProperty("os.version");
		javaVersion = System.getProperty("java.version");
		javaVendor = System.getProperty("java.vendor");
	}
	
	/**
	 * Appends to the current row without advancing. lineIndex is held at the last slot, so once
	 * 100 rows are used, further text piles onto slot 99.
	 */
	void Systemoutprint(String text) {
		if (lineIndex>=lines.length) lineIndex=lines.length-1;
		if (lines[lineIndex]==null)
			lines[lineIndex]=new String(text);
		else
			lines[lineIndex]+=text;
		validate();
		repaint();
	}

	/**
	 * Ends the current row, leaving a blank row if nothing was written; it does not repaint.
	 */
	void Systemoutprintln() {
		if (lineIndex>=lines.length) lineIndex=lines.length-1;
		if (lines[lineIndex]==null)
			lines[lineIndex]=new String("");
		lineIndex++;
	}

	void Systemoutprintln(String text) {
		if (lineIndex>=lines.length) lineIndex=lines.length-1;
		if (lines[lineIndex]==null)
			lines[lineIndex]=new String(text);
		else
			lines[lineIndex]+=text;
		lineIndex++;
		validate();
		repaint();
	}

	/**
	 * Seeks back without going below zero and returns the distance actually moved. E.g. offset
	 * 1000 with 300 frames targets 700, while 1500 frames targets 0.
	 */
	public synchronized long backwardOffset(long numFrames) {
		long offset=getOffset();
		long newLoc=0;
		if (offset-numFrames>0) newLoc = offset-numFrames;
		return offset-setOffset(newLoc);
	}

	public synchronized boolean close() {
		stop();
		destroy();
		return true;
	}

	/**
	 * On success sets online and a first-packet count of 1; on failure it returns null, which run
	 * treats as fatal.
	 */
	InputStream con_file(String filename) {    // open local file
		try {
			in = new FileInputStream(filename);
		} catch (Exception e) {
			Systemoutprintln("Error opening file: "+filename);
			Systemoutprintln();
			return null;
		}
		online=true;
		firstpacketcount=1;
		return in;
	}

	/**
	 * Returns 1 when the socket opens and 0 otherwise; on failure it also sends the page to
	 * ERRORURL if that is set.
	 */
	private int connect(String location) {
		Systemoutprint("Trying to connect "+location+":"+port+"...");
		try {
			in = new Socket(location, port).getInputStream();
			Systemoutprintln("OK, online.");
			online=true;
			return 1;
		} catch (IOException e) {
			Systemoutprintln("error!");
			showStatus(e.toString());
			Systemoutprintln("Server does not accept connections! It may be busy or down.");
			Systemoutprintln("Check, if you are sitting beyond a firewall, if not:");
			Systemoutprintln();
			Systemoutprintln("Please try again later by pressing reload!");
			if (ERRORURL!=null) showthisurl(ERRORURL.getBytes(), true);
			return 0;
		}
	}

	/**
	 * In an applet the name is resolved against the page address, so a relative path works;
	 * standalone it must be a full URL.
	 */
	InputStream con_url(String filename) {      // open web stream
		try {
			if (isApplet)
				in = (new URL(getDocumentBase(), filename)).openStream();
			else
				in = (new URL(filename)).openStream();
		} catch (Exception e) {
			Systemoutprintln("Error opening URL "+ONDEMANDMODE);
			Systemoutprintln();
			if (ERRORURL!=null) showthisurl(ERRORURL.getBytes(), true);
			return null;
		}
		online=true;
		return in;
	}

	/**
	 * Runs at the end of every path through run. Clearing audioStream makes later getOffset calls
	 * return 0.
	 */
	public void destroy() {
		finished=true;
		showStatus("Audioplayer client terminated.");
		if (in != null)
			try {
				in.close();
			} catch (Exception e) {
				showStatus(e.toString());
			}
		AudioPlayer.player.stop(audioStream);
		reader=null;
		audioStream=null;
		thread=null;
		System.gc();
	}

	public Object exchangeData(Object data) {
		return null;
	}

	/**
	 * getTotalFrames always returns -1, so the target is always offset+numFrames; the result is
	 * the distance setOffset actually moved.
	 */
	public synchronized long forwardOffset(long numFrames) {
		long offset=getOffset();
		long maxFrames=getTotalFrames();
		if (maxFrames==-1L) maxFrames=offset+numFrames;
	 	if (offset+numFrames<maxFrames) maxFrames=offset+numFrames;
		return setOffset(maxFrames)-offset;
	}

	public Date getAbsoluteBeginningTime() {
		return begindate;
	}

	public String getAppletInfo() {
		return fullName  +" "+ clientType +" "+ version +" "+ copyright;
	}

	public int getCapabilities() {
		return ONDEMANDMODE!=null?47:0;
	}

	public long getChapterOffset(int chapter) {
		return -1L;
	}

	public String getCopyrightInformation() {
		return fullName  +" "+ clientType +" "+ version +" "+ copyright;
	}

	public int getCurChapter() {
		return -1;
	}

	/**
	 * 8 frames per millisecond gives 0.125 ms per frame.
	 */
	public double getFrameDurationMillis() {
		return 1./getFramesPerMilli();
	}

	public long getFramesPerMilli() {
		return 8;
	}

	public synchronized long getOffset() {
		return audioStream==null?0:audioStream.getBytesRead();
	}

	public String[][] getParameterInfo() {
		String info[][] = {
			{"SERVER", "IP-address/hostname", "connect to THIS server."},
			{"PORT", "port", "use THIS port."},
			{"ERRORURL", "URL", "Redirect to this URL if connection is down or too slow."},
			{"ENDURL", "URL", "Redirect to this URL in on demand mode if file has ended."},
			{"ONDEMANDMODE", "URL", "Ignore SERVER and PORT parameters and play the file located at URL"},
			{"SHOWURL", "NO", "Ignore SHOWURL commands in stream"},
		};
		return info;
	}

	public String[] getTOC() {
		return null;
	}

	public long getTotalFrames() {
		return -1L;
	}

	public int getVersion() {
		return 250;
	}

	/**
	 * Local-file mode (port -815) keeps the count set by con_file. The loop below yields until the
	 * reader has counted enough packets or its thread has died.
	 */
	void getsound() {
		boolean restarted=false;

		if (port!=-815) {
			if (ONDEMANDMODE==null) {
				Systemoutprintln("Livemode: Please wait a few seconds (up to 30)!");
				firstpacketcount=2;
			} else {
				Systemoutprintln("On demand mode.");
				firstpacketcount=1;
			}
		}
		reader=new WWRStreamReader(in, this);
		audioStream=new WWRAudioDataStream(reader, this);
		showStatus("Trying to get beginning of datastream...");

		while (reader.packetcount<firstpacketcount && reader.isAlive()) Thread.yield();

		firstpacket=false;

		begindate=(new GregorianCalendar()).getTime();

		initFinished=true;	

		AudioPlayer.player.start(audioStream);

		Systemoutprintln("The audience is listening to "+name+"...");
		showStatus("The audience is listening to "+name+"...");

		// If the player thread dies, it is restarted once. A second death sets permanentErrors and
		// returns without the end-of-stream messages or URL redirects. After the end of the stream
		// this waits until the buffered audio has been played.
		while (playing()) {
			Thread.yield();
			if ((!AudioPlayer.player.isAlive()) || AudioPlayer.player.isInterrupted()) {
				showStatus("Soundproblems...");
				if (restarted) {
					permanentErrors=true;
					Systemoutprintln("AudioPlayer died twice!");
					Systemoutprintln("Please check sound system and try again!");
					return;
				} else if (!restarted) {
					Systemoutprintln("AudioPlayer died. Restarting...");
					AudioPlayer.player.stop(audioStream);
					AudioPlayer.player.start(audioStream);
					restarted=true;
				}
			}
		}

		// The closing message depends on the mode, and live or on-demand runs may send the page to
		// ERRORURL or ENDURL.
		if (port==-815) {
			Systemoutprintln("End of file.");
			return;
		} else if ((ONDEMANDMODE==null)) {
			Systemoutprintln("Connection to server lost or end of live transmission.");
			if (isApplet) Systemoutprintln("Please try again by pressing the RELOAD button on your browser!");
			if (ERRORURL!=null) showthisurl(ERRORURL.getBytes(), true);
		} else {
			Systemoutprintln("End of web stream.");
			if (isApplet) Systemoutprintln("Press the RELOAD button on your browser to listen again!");
			if (ENDURL!=null) showthisurl(ENDURL.getBytes(), true);
		}

		Systemoutprintln();
	}

	// Synchronized as setOffset is, so a seek that replaces the reader is not taken for the end.
	private synchronized boolean playing() {
		return online || reader.draining();
	}

	public boolean hasPermanentErrors() {
		return permanentErrors;
	}

	public void init() {
		System.err.println();
		System.err.println(getAppletInfo());
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean isInitFinished() {
		return initFinished;
	}

	public boolean isPaused() {
		return WWRAudioDataStream.ispaused;
	}

	public boolean isStalled() {
		return WWRStreamReader.isstalled;
	}

	/**
	 * Draws only finished rows (below lineIndex), 16 pixels apart, e.g. row 2 at y=48, so text
	 * from Systemoutprint appears only once its row is ended.
	 */
	public void paint(Graphics g) {
		if (lines != null) {
			for (int i = 0; i < lineIndex; i++) {
				if (lines[i] != null) g.drawString(lines[i], 16, (i<<4)+16);
			}
		}
	}

	public void paintAll(Graphics g) {
		paint(g);
	}

	/**
	 * Sets a static flag on WWRAudioDataStream; only pausing updates the status bar.
	 */
	public synchronized boolean pause(boolean pause) {
		WWRAudioDataStream.ispaused=pause;
		if (pause) showStatus("Audio paused.");
		return true;
	}

	private void printHeader(String clientType, String clientVersion) {
		Systemoutprintln(fullName);
		Systemoutprintln();
		Systemoutprintln(clientType+"  version "+clientVersion);
		Systemoutprintln(copyright);
		Systemoutprintln();
		Systemoutprintln("System: "+osName+" v"+osVersion+" ("+osArch+")");
		Systemoutprintln("Java: "+javaVendor+" v"+javaVersion);
		if (this instanceof MASI) Systemoutprintln("This applet supports MASI v0.98");
		Systemoutprintln();
	}

	public synchronized boolean redoFromStart() {
		return false;
	}

	public void run() {
		// port -815 marks playback of a local file
		if (!isApplet && port==-815) {
			if ((con_file(server))==null) {
				destroy();
				return;
			}
			Systemoutprintln("Playing local file: "+server);
			getsound();
			destroy();
			return;
		} else if (ONDEMANDMODE!=null) {
			if ((con_url(ONDEMANDMODE))==null) {
				destroy();
				return;
			}
		} else {
			if (connect(server)!=1) {
				destroy();
				return;
			}
			Systemoutprintln();
		}
		getsound();
		destroy();
		return;
	}

	/**
	 * audioStream.setOffset returns the reader to use from now on, which replaces the field;
	 * audioStream must already exist, so this needs getsound to have started.
	 */
	public synchronized long setOffset(long byteLoc) {
		showStatus("Seeking...");
		reader=audioStream.setOffset(byteLoc);
		showStatus("Seeking...OK");
		return getOffset();
	}

	/**
	 * Does nothing in standalone runs; an applet prefixes each message with "Audio: ".
	 */
	public void showStatus(String s) {
		if (isApplet) super.showStatus("Audio: "+s);
	}

	/**
	 * The bytes are decoded with the platform charset and resolved against the page address.
	 * targetself replaces the current page; otherwise a separate named window opens, and only when
	 * the SHOWURL parameter is absent. Any failure is printed on screen and to standard error.
	 */
	public void showthisurl(byte url[], boolean targetself) {
		String urlstring=new String(url);
		try {
			AppletContext context=getAppletContext();
			URL currentURL=getDocumentBase();
			URL u=new URL(currentURL, urlstring);
			if (targetself)
				context.showDocument(u, "_self");
			else if (allowShowUrl)
				context.showDocument(u, "WWR2");
		} catch (Exception e) {
			Systemoutprintln("Invalid URL: "+urlstring);
			System.err.println("[wwr] Cannot show URL: "+e);
			showStatus(e+"");
		}
	}

	/**
	 * Resets the display on each call. The server comes from main, else the SERVER parameter, else
	 * the page's host, else 0.0.0.0. In an applet the port defaults to 9998, and a non-numeric
	 * PORT throws NumberFormatException.
	 */
	public void start() {
		lineIndex=0;
		lines=new String[100];

		printHeader(clientType, version);

		decomp=new decVar();

		Systemoutprintln();

		if (server==null) server=getParameter("SERVER");
		if (server==null)
			server=getDocumentBase().getHost();
		if (server==null || server.equals(""))
			server="0.0.0.0";

		String newport;

		if (isApplet) {
			ERRORURL=getParameter("ERRORURL");
			ENDURL=getParameter("ENDURL");
			port=9998;
			allowShowUrl=getParameter("SHOWURL")==null;

			if ((newport=getParameter("PORT"))!=null)
				port=Integer.parseInt(newport);
			ONDEMANDMODE=getParameter("ONDEMANDMODE");
		}

		// For this OS and Java vendor pair, it marks permanent errors and returns without starting
		// the playback thread.
		if (isApplet && osName.equals("Linux") && javaVendor.equals("Netscape Communications Corporation")) {
			Systemoutprintln();
			Systemoutprintln("Due to problems with Netscape's Java engine under Linux,");
			Systemoutprintln(name+" does not run yet. Sorry.");
			Systemoutprintln("Please use another browser!");
			Systemoutprintln();
			repaint();
			permanentErrors=true;
			showStatus("Try another web browser!");
			return;
		}

		if (isApplet && osName.equals("SunOS")) {
			Systemoutprintln();
			Systemoutprintln("WARNING: "+name+" for "+osName+" is not yet stable.");
			Systemoutprintln();
		}

		Thread.currentThread().setName(clientType+"control thread");
		thread=new Thread(this);
		thread.setName(name+"main thread");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Standalone start: a local file (port -815), an on-demand URL, or a server and port (live).
	 */
	public static void main(String args[]) {
		isApplet=false;
		server=args[0];
		if (args.length>1) port=Integer.parseInt(args[1]);
		else if (server.matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*")) ONDEMANDMODE=server;
		else port=-815;
		wwrclient client=new wwrclient();
		Frame frame=new Frame(fullName);
		frame.add(client);
		frame.setSize(520, 420);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		frame.setVisible(true);
		client.init();
		client.start();
	}

	/**
	 * Unlike destroy, this also stops the reader and the playback thread, which are null-checked
	 * because they may not exist yet.
	 */
	public void stop() {
		finished=true;
		showStatus("Audioplayer client stopped.");
		if (in != null)
			try {
				in.close();
			} catch (Exception e) {
				showStatus(e.toString());
			}
		AudioPlayer.player.stop(audioStream);
		if (reader!=null) reader.stop();
		if (thread!=null) thread.stop();
		System.gc();
		super.stop();
		
	}

}
