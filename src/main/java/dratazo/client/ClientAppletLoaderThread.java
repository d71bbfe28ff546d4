/*
 * Loads an applet described at a URL and places it on a draw panel at a given position, off the
 * caller's thread. The run method parses the applet blocks found there, keeps only the first,
 * builds a stubbed applet sized by its width and height parameters, then initialises and starts
 * it. Any failure after parsing is logged with the applet's name.
 */
package dratazo.client;

import dratazo.shared.AppletForm;
import dratazo.shared.DrawPanel;
import dratazo.shared.applet.AppletStarter;
import dratazo.shared.applet.HtmlAppletBlock;
import dratazo.shared.util.Msg;

import java.applet.Applet;
import java.awt.Color;
import java.io.IOException;
import java.net.URL;

public class ClientAppletLoaderThread
extends Thread
{
	//
	// Instance-variables
	//
	private URL url;
	private DrawPanel drawPanel;
	private int x, y;

	//
	// CONSTRUCTORS
	//

	public ClientAppletLoaderThread (URL url, DrawPanel drawPanel, int x, int y)
	{
		setName ("dratazo.client.ClientAppletLoaderThread");
		// As a daemon, a loader still running does not keep the JVM alive.
		setDaemon (true);
		this.url = url;
		this.drawPanel = drawPanel;
		this.x = x;
		this.y = y;
	}

	//
	// PUBLIC METHODS
	//

	public void run ()
	{
		HtmlAppletBlock appletStub = null;
		HtmlAppletBlock [] appletStubs = null;

		try {
			appletStubs = HtmlAppletBlock.parseAnArrayOfAnHtmlAppletBlock (url);
		}
		catch (IOException e) {
			Msg.printErrorMsg ("input error " + e.getMessage( ));
			return;
		}
		// An empty parse result ends the load here with a warning.
		if (appletStubs.length == 0) {
			Msg.printWarningMsg ("zero successfully parsed applets");
			return;
		}

		appletStub = appletStubs[0];

		Applet a = null;
		try {
			a = appletStub.getAStubbedApplet ();
			// A missing or non-numeric parameter throws here and is reported by the catch below.
			int width  = Integer.parseInt (a.getParameter ("width"));
			int height = Integer.parseInt (a.getParameter ("height"));
			AppletForm af = this.drawPanel.addApplet (a, x, y, width, height);
			a.init ();     // now user code is running
			a.setBackground (Color.black);
			a.setForeground (Color.white);
			// The applet starts on its own thread, so this loader goes on to validate and set up
			// events without waiting for it.
			Thread t = new Thread (new AppletStarter (a));
			t.start ();    // now user code is running
			a.validate ();
			this.drawPanel.doAppletEventSetup (af);
		}
		catch (Throwable e) {
			// The name comes from the parsed attributes and is shown in brackets, or left empty
			// when absent.
			String nm = (String) appletStub.aHashtableOfAStringByAString_.get ("name");
			if (nm == null)
				nm = "";
			else
				nm = "[" + nm +"]";
			Msg.printErrorMsg ("on starting applet " + nm);
			e.printStackTrace( );
		}

	}
}
