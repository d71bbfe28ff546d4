/*
 * Starts a console window for a lecture player from applet parameters and keeps it in a static
 * field. init builds a player container and the console on a zero-size owner frame; start runs
 * init when no console exists and then starts it. stop closes and disposes the console and clears
 * it, so a later start builds a new one.
 */
package console;

import java.applet.Applet;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.net.URL;

public class MasiApplet extends Applet {
	/** Use this boolean to enable/disable debugging.  This is used
	        for debugging only, of course. */
	protected static boolean debugging = false;
	protected static MasiConsole console = null;
	protected boolean stopped = false;
	protected boolean inited  = false;

	private static String version = "v0.99";
	private static String copyright = "Copyright (c) 2001";
	private static String authors = "A. Example, B. Example, C. Example, D. Example, E. Example, F. Example";
	private static String appName = "MASIConsole";
	
	/**
	 * Prints only while debugging is set, which init turns on when the debug parameter is "true".
	 */
	public static void debug(Object o) {
		if (debugging)
			System.err.println("[console] "+o);
	}

	public void destroy() {
		stop();
		debug("MASIConsole destroyed.");
	}

	public String getAppletInfo() {
		return appName + " " + version + " " + copyright + " " + authors;
	}

	public void init() {
		if (inited)
			return;

		inited = true;

		System.err.println(getAppletInfo());

		try {
			String lecture = getParameter("title");
			String seconds = getParameter("seconds");
			String initFile = getParameter("initFile");
			String autoPlay = getParameter("autoPlay");
			String debug = getParameter("debug");
			String x = getParameter("x");
			String y = getParameter("y");
			// One minute stays the total when seconds is missing or not a number; for example "90"
			// gives 90000.
			long total_milliSeconds = 60000;
			boolean ap = true;

			URL initUrl = null;

			if (initFile != null)
				initUrl = new URL(getDocumentBase(), initFile);

			if (initUrl == null) {
				System.err.println("[console] Please specify the parameter initFile!");
			}

			if (autoPlay != null && autoPlay.equalsIgnoreCase("false"))
				ap = false;

			if(debug!=null && debug.equals("true")){
				debugging=true;
				debug("Debug = true");
			}

			if (console != null)
				stop();

			try {
				total_milliSeconds = 1000 * Integer.parseInt(seconds);
			} catch (Exception e) {
				e.printStackTrace();
			}

			int _x, _y;

			// If either x or y is missing or not a number, both fall back to the screen centre; a
			// 1024x768 screen gives 512,384.
			try {
				_x = Integer.parseInt(x);
				_y = Integer.parseInt(y);
			} catch (Exception e) {
				Dimension screenDimension = Toolkit.getDefaultToolkit().getScreenSize() ;
				_x = screenDimension.width>>1;
				_y = screenDimension.height>>1;
			}

			MasiContainer em = new MasiContainer(this);
			em.totalMilliSeconds = total_milliSeconds;
			em.init();

			Frame f = new Frame();

			f.setLocation(_x, _y);

			f.setTitle(lecture);
			f.setSize(0, 0);

			console = new MasiConsole(f, this, initUrl, em);
			console.title = lecture;
			console.setLocation(_x, _y);
			console.setVisible(true);
			console.autoPlay = ap;
			console.init();
		} catch (Exception e) {
			// A failed init may be tried again by start.
			inited = false;
			e.printStackTrace();
		}
	}

	public void start() {
		if (console == null)
			init();

		if (console != null)
			console.start();
		stopped = false;
	}

	public void stop() {
		inited = false;
		stopped = true;

		if (console != null)
			console.close();

		if (console != null)
			console.dispose();

		console = null;
		System.gc();
	}
		
}
