package console;

/** Periodically refreshes the console in its own thread. */
public class Updater extends Thread {
	private MasiConsole masiConsole;
	private int initCountdown = 3;
	private volatile boolean interrupted = false;

	protected volatile boolean ended = false;

	public Updater (MasiConsole console) {
		masiConsole = console;
	}
	/** The thread shall end before its next run */
	public void interrupt() {
		interrupted = true;
	}
	/** Resizes the console during the first runs and refreshes it once per second */
	public void run() {
		while (!interrupted) {
			try {
				// initSize() runs before the sleep on the first three passes only. After that,
				// refresh() runs once per second.
				if (initCountdown-- > 0) masiConsole.initSize();
				Thread.sleep(1000);
				masiConsole.refresh();
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception ends the thread. ended is still set.
				break;
			}
		}
		masiConsole.debug("Updater ended");
		ended = true;
	} // run()
} // class Updater
