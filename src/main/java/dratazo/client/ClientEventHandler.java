package dratazo.client;

import dratazo.shared.AppletForm;
import dratazo.shared.DratazoEvent;
import dratazo.shared.Line;
import dratazo.shared.StringCoder;
import dratazo.shared.Text;
import dratazo.shared.Toolkit;
import dratazo.shared.util.Msg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import masi.MASI;

/**
 * Turns server event lines, split into words, into changes on the frame's draw panel. In player
 * mode lines and text are also painted on screen, not only into the offscreen image. MASI methods
 * get fixed defaults here; timing and playback come from subclasses.
 */
public abstract class ClientEventHandler
    implements MASI
{
    ClientFrame cf;

    //
    // PRIVATE METHODS
    //


    private
	boolean handleAppletEvent (String [] words,
				   boolean in_player_mode)
    {
	// Anything other than Mouse or Action returns false, so handleEvent logs it as unknown.
	if (words[1].equals ("Mouse"))
	    handleMouse (words, in_player_mode);
	else if (words[1].equals ("Action"))
	    handleAction (words, in_player_mode);
	else
	    return false;
	return true;
    }

    private void handleAction (String [] words,
			       boolean in_player_mode)
    {
	// "AppletEvent" "Action" <index of applet form> <event type> <action command> <modifiers> [<component name>$]* <component name>

	// read the information from the word array
	int applet_idx = Integer.parseInt (words[2]);
	int event_id = Integer.parseInt (words[3]);
	String actionCommand = StringCoder.decode (words[4]);
	int modifiers = Integer.parseInt (words[5]);
	StringBuffer sb = new StringBuffer ("");
	// Component names are joined with "$" into the key of the form's component table, e.g. "Panel"
	// and "Button" give "Panel$Button". With exactly six words the key is empty.
	for (int i = 6; i < words.length - 1; i++) {
	    sb.append (StringCoder.decode (words[i]) + "$");
	}
	if (words.length > 6) {
	    sb.append (StringCoder.decode (words[words.length - 1]));
	}

	// while the applet form with this index doesn't exist yet, sleep for a second
	// so that the corresponding AppletForm is created
	while (AppletForm.applets.size() <= applet_idx) 
	    try { Thread.sleep (1000); } catch (InterruptedException ie) {}

	//   get AppletForm; get component by sequence of component names and dispatch
	// ActionEvent to corresponding component
	Component component = null;
	// get component
	String componentName = sb.toString();
	// An unknown component name drops the event with only a debug message.
	if ((component = (Component) ((AppletForm) AppletForm.applets.elementAt (applet_idx)).ht.get (componentName)) == null) {
	    Msg.printDebugMsg ("lost event: [src=" + componentName + ";id=" + event_id + ";action=" + actionCommand + ";mod=" + modifiers + "]");
	    return;
	}
	// dispatch
	component.dispatchEvent (new ActionEvent (component, event_id, actionCommand, modifiers));
    }

    private void handleMouse (String [] words,
			      boolean in_player_mode)
    {
	// "AppletEvent" "Mouse" <index of applet form> <event type> <modifiers> <x> <y> <click count> <popup trigger> [<component name>$]* <component name>

	// read the information from the word array
	int applet_idx = Integer.parseInt (words[2]);
	int event_id = Integer.parseInt (words[3]);
	int modifiers = Integer.parseInt (words[4]);
	int x = Integer.parseInt (words[5]);
	int y = Integer.parseInt (words[6]);
	int click_count = Integer.parseInt (words[7]);
	// Anything other than "true", ignoring case, parses as false.
	boolean popup_trigger = (new Boolean (words[8])).booleanValue();
	//   get AppletForm; get component by sequence of component names and dispatch
	// MouseEvent to corresponding component
	Component component = null;
	// get component
	StringBuffer sb = new StringBuffer ("");
	// Names start at word 9 here and, unlike in handleAction, are used without StringCoder
	// decoding.
	for (int i = 9; i < words.length - 1; i++) {
	    sb.append (words[i] + "$");
	}
	if (words.length > 9) {
	    sb.append (words[words.length - 1]);
	}
	// while the applet form with this index doesn't exist yet, sleep for a second
	// so that the corresponding AppletForm is created
	while (AppletForm.applets.size() <= applet_idx)
	    try { Thread.sleep (1000); } catch (InterruptedException ie) {}
	//    get the component
	String componentName = sb.toString();
	// The wait above has no time limit; this thread stays there until the loader adds the form
	// with that index.
	component = (Component) ((AppletForm) AppletForm.applets.elementAt (applet_idx)).ht.get (componentName);
	if (component == null) {
	    Msg.printDebugMsg ("lost event: [src=" + componentName + ";id=" + event_id + "]");
	    return;
	}
	// dispatch
	component.dispatchEvent (new MouseEvent (component, event_id, System.currentTimeMillis(), 
						 modifiers, x, y, click_count, popup_trigger));
    }

    //
    // PUBLIC METHODS
    //

    public abstract void handleEvent (DratazoEvent e);
   
    /**
     * Dispatches on words[0]; unknown kinds and unknown subkinds are logged with all words joined
     * by "$".
     */
    public void handleEvent (String [] words,
			     boolean in_player_mode)
    {
	boolean ok = true;
	if (words[0].equals ("Form")) {
	    ok = handleForm (words, in_player_mode);
	} else if (words[0].equals ("Scrollbar")) {
	    handleScrollbar (words, in_player_mode);
	} else if (words[0].equals ("RemoveAll")) {
	    cf.dp.removeAllForms (in_player_mode);
	} else if (words[0].equals ("Undo")) {
	    cf.dp.undo (in_player_mode);
	} else if (words[0].equals ("Redo")) {
	    cf.dp.redo (in_player_mode);
	} else if (words[0].equals ("VirtualHeight")) {
	    // Widens the scroll range so the user can reach the new virtual height.
	    cf.virtual_height = Integer.parseInt (words[1]);
	    cf.sb.setMaximum (cf.virtual_height);
	} else if (words[0].equals ("AppletEvent")) {
	    ok = handleAppletEvent (words, in_player_mode);
	} else if (words[0].equals ("Text")) {
	    ok = handleTextEvent (words, in_player_mode);
	} else {
	    ok = false;
	}

	if (!ok) {
	    StringBuffer sb = new StringBuffer ("");
	    for (int i = 0; i < words.length; i++) {
		sb.append (words[i] + "$");
	    }
	    Msg.printErrorMsg ("unknown event: " + sb);
	}
    }


    private boolean handleForm (String [] words,
				boolean in_player_mode)
    {
	if (words[1].equals ("Line")) {
	    handleLine (words, in_player_mode);
	} else if (words[1].equals ("Image")) {
	    handleImage (words, in_player_mode);
	} else if (words[1].equals ("Applet")) {
	    handleApplet (words, in_player_mode);
	} else if (words[1].equals ("Text")) {
	    handleText (words, in_player_mode);
	} else {
	    return false;
	}
	return true;
    }

 
    private void handleApplet (String [] words,
    			       boolean in_player_mode)
    {
	// "Form" "Applet" <filename> <x> <y>
   	try {
	    // The file name is resolved against the base URL under applets/; if the base does not end
	    // in "/", its last path segment is replaced.
	    URL appletUrl = new URL (cf.client.getBaseURL (), "applets/" + words[2]);
	    int applX = Integer.parseInt (words[3]);
	    int applY = Integer.parseInt (words[4]);
	    // Parsing the applet page runs on its own thread so event handling is not blocked by the
	    // download.
	    ClientAppletLoaderThread loader = new ClientAppletLoaderThread (appletUrl, cf.dp, applX, applY);
	    loader.start ();
	}
	catch (MalformedURLException e) {
	    Msg.printErrorMsg ("invalid URL " + cf.client.getBaseURL () + "/applets/" + words[2]);
	}
    }
 

    private void handleImage (String [] words,
     			      boolean in_player_mode)
    {
	// "Form" "Image" <filename> <x> <y>
	try {
	    URL imageUrl = new URL (cf.client.getBaseURL (), "images/" + words[2]);
	    int x = Integer.parseInt (words[3]);
	    int y = Integer.parseInt (words[4]);
	    Image i = Toolkit.toolkit.getImage (imageUrl);
	    cf.dp.addImage (i, x, y);
	}
	catch (MalformedURLException e) {
	    Msg.printErrorMsg ("invalid URL " + cf.client.getBaseURL () + "/images/" + words[2]);
	}
    }


    private void handleLine (String [] words,
    			     boolean in_player_mode)
    {
	// "Form" "Line" <x start> <y start> <x end> <y end> <color code> <line width>
	int x_start = Integer.parseInt (words[2]);
	int y_start = Integer.parseInt (words[3]);
	int x_end = Integer.parseInt (words[4]);
	int y_end = Integer.parseInt (words[5]);
	// Color(int) reads packed 0xRRGGBB with full opacity, e.g. 16711680 gives red.
	Color c = new Color (Integer.parseInt (words[6]));
	int width = Integer.parseInt (words[7]);
	Line l = new Line (x_start, y_start, x_end, y_end, c, width);
	// In player mode the line is also drawn on screen at once; it is always drawn into the
	// offscreen image and kept as a form.
	if (in_player_mode) {
	    cf.dp.drawLine (x_start, y_start, x_end, y_end, c, width);
	}
	cf.dp.drawLine (x_start, y_start, x_end, y_end, c, width, cf.dp.getImageGraphics ());
	cf.dp.addForm (l);
    }


    private void handleText (String [] words,
    			     boolean in_player_mode)
    {
	String txt = StringCoder.decode (words[2]);  
	int x = Integer.parseInt (words[3]);
	int y = Integer.parseInt (words[4]);
	Color color = new Color (Integer.parseInt (words[5]));
	int size = Integer.parseInt (words[6]);
	int cursor = Integer.parseInt (words[7]);
	Text t = new Text (txt, x, y, color, size, cf.dp);
	// move the cursor back from the end to the transmitted position
	int steps = t.getCursorIdx() - cursor;
	for (int i = 0; i < steps; i++) {
	    t.cursorToLeft();
	}
	// Later Text events act on currentText, so it has to be set here before any End, Char or
	// cursor event for this text.
	cf.dp.currentText = t;

	if (in_player_mode)
	    t.paint (cf.dp, cf.dp.getGraphics());

	t.paint (cf.dp, cf.dp.getImageGraphics ());
	// the open text shows its cursor, which later Text events toggle
	cf.dp.paintCursor (t);
	cf.dp.addForm (t);
    }

    private
	void handleScrollbar (String [] words,
			      boolean in_player_mode)
    {
	int val = Integer.parseInt (words[1]);
	// The server offset is stored even in user-controlled mode, so switching to server control can
	// jump back to it.
	cf.server_offset = val;
	// OWN keeps the user's view; otherwise the panel follows the server, and the scrollbar moves
	// only in player mode.
	if (cf.screen_clipping_option != ClientFrame.OWN) {
	    if (in_player_mode)
		cf.sb.setValue (val);
	    cf.dp.setOffset (val, in_player_mode);
	}
    }

    private
	boolean handleTextEvent (String [] words,
				 boolean in_player_mode)
    {
	// All text events act on currentText, which a preceding Form Text event sets.
	if (words[1].equals ("End")) {
	    cf.dp.paintCursor (cf.dp.currentText);
	    cf.dp.currentText.close ();
	    // the screen cursor is drawn one pixel off the image's on Linux, so the screen is
	    // refreshed from the image, which no longer has one
	    cf.dp.repaint ();
	} else if (words[1].equals ("Backspace")) {
	    cf.dp.paintCursor (cf.dp.currentText);
	    cf.dp.currentText.backspace ();
	    // the redrawn image brings the cursor at its new place
	    cf.dp.resetImage ();
	    cf.dp.repaint ();
	} else if (words[1].equals ("Left")) {
	    cf.dp.paintCursor (cf.dp.currentText);
	    cf.dp.currentText.cursorToLeft ();
	    cf.dp.paintCursor (cf.dp.currentText);
	} else if (words[1].equals ("Right")) {
	    cf.dp.paintCursor (cf.dp.currentText);
	    cf.dp.currentText.cursorToRight ();
	    cf.dp.paintCursor (cf.dp.currentText);
	} else if (words[1].equals ("Char")) {
	    // Read before addChar: an insert mid-text needs a full image repaint, while an append only
	    // draws the new character.
	    boolean notAtEnd = !cf.dp.currentText.cursorIsAtEnd ();
	    cf.dp.paintCursor (cf.dp.currentText);
	    // note the decoding of the string character
	    cf.dp.currentText.addChar (StringCoder.decode (words[2]).charAt (0));
	    if (notAtEnd) {
		cf.dp.resetImage ();
		cf.dp.repaint ();
	    } else {
		cf.dp.writeLeftChar (cf.dp.currentText);
		cf.dp.paintCursor (cf.dp.currentText);
	    }
	} else {
	    return false;
	}
	return true;
    }

    /**
     * Defaults for a handler without audio: 1 ms frames, unknown totals as -1 and no chapters.
     */
    public boolean close()
    { return false; }

    public boolean hasPermanentErrors ()
    { return false; }

    public boolean isFinished()
    { return false; }

    public abstract boolean isPaused();

    public abstract boolean isInitFinished();

    public boolean isStalled()
    { return false; }

    public abstract long getOffset();

    public abstract long setOffset(long frameNumber);

    public abstract long forwardOffset(long frameNumber);

    public abstract long backwardOffset(long frameNumber);

    public long getChapterOffset(int chapterno)
    { return -1; }

    public abstract Date getAbsoluteBeginningTime();

    public String getCopyrightInformation()
    { return "Copyright 2000, 2001 by Alex Example, Sam Sample, Kim Placeholder and Robin Demo"; }

    public abstract boolean pause(boolean stopped);

    public abstract boolean redoFromStart();

    public double getFrameDurationMillis()
    { return 1; }

    public long getFramesPerMilli()
    { return 1; }

    public long getTotalFrames()
    { return -1; }

    public String [] getTOC()
    { return null; }

    public int getCurChapter()
    { return -1; }

    public abstract int getCapabilities();
    
    public Object exchangeData(Object obj)
    { return null; }

    public int getVersion()
    { return 1; }
}
