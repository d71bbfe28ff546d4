package dratazo.client;

import dratazo.shared.DratazoEvent;
import dratazo.shared.util.Msg;

import java.io.IOException;

/**
* Reads events from the client's server connection. Each event
* arrives as two lines, its name and its timestamp; it is wrapped
* in an DratazoEvent and handed to the client's event handler.
*/

public class EventReader extends Thread {
	
  Client client;
  
  public EventReader(Client client) {
    setName("dratazo.client.EventReader");
    setDaemon(true);
    this.client = client;
  }
  
  /**
  * Runs until the client ends or the connection is closed,
  * passing each received event on to the client's event handler.
  */
  public void run() {
    
    String eventName;
    
    try {
	// client.ended is checked only between events. A reader blocked in readLine notices the end
	// only when the next line arrives or the stream closes.
	while (!client.ended && 
	       (eventName = client.fromServer.readLine()) != null) {
	    long timestamp = Long.parseLong(client.fromServer.readLine());
	    client.ceh.handleEvent(new DratazoEvent(eventName, 
							   timestamp));
	    // short pause after each event
	    try {
		// Sleeping and yielding after each event gives other threads a turn during a burst of
		// events.
		sleep(1);
		yield();
	    }
	    catch (InterruptedException e) {
	    }
	}
	Msg.printMsg("connection to server closed");
	
    }catch (IOException e) {
      Msg.printErrorMsg("eventReader - "+e);
    }
  }
}
