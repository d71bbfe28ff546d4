/*
 * Gives tests MASI applets whose calls only record state. stub puts an applet with the given
 * parameters on a page rooted at examples/, on builds a FakeMasi with a frame duration, and
 * console starts a MasiApplet on the same context and waits for its window. Tests then read
 * offset, paused and closed, and set capabilities and errors to steer the console.
 */
package console;

import java.applet.Applet;
import java.applet.AppletContext;
import java.io.File;
import java.util.Date;
import java.util.Hashtable;

import dratazo.shared.applet.SimpleAppletContext;
import dratazo.shared.applet.SimpleAppletStub;
import masi.MASI;

/** A MASI applet of a page that records what the console asks of it; offsets count in its frames. */
public class FakeMasi extends Applet implements MASI {
	long offset;
	double frameMillis;
	/**
	 * Default capability mask; tests narrow it by assigning MASI flags.
	 */
	int capabilities = 63;
	boolean paused, closed, errors;

	/** Puts a new applet with the given parameters (name, value, ...) on a page in examples/. */
	static void stub(Applet applet, AppletContext context, String... params) throws Exception {
		Hashtable table = new Hashtable();
		table.put("codebase", "./");
		// Parameters come in name, value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2)
			table.put(params[i], params[i + 1]);
		applet.setStub(new SimpleAppletStub(applet, table, new File("examples/").toURI().toURL(), context));
	}

	static FakeMasi on(SimpleAppletContext context, String name, double frameMillis) throws Exception {
		FakeMasi m = new FakeMasi();
		m.frameMillis = frameMillis;
		stub(m, context, "name", name);
		return m;
	}

	/** Opens the console of a page holding the given applets, as MasiApplet.init does. */
	static MasiConsole console(SimpleAppletContext context, String... params) throws Exception {
		MasiApplet applet = new MasiApplet();
		stub(applet, context, params);
		applet.init();
		MasiConsole c = MasiApplet.console;
		c.refresh();
		// Polls every 20 ms until the console has been laid out at least 300 pixels wide.
		while (c.getWidth() < 300) {
			c.initSize();
			Thread.sleep(20);
		}
		return c;
	}

	public long getOffset() { return offset; }
	public long setOffset(long time) { return offset = time; }
	public int getCapabilities() { return capabilities; }
	/**
	 * Relative moves do nothing here, so any position change the tests see comes through
	 * setOffset.
	 */
	public long forwardOffset(long offset) { return 0; }
	public long backwardOffset(long offset) { return 0; }
	public String[] getTOC() { return null; }
	public long getChapterOffset(int chapter) { return 0; }
	public int getCurChapter() { return 0; }
	public long getTotalFrames() { return 0; }
	public int getVersion() { return MASIVERSION; }
	public Object exchangeData(Object obj) { return null; }
	public boolean close() { return closed = true; }
	public boolean pause(boolean paused) { return this.paused = paused; }
	public boolean isPaused() { return paused; }
	public boolean isStalled() { return false; }
	public boolean isInitFinished() { return true; }
	public boolean isFinished() { return false; }
	public boolean redoFromStart() { return false; }
	public boolean hasPermanentErrors() { return errors; }
	public long getFramesPerMilli() { return 1; }
	public double getFrameDurationMillis() { return frameMillis; }
	public Date getAbsoluteBeginningTime() { return null; }
	public String getCopyrightInformation() { return null; }
}
