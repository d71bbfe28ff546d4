package dratazo.client;

import dratazo.shared.util.Msg;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Main window with the draw panel and a vertical scrollbar; screen_clipping_option decides whether
 * server or user scrolling moves the view.
 */
public class ClientFrame
    extends Frame
    implements ActionListener, AdjustmentListener
{
    // global constant for screen_clipping_option
    public final static int ALWAYS  = 1;  
    /**
     * ALWAYS follows only server offsets, CHANGES applies both server and user scrolling, and OWN
     * keeps the user's position.
     */
    public final static int CHANGES = 2;  
    public final static int OWN     = 3;  

    // instance variables set by Client
    int width, height;         // the screen size for the form plus the scroll bar and maybe an extra applet row
    int virtual_height;        // the virtual height of the form
    String bg_color;           
    ClientMenuBar menuBar;     // for screen clipping options
    PassiveDrawPanel dp;       // for displaying forms
    Scrollbar sb;              // scrollbar for displaying screen clipping
    ScreenClippingListener scl;      // the listener for changes in the screen clipping management
    int screen_clipping_option = CHANGES;
    int server_offset;         // the last scrolling offset received from server
    Client client;

    //
    // CONSTRUCTORS
    //

    public
	ClientFrame (String title,
		     int width, int height,
		     int virtual_height,
		     String bg_color,
		     Client client)
    {
	super (title);
	this.width          = width;
	this.height         = height;
	this.virtual_height = virtual_height;
	this.bg_color       = bg_color;
	this.client         = client;

	scl = new ScreenClippingListener(this);

	this.setName ("Client");
	this.menuBar = new ClientMenuBar (this);
	this.setMenuBar (this.menuBar);

	setLayout (new BorderLayout ());

	// for the main frame
	this.setSize (width, height);
	this.setResizable (false);

	// drawpanel
	this.dp = new PassiveDrawPanel (width, height, bg_color);
	add ("Center", dp);
	// scrollbar
	this.sb = new Scrollbar (Scrollbar.VERTICAL, 0, height, 0, virtual_height);
	this.sb.setEnabled (true);
	// A page step is 90% of the height and a unit step 10%, e.g. 540 and 60 for height 600.
	this.sb.setBlockIncrement (9 * height/10);
	this.sb.setUnitIncrement (height/10);
	add ("East", this.sb);
	this.sb.addAdjustmentListener (this);
	
	this.addWindowListener (new WindowCloser ());

	this.dp.repaint();
    }

    // 
    // PUBLIC METHODS
    //

    public void actionPerformed (ActionEvent e)
    {
	String c = e.getActionCommand();
	if (c.equals ("Exit")) {
	    close ();
	} else {
	    Msg.printWarningMsg ("unknown command '" + c + "'"); 
	}
    }

    public void adjustmentValueChanged (AdjustmentEvent e)
    {
	// sets the new offset value.
	if (this.screen_clipping_option != ALWAYS) {
	    this.dp.setOffset (e.getValue(), true);
	} else if (this.screen_clipping_option == ALWAYS) {
	    // In server-controlled mode user drags are undone by snapping the bar back to the panel's
	    // offset.
	    this.sb.setValue (dp.getOffset());
	}
    }

    public void close () 
    {
	// Run standalone, closing exits the JVM; the steps below run only when hosted by an applet.
	if (client.applet == null)
	    System.exit (0);

	// A failure closing the stream is ignored so the frame is still disposed.
	try {
	    client.fromSource.close();
	} catch (Throwable e) {
	}
	this.dispose();

	// Only a film handler owns threads to stop; its audio thread exists only when audio was found.
	if (client.ceh instanceof FilmEventHandler) {
	    FilmEventHandler feh = (FilmEventHandler) client.ceh;
	    feh.ft.end();
	    if (feh.at != null)
		feh.at.end();
	}
    }

    public void setScreenClippingOption (String option)
    {
	// Labels must match the ClientMenuBar checkbox labels exactly; any other string throws.
	if (option.equals ("Server controlled")) {
	    this.screen_clipping_option = ALWAYS;
	    this.sb.setValue (server_offset);
	    this.dp.setOffset (server_offset, true);
	} else if (option.equals ("Combined")) {
	    this.screen_clipping_option = CHANGES;
	} else if (option.equals ("User controlled")) {
	    this.screen_clipping_option = OWN;
	} else {
	    throw new IllegalArgumentException ("option " + option + " unknown");
	}
    }

    /**
     * Closing the window runs the same shutdown as the Exit menu item.
     */
    private final class WindowCloser extends WindowAdapter
    {
	public void windowClosing (WindowEvent e) {
	    close();
	}
    }
}
