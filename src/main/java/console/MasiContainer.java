package console;

import java.applet.Applet;
import java.applet.AppletContext;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import masi.MASI;

/** Controls all MASI-clients, like audio and video. Acts like one MASI-object. */
public class MasiContainer implements MASI {

	// TODO: calculating total Length:
	// One possibility is to check all MASIs.
	// Another one:  don't check the length, but use 100000 miliseconds instead,
	// or calculate the length of the longest MASI

	protected long	   totalMilliSeconds	= 100000;

	/** Vector of MASI's which were found in the document */
	Vector			   masis	   = new Vector();

	/** The MasiApplet, who created this MasiContainer */
	MasiApplet		   parent;
	/**
	 * Starts paused; setOffset and forwardOffset read this value and restore it after seeking.
	 */
	boolean			   isPaused	   = true;

	/**
	 * Set once the audio track has been added, so later init() calls do not add it again.
	 */
	private boolean	   audioTrackFound = false;

	/** bitfield of capabilities */
	int				   capabilities	   = 0xFFFFFFFF;

	public MasiContainer(MasiApplet parent) {
		this.parent = parent;
	}

	/**
	 * Seeks by the negated amount through forwardOffset; always returns 0.
	 */
	public long backwardOffset(long offset) {
		forwardOffset(-offset);
		return 0;
	}

	/**
	 * When the applet parameter "ignoreCapabilities" is exactly "true", every capability check
	 * passes.
	 */
	public boolean can(int capability) {
		// After close() there is no parent, so only the capability bits count.
		String ignoreCapabilities = parent == null ? null : parent.getParameter("ignoreCapabilities");
		if ((ignoreCapabilities != null) && (ignoreCapabilities.equals("true")))
			return true;
		if ((getCapabilities() & capability) > 0)
			return true;
		else
			return false;
	}

	/** Remove entries with permanent errors from the vector. */
	private void removeFailedClients() {
		if (masis == null)
			return;
		// Walks from the end so that removing an element does not shift the indices still to be
		// visited.
		int size = masis.size();
		while (size > 0) {
			size--;
			try {
				MASI tempMasi = (MASI) masis.elementAt(size);
				// Null entries are removed as well as clients reporting permanent errors.
				if ((tempMasi == null) || (tempMasi.hasPermanentErrors())) {
					masis.removeElementAt(size);
					debug("MASI client no." + size
							+ " has permanent errors.");
				}

			} catch (Exception e) {
				debug("Masi client no." + size + " makes problems");
			}
		}
	}

	/**
	 * The object is still usable after close, only the memory shouldn't be
	 * used anymore
	 */
	public boolean close() {
		// Failed clients are dropped first, so close() is only sent to the rest.
		removeFailedClients();
		if (masis == null) {
			parent = null;
			System.gc();
			return true;
		}
		for (int i = 0; i < masis.size(); i++) {
			MASI tempMasi = (MASI) masis.elementAt(i);
			try {
				// An exception from one client does not stop the others from being closed.
				tempMasi.close();
			} catch (Exception e) {
				debug("MASI client no." + i + " broken");
			}
		}
		parent = null;
		masis = null;
		return true;
	}

	public void debug(Object message) {
		MasiApplet.debug(message);
	}

	/**
	 * sends an Object to the MASI object, whose type the MasiContainer doesn't
	 * know. the MasiContainer simply redirects it. e.g. for keyboard-handlers.
	 */
	public Object exchangeData(Object requestIdentifier) {
		return null;
	}

	public long forwardOffset(long milliseconds) {
		removeFailedClients();
		if (!can(CANSETOFFSET)) // offset capability
			return 0;
		// The console shows buffering for the whole seek. Every client is paused while offsets
		// change, and the earlier pause state is restored afterwards.
		MasiApplet.console.buffering = true;
		boolean wasPaused = isPaused;
		pause(true);
		for (int i = 0; i < masis.size(); i++) {
			MASI tempMasi = (MASI) masis.elementAt(i);
			try {
				// Offsets are kept in client frames. With offset 100, +500 ms and 40 ms frames:
				// 100 + 12.5 = 112.5, cast to 112. A target before the start is the start.
				tempMasi.setOffset(Math.max(0, (long) (tempMasi.getOffset() + milliseconds
						/ tempMasi.getFrameDurationMillis())));
			} catch (Exception e) {
				debug("MASI client no." + i + " broken");
			}
		}
		MasiApplet.console.buffering = false;
		pause(wasPaused);
		return 0;
	}

	public Date getAbsoluteBeginningTime() {
		return null;
	}

	public int getCapabilities() {
		return capabilities;
	}

	public long getChapterOffset(int chapter) {
		debug("getChapterOffset() not good");
		return 0;
	}

