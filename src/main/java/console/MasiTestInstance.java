package console;

import java.applet.AppletContext;
import java.applet.AudioClip;
import java.net.URL;
import java.util.Date;

import masi.MASI;

/**
 * Wraps one AudioClip as a MASI client. Only pause and play act. Position, length and chapter
 * queries all return 0 or null.
 */
public class MasiTestInstance implements MASI {

	private AudioClip audioClip;
	private boolean	paused;

	public MasiTestInstance(URL audioURL, AppletContext context) {
		try {
			// If loading throws, audioClip stays null.
			audioClip = context.getAudioClip(audioURL);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see masi.MASI#backwardOffset(long)
	 */
	public long backwardOffset(long milliseconds) {
		return 0;
	}

	/** @see masi.MASI#close() */
	public boolean close() {
		// The container ignores this return value.
		return false;   // couldn't close
	}

	/** @see masi.MASI#exchangeData(Object) */
	public Object exchangeData(Object requestIdentifier) {
		// nothing special yet
		return null;
	}

	/* (non-Javadoc)
	 * @see masi.MASI#forwardOffset(long)
	 */
	public long forwardOffset(long milliseconds) {
		return 0;
	}

	/* (non-Javadoc)
	 * @see masi.MASI#getAbsoluteBeginningTime()
	 */
	public Date getAbsoluteBeginningTime() {
		return null;
	}

	/* (non-Javadoc)
	 * @see masi.MASI#getCapabilities()
	 */
	public int getCapabilities() {
		// audio and pause capabilities
		return 40;
		// e.g. chapter switch CAN be implemented, but it has to be implemented in the
		// audio container.
	}

	/* (non-Javadoc)
	 * @see masi.MASI#getChapterOffset(int)
	 */
	public long getChapterOffset(int chapterNr) {
		return 0;
	}

	/* (non-Javadoc)
	 * @see masi.MASI#getCopyrightInformation()
	 */
	public String getCopyrightInformation() {
		return null;
	}

	/* (non-Javadoc)
	 * @see masi.MASI#getCurChapter()
	 */
	public int getCurChapter() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see masi.MASI#getFrameDurationMillis()
	 */
	public double getFrameDurationMillis() {
		// A duration of 0 makes this client count as 0 ms in the container's getOffset and
		// getTotalFrames.
		return 0;
	}

	/* (non-Javadoc)
	 * @see masi.MASI#getFramesPerMilli()
	 */
	public long getFramesPerMilli() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see masi.MASI#getOffset()
	 */
	public long getOffset() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see masi.MASI#getTOC()
	 */
	public String[] getTOC() {
		return null;
	}

	/* (non-Javadoc)
	 * @see masi.MASI#getTotalFrames()
	 */
	public long getTotalFrames() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see masi.MASI#getVersion()
	 */
	public int getVersion() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see masi.MASI#hasPermanentErrors()
	 */
	public boolean hasPermanentErrors() {
		// A clip that failed to load is a permanent error, so removeFailedClients() drops this client.
		return audioClip == null;
	}

	/* (non-Javadoc)
	 * @see masi.MASI#isFinished()
	 */
	public boolean isFinished() {
		return false;
	}

	/* (non-Javadoc)
	 * @see masi.MASI#isInitFinished()
	 */
	public boolean isInitFinished() {
		// Always true, so the container's wait in isInitFinished() never blocks on this client.
		return true;
	}

	/* (non-Javadoc)
	 * @see masi.MASI#isPaused()
	 */
	public boolean isPaused() {
		return paused;
	}

	/* (non-Javadoc)
	 * @see masi.MASI#isStalled()
	 */
	public boolean isStalled() {
		return false;
	}

	/* (non-Javadoc)
	 * @see masi.MASI#pause(boolean)
	 */
	public boolean pause(boolean pause) {
		paused = pause;
		// AudioClip.play() restarts from the beginning, so resuming does not continue where stop()
		// left off.
		if (!pause)
			audioClip.play();
		if (pause)
			audioClip.stop();
		return true;
	}

	/* (non-Javadoc)
	 * @see masi.MASI#redoFromStart()
	 */
	public boolean redoFromStart() {
		// not supported
		return false;
	}

	/* (non-Javadoc)
	 * @see masi.MASI#setOffset(long)
	 */
	public long setOffset(long milliseconds) {
		return 0;
	}

}
