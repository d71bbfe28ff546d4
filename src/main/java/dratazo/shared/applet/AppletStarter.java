/*
 * Adapts an applet to Runnable, so a thread or executor can start it.
 */
package dratazo.shared.applet;

import java.applet.Applet;

/**
 Runnable that starts an applet
*/

public class AppletStarter implements Runnable 
{
	Applet applet;

	public AppletStarter(Applet applet)
	{  this.applet = applet;
	}

	 /**
	  * Each call invokes start() on the held applet again.
	  */
	 public void run()
	{  applet.start(); 
	}
}