	public String getCopyrightInformation() {
		return "MASIConsole (c) 2001 A. Example, B. Sample, C. Placeholder, "
				+ "D. Demo, E. Mock, F. Dummy";
	}

	/**
	 * Returns the chapter of the last client in the vector, or 0 when there is none.
	 */
	public int getCurChapter() {
		int chapter = 0;
		for (int i = 0; i < masis.size(); i++) {
			MASI tempMasi = (MASI) masis.elementAt(i);
			chapter = tempMasi.getCurChapter();
		}
		return chapter;
	}

	/**
	 * Fixed at 1 so the container's offsets and lengths count in milliseconds.
	 */
	public double getFrameDurationMillis() {
		// crap, frame durations may vary among MASIS
		return 1;
	}

	public long getFramesPerMilli() {
		return 1;
	}

	/**
	 * Converts each client's frame offset to milliseconds and keeps the largest. Example: 250
	 * frames × 40 ms = 10000 ms. Returns 0 when there are no clients.
	 */
	public long getOffset() {
		// the largest offset of all MASIs in milliseconds
		long offset = 0, tempOffset = 0;
		for (int i = 0; i < masis.size(); i++) {
			MASI tempMasi = (MASI) masis.elementAt(i);
			tempOffset = (long) (tempMasi.getOffset() * tempMasi
					.getFrameDurationMillis());
			if (tempOffset > offset)
				offset = tempOffset;
		}
		return offset;
	}

	public String[] getTOC() {
		return null;
	}

	/**
	 * Returns milliseconds. The last client with a positive length wins. A gap of more than 10000
	 * ms from the previous value is only logged. With no positive lengths, the initial 100000
	 * stays.
	 */
	public long getTotalFrames() {
		// all MASIs should have the  same length, approx.
		long tempLength;
		for (int i = 0; i < masis.size(); i++) {
			MASI tempMasi = (MASI) masis.elementAt(i);
			tempLength = (long) (tempMasi.getTotalFrames() * tempMasi
					.getFrameDurationMillis());
			debug("MASI client no. " + i + ".lengthInMilliSeconds =  "
					+ tempLength);
			if (tempLength > 0) {
				if (Math.abs(tempLength - totalMilliSeconds) > 10000)
					debug("Different length of MASI files!");
				totalMilliSeconds = tempLength;
			}
		}
		return totalMilliSeconds;
	}

	public int getVersion() {
		return MASIVERSION;
	}

	public boolean hasPermanentErrors() {
		boolean errors = false;
		for (int i = 0; i < masis.size(); i++) {
			MASI tempMasi = (MASI) masis.elementAt(i);
			errors = errors || tempMasi.hasPermanentErrors();
		}
		return errors;
	}

