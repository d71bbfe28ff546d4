package dratazo.client;

import dratazo.shared.DratazoEvent;
import dratazo.shared.Parser;

import java.util.Vector;

/**
 * Plays events in order against a clock where film time is now minus starttime. Moving starttime
 * earlier skips ahead.
 */
public class FilmThread extends Thread {
    
    // Properties
    // ----------

    FilmEventHandler feh;

    long absolute_starttime;
    private long starttime = -1;
    Vector events = new Vector();
    int next_event = 0;
    protected boolean running = false;

    boolean playing = true;
    private long pausetime;

    boolean ended = false;
    boolean reseted = false;

    // Methods
    // -------

    public FilmThread(FilmEventHandler feh) {
	starttime = System.currentTimeMillis();
	setName("dratazo.client.FilmThread");
	setDaemon(true);
	this.feh = feh;
	absolute_starttime = starttime;
    }

    public synchronized void addEvent(DratazoEvent ee) {
	events.addElement(ee);
	if (events.size() > next_event) {
	    notify();
	}
    }

    public void delayStarttime(long nuofs) {
	starttime += nuofs;
    }

    public synchronized void end() {
	ended = true;
	notify();
    }
    
    public synchronized void forwardOffset(long nuofs) {
	starttime -= nuofs;
	notify();
    }

    public long getPausetime() {
	return pausetime;
    }
    
    public long getStarttime() {
	return starttime;
    }
    
    public void pause(boolean stopped) {
	if (stopped && playing) {
	    playing = false;
	    pausetime = System.currentTimeMillis();
	} else if (!stopped && !playing) {
	    // Resuming shifts starttime by the paused duration, so film time continues where it
	    // stopped. Example: a 4000 ms pause adds 4000.
	    starttime += System.currentTimeMillis()-pausetime;
	    playing = true;
	}
    }

    public synchronized void redoFromStart() {
	feh.cf.dp.redoFromStart();
	// a paused film stands at the new start until it plays again
	pausetime = starttime = System.currentTimeMillis();
	absolute_starttime = starttime;
	// Replay restarts at the first stored event. reseted makes run() drop the event it is
	// currently waiting on.
	next_event = 0;
	reseted = true;
	notify();
    }

    public void run() {
	
	DratazoEvent ee;
	long wait;
	boolean synced = true;
	boolean resynced = false;

	running = true;

	while (!ended) {
	    synchronized (this) {
		while (events.size() <= next_event) {
		    if (!synced) {
			feh.cf.dp.repaint();
		    }
		    try {
			// The wait is timed so that ended is rechecked at least every 100 ms, even without a
			// notify.
			wait(100);
		    } catch (InterruptedException e) {
		    }
		    if (ended) return;
		}
		ee = (DratazoEvent)events.elementAt(next_event++);
		// a reset that came while no event was waiting has nothing to drop
		reseted = false;
	    }
	    while (!ended) {
		synchronized (this) {
		    if (reseted) {
			reseted = false;
			break;
		    }
		    if (playing) {
			// Example: timestamp 5000, 3000 ms elapsed and feh.offset 0 give a wait of 2000.
			wait = ee.getTimeStamp()-
			    ((System.currentTimeMillis()-starttime)+feh.offset);
		    } else {
			// pausetime-starttime is like a timestamp
			wait = ee.getTimeStamp()-
			    ((pausetime-starttime)+feh.offset);
		    }
		    if (wait > 0) {
			if (!synced) {
			    feh.cf.dp.repaint();
			}
			try {
			    // If forwardOffset, redoFromStart or end wakes this early, the loop recomputes the
			    // wait.
			    wait(wait);
			} catch (InterruptedException e) {
			}
			continue;
		    } else {
			boolean oldsynced = synced;
			// An event more than 1000 ms late is handled unsynced. Repainting resumes once
			// playback catches up (after this event, which is then in the image too) or runs out
			// of events.
			synced = (wait > -1000);
			resynced = !oldsynced && synced;
		    }
		}
		if (ended) return;
		feh.handleEvent(Parser.parseEvent(ee.getString()), synced);
		if (resynced) {
		    feh.cf.dp.repaint();
		}
		break;
	    }
	}
    }

    public void setStarttime(long starttime) {
	this.starttime = starttime;
    }
}
