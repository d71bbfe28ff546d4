package dratazo.client;

import masi.MASI;

/**
 * Periodically resyncs the film clock to audio progress and wakes the FilmThread; as a daemon it
 * never keeps the JVM alive on its own.
 */
public class AudioThread
  extends Thread
{
    private MASI         audio;
    private FilmThread filmThread;
    public  static final int WAIT_TIME = 5000;
    volatile boolean ended = false;

    //
    // CONSTRUCTORS
    //
    
    public AudioThread(MASI audio, FilmThread filmThread)
    {
	setName("dratazo.client.AudioThread");
	setDaemon(true);
	this.filmThread = filmThread;
	this.audio      = audio;
    }
    
    //
    // PUBLIC METHODS
    //

    public void end()
    { 
	ended = true;
    }

    public void run()
    {
	while (!ended) {
	    // a paused film keeps its time; resuming adds the paused span to starttime itself
	    if (filmThread.playing) synchronized (filmThread) {
		long dt = System.currentTimeMillis() - filmThread.getStarttime();
		long audioMillisPlayed = 
		    (long) (audio.getOffset() * audio.getFrameDurationMillis());
		// Delays the film start by elapsed time minus audio played, e.g. 10000 ms elapsed and 9000
		// ms played delays it by 1000 ms.
		filmThread.delayStarttime(dt - audioMillisPlayed);
		// notify the FilmThread that it can go for the next display-loop
		filmThread.notify();
	    }	
	    try {
	    	sleep(WAIT_TIME);
	    }
	    catch (InterruptedException e) {
	    }
	}
    }   
    
}