	/** Collects the audio track and all MASI applets of the document */
	protected void init() {
		AppletContext context = this.parent.getAppletContext();
		if (context == null) {
			System.err.println("getAppletContext()=null!");
			return;
		}
		if (!audioTrackFound && parent.getParameter("audioTrack") != null) {
			try {
				// Set before the URL is built, so a malformed parameter is not retried on later
				// calls.
				audioTrackFound = true;
				URL audioURL = new URL(parent.getDocumentBase(), parent
						.getParameter("audioTrack"));
				masis.addElement(new MasiTestInstance(audioURL, context));
				System.err.println("[console] Found audio track "
						+ parent.getParameter("audioTrack"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		System.err.println("[console] Searching for applets");

		Enumeration enumeration = null;
		if (masis.size() > 0)
			debug("There have already been found Applets");
		try {
			enumeration = context.getApplets();
		} catch (Exception e) {
			debug("No Applets yet");
		}
		if (enumeration == null) {
			System.err.println("No Applets Found");
			return;
		}
		Applet newApplet;
		Class[] theInterfaces;
		while (enumeration.hasMoreElements()) {
			newApplet = (Applet) enumeration.nextElement();
			// getInterfaces() lists only interfaces the class itself declares. Matching is by
			// name, not instanceof. Applets found by an earlier call are not added again.
			theInterfaces = newApplet.getClass().getInterfaces();
			for (int i = 0; i < theInterfaces.length; i++) {
				if (theInterfaces[i].getName().equals("masi.MASI") && !masis.contains(newApplet)) {
					masis.addElement(newApplet);
					System.err.println("[console] Found MASI Applet : "
							+ newApplet.getParameter("Name"));
				}
			}
		}
		if (masis.size() >= 1) {
			// isInitFinished() blocks until every client has finished loading.
			if (this.isInitFinished())
				System.err.println("[console] Ready!");
			else
				System.err.println("[console] No Applets found");
			updateCapabilities();
		}
	}

	/**
	 * Browses through MASIs, updates MasiContainer's capabilities so that they
	 * match all of its fused MASI's.
	 */
	private void updateCapabilities() {
		// Capabilities are ANDed, so only bits shared by all clients survive. Bits once cleared
		// are never set again.
		removeFailedClients();
		if (masis.size() < 1)
			return;
		MASI tempMasi = null;
		for (int i = 0; i < masis.size(); i++) {
			tempMasi = (MASI) masis.elementAt(i);
			try {
				capabilities = capabilities & (tempMasi.getCapabilities());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * True only when every client has finished. An empty container counts as finished.
	 */
	public boolean isFinished() {
		boolean finished = true;
		for (int i = 0; i < masis.size(); i++) {
			MASI tempMasi = (MASI) masis.elementAt(i);
			finished = finished && tempMasi.isFinished();
		}
		return finished;
	}

	/** checks, if all MASIs have finished loading */
	public boolean isInitFinished() {
		removeFailedClients();
		boolean finished = true;
		// Busy-waits without sleeping. Clients with permanent errors are skipped on every pass, so
		// a client failing during the wait stops blocking it.
		while (true) {
			finished = true;
			for (int i = 0; i < masis.size(); i++) {
				MASI tempMasi = (MASI) masis.elementAt(i);
				if (!tempMasi.hasPermanentErrors()) {
					finished = finished && tempMasi.isInitFinished();
				}
			}
			if (finished)
				break;
		}
		// The result reports whether any clients remain, not the loading state.
		if (masis.size() > 0)
			return true;
		else
			return false;
	}

	public boolean isPaused() {
		return isPaused;
	}

	public boolean isStalled() {
		return false;
	}

	/**
	 * Needs offset, chapter switch and chapter detection. Only the first client is moved.
	 */
	public void nextChapter() {
		removeFailedClients();
		// offset, chapter switch and chapter detection capabilities
		if (!(can(CANSETOFFSET) && can(CANGETCHAPTEROFFSET) && can(CANGETCURCHAPTER)))
			return;
		MasiApplet.console.buffering = true;
		MASI tempMasi;
		// only the first MASI is moved
		int i = 0;
		if (i < masis.size()) {
			tempMasi = (MASI) masis.elementAt(i);
			try {
				tempMasi.setOffset(tempMasi
						.getChapterOffset(tempMasi.getCurChapter() + 1));
			} catch (Exception e) {
				debug("MASI client no." + i + " broken");
			}
		}
		MasiApplet.console.buffering = false;
	}

	/**
	 * Without the pause capability, returns false and changes nothing. Otherwise returns the new
	 * state. Client exceptions are only logged.
	 */
	public boolean pause(boolean pause) {
		removeFailedClients();
		if (!can(CANPAUSE)) // pause capability
			return false;
		if (masis == null)
			return true;
		isPaused = pause;
		for (int i = 0; i < masis.size(); i++) {
			MASI tempMasi = (MASI) masis.elementAt(i);
			try {
				tempMasi.pause(pause);
			} catch (Exception e) {
				debug("MASI client no." + i + " is broken.");
			}
			// for every MASI of the containter, even synchronisation.
			// this is a problem for audio, which can't be started with a specified
			// offset,
			// because this would change the time, where it is started.
			// Solution: A MASI has to make, what it can do: For audio "true" means
			// adapting the
			// startposition, for video could be something else.
			// Then all MASI's will have the same startTime
		}
		return isPaused;
	}

	/**
	 * Moves every client. Exceptions from clients are not caught here.
	 */
	public void previousChapter() {
		removeFailedClients();
		// offset, chapter switch and chapter detection capabilities
		if (!(can(CANSETOFFSET) && can(CANGETCHAPTEROFFSET) && can(CANGETCURCHAPTER)))
			return;

		MasiApplet.console.buffering = true;
		MASI tempMasi;
		for (int i = 0; i < masis.size(); i++) {
			tempMasi = (MASI) masis.elementAt(i);
			tempMasi.setOffset(tempMasi.getChapterOffset(tempMasi
					.getCurChapter() - 1));
		}
		MasiApplet.console.buffering = false;
	}

	/**
	 * Leaves the container paused at offset 0.
	 */
	public boolean redoFromStart() {
		pause(true);
		setOffset(0);
		return true;
	}

	public long setOffset(long milliseconds) {
		removeFailedClients();
		if (!can(CANSETOFFSET)) // offset capability
			return 0;
		MasiApplet.console.buffering = true;
		boolean wasPaused = isPaused;
		pause(true);
		for (int i = 0; i < masis.size(); i++) {
			MASI tempMasi = (MASI) masis.elementAt(i);
			try {
				// Milliseconds become client frames: 10000 ms with 40 ms frames gives offset 250.
				tempMasi.setOffset((long) (milliseconds /
						tempMasi.getFrameDurationMillis()));
			} catch (Exception e) {
				debug("MASI client no." + i + " broken");
			}
		}
		MasiApplet.console.buffering = false;
		pause(wasPaused);
		return 0;
	}
}
