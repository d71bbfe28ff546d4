package dratazo.client;

import dratazo.shared.util.Msg;

import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Point;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import masi.MASI;

/**
 * Reads the stream header, builds the frame, shows the start dialog, then hands further event
 * reading to an EventReader thread.
 */
class Client {

    public static final int ASK = 1;
    public static final int YES = 2;
    public static final int NO  = 3;

    public final static String USAGE_STRING = "usage: java dratazo.client.Client <base url> [<servername>] [<port>]";

    ClientFrame            cf;
    ClientEventHandler     ceh;
    Applet                 applet;
    // used only if FilmEventHandler is used
    MASI                   audio;
    private URL            baseUrl;
    
    BufferedReader         fromServer;
    // the source's own stream: closing it does not wait for a readLine blocked on fromServer
    InputStream            fromSource;
    
    boolean ended = false;
    

    //
    // CONSTRUCTORS
    //
        
    /**
     * @param url                 base URL for the requesting applet (the base for all sub-directories on the server)
     * @param es                  the EventSource the Client might listen to
     * @param mode                if ASK then ViewLiveDialog otherwise SenselessDialog
     * @param applet              the applet requesting the application to be started; can be null
     * @param offset              the start offset in ms, handed to the FilmEventHandler
     */
    public Client(URL url, EventSource es, int mode, Applet applet, int offset, String audioAppletName) {
	baseUrl = url;
        this.applet = applet;
	Applet a;
	// Audio is looked up only when started from an applet that names an audio applet; otherwise
	// audio stays null and the film runs without it.
	if ((applet!=null)&&(audioAppletName!=null)&&(((a=applet.getAppletContext().getApplet(audioAppletName))!=null))) {
	    try {
		// A ClassCastException here means the found applet does not implement MASI, so it is
		// dropped with a warning.
		audio = (MASI)a;
	    }
	    catch (ClassCastException cce) {
		Msg.printWarningMsg("AudioApplet not MASI compliant");
		audio = null;
	    }
	}
	Msg.printMsg("AudioApplet: "+((audio==null)?"<not found>":audio.getCopyrightInformation()));
	try {
	    // create a new BufferedReader for input from the event source
	    fromServer = new BufferedReader(new InputStreamReader(fromSource = es.getInputStream()));
	    // read the initialization values from stream
	    int width = Integer.parseInt(fromServer.readLine()); fromServer.readLine();
	    int height = Integer.parseInt(fromServer.readLine()); fromServer.readLine();
	    int virtual_height = Integer.parseInt(fromServer.readLine()); fromServer.readLine();
	    String title = fromServer.readLine(); fromServer.readLine();
	    String bg_color = fromServer.readLine(); fromServer.readLine();
	    if (applet != null) {
		// extra height when started from an applet
		height += 25;
	    }
	    cf = new ClientFrame(title, width, height, virtual_height, bg_color, this);
	    // dialog
	    switch (mode) {
	    // Only ASK offers a choice; YES and NO differ only in the logged mode.
	    case ASK:
		new ViewLiveDialog(cf).getResult();
		break;
	    case YES:
		Msg.printMsg("starting in live mode");
		try {
		    SenselessDialog sd = new SenselessDialog(cf);
		    sd.getResult();
		} catch (Exception e) {
		    Msg.printWarningMsg("" + e);
		}
		break;
	    case NO:
		Msg.printMsg("starting in on demand mode");
		try {
		    SenselessDialog sd = new SenselessDialog(cf);
		    sd.getResult();
		} catch (Exception e) {
		    Msg.printWarningMsg("" + e);
		}
		break;
	    default:
		throw new IllegalArgumentException("invalid client mode: " + mode);
	    }
	    cf.setVisible(true);
	    cf.setLocation(new Point(200, 0));	
	    cf.repaint();
	    // wait at most 2 seconds for the image graphics to be created
	    Graphics offscreen_g = null;
	    // Polls up to 20 times at 100 ms; the sleep runs before the check, so even an immediate
	    // success costs 100 ms.
	    for (int i = 0; i < 20; i++) {
		offscreen_g = cf.dp.getImageGraphics();
		try { Thread.sleep(100); } catch (InterruptedException ie) {}
		if (offscreen_g != null) {
		    break;
		}
	    }
	    if (offscreen_g == null) {
		Msg.printErrorMsg("no image graphics created");
		// Without offscreen graphics no handler or reader is started, so no events are ever
		// processed.
		ended = true;
	    } else {
		// set up ceh
		ceh = new FilmEventHandler(cf, offset, audio);
		new EventReader(this).start();
	    }
	}
	catch (IOException e) {
	    Msg.printErrorMsg("cannot open event source: " + e);
	    // cf is still null if the header read failed before the frame was built.
	    if (cf != null) {
		cf.close();
	    } else if (fromServer != null) {
		try { fromServer.close(); } catch (IOException ce) {}
	    }
	}
    }

    // 
    // PUBLIC METHODS
    //
    
    /**
     * Standalone start: replays <base url>/board/events.txt, or with a server shows its live board.
     */
    public static void main(String[] args) throws IOException {
	URL url;
	int port;
	try {
	    url = new URL(args[0]);
	    port = (args.length > 2) ? Integer.parseInt(args[2]) : 9996;
	    if (args.length > 3) {
		throw new IllegalArgumentException();
	    }
	} catch (Exception e) {
	    System.err.println(USAGE_STRING);
	    System.exit(1);
	    return;
	}
	if (args.length == 1) {
	    new Client(url, new URLSource(new URL(url, "board/events.txt")), ASK, null, 0, null);
	} else {
	    ServerSource srcsrc = new ServerSource(args[1], port);
	    new Client(url, srcsrc, ASK, null, srcsrc.getConnectionOffset(), null);
	}
    }

    public void end() { ended = true; }
    
    public URL getBaseURL() { return baseUrl; }
}
