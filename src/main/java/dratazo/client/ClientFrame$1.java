package dratazo.client;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closing the window runs the same shutdown as the Exit menu item.
 */
final class ClientFrame$1 extends WindowAdapter
{
    private final ClientFrame frame;

    ClientFrame$1(ClientFrame frame) {
	this.frame = frame;
    }
			  
    public void windowClosing (WindowEvent e) {
	frame.close();
    }
}
