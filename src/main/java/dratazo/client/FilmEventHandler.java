/*
 * Runs film playback for the client. The constructor creates a FilmThread and, when a MASI is
 * given, an AudioThread tied to it; it waits for the audio to initialise and then starts the
 * threads. Offsets are measured as film time elapsed since ft's start time, frozen at its pause
 * time while paused. Seeking forward moves that start time earlier, while seeking backward replays
 * from the beginning and then fast-forwards.
 */
package dratazo.client;

import dratazo.shared.DratazoEvent;
import dratazo.shared.util.Msg;

import java.util.Date;

import masi.MASI;

public class FilmEventHandler extends ClientEventHandler {

    FilmThread ft;
    AudioThread at;
    int offset = 0;
    
    public FilmEventHandler(ClientFrame cf, int offset, MASI m) {
	this.cf = cf;
	this.offset = offset;
	// create filmthread
	ft = new FilmThread(this);
	// set up audiothread
	if (m != null) {
	    at = new AudioThread(m, ft);
	    // Polls every 200 ms. Permanent audio errors drop the audio, and the film start time is
	    // reset afterwards so the waiting time does not count as playback.
	    if (!m.isInitFinished()) {
		Msg.printMsg("waiting for audio ...");
		while (!m.isInitFinished()) {
		    try {
			Thread.sleep(200);
		    } catch (InterruptedException e) {}
		    if (m.hasPermanentErrors()) {
			Msg.printWarningMsg("audio has permanent errors, starting without audio");
			at = null;
			break;
		    }
		    
		}
		// now set the time when the film started to the current time
		ft.setStarttime(System.currentTimeMillis());
	    } 
	    
	    if (at != null) {
		Msg.printMsg("audio OK");
	    }
	}
	ft.start();
	if (at != null) {
	    at.start();
	} 

    }
    

    /**
     * Example: at 30000 ms, going back 10000 restarts and then forwards 20000. The return value is
     * the amount requested, not the new position.
     */
    public synchronized long backwardOffset(long offset) {
	long nuofs = getOffset()-offset;
	ft.redoFromStart();
	ft.forwardOffset(nuofs);
	return offset;
    }
    
    public synchronized long forwardOffset(long offset) {
	ft.forwardOffset(offset);
	return offset;
    }
    
    public Date getAbsoluteBeginningTime() {
	return new Date(ft.absolute_starttime);
    }
    
    public int getCapabilities() {
	return 31;
    }

    public synchronized long getOffset() {
	if (ft.playing) {
	    return System.currentTimeMillis()-ft.getStarttime();
	} else {
	    return ft.getPausetime()-ft.getStarttime();
	}
    }
    
    public void handleEvent(DratazoEvent ee) {
	ft.addEvent(ee);
    }

    public boolean isInitFinished() {
	return ft.running;
    }


    public boolean isPaused() {
        return !ft.playing;
    }
    
    public synchronized boolean pause(boolean stopped) {
	ft.pause(stopped);
	return true;
    }
    
    public synchronized boolean redoFromStart() {
	ft.redoFromStart();
	return true;
    }
    
    /**
     * Example: at 5000 ms a request for 2000 gives -3000, which becomes backwardOffset(3000).
     */
    public synchronized long setOffset(long offset) {
	long real_offset = offset-getOffset();
	if (real_offset >= 0) {
	    forwardOffset(real_offset);
	} else {
	    backwardOffset(-real_offset);
	}
	return offset;
    }

}
