package console;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.URL;

public class MasiConsole extends Window  implements MouseListener  , MouseMotionListener {
	
	/** buttonNone is the id for: We've clicked on the wrong place **/
	private final short buttonNone= 0;
	private final short buttonPreviousChapter= 1;
	private final short buttonBackward= 2;
	private final short buttonReset= 3;
	/** buttonTogglePause is the ID for the button with the play/pause symbol. **/
	private final short buttonTogglePause= 4;
	private final short buttonForward= 5;
	private final short buttonNextChapter= 6;
	private final short buttonPause= 7;
	private final short buttonPlay= 8;
	/** buttonSeek is a "button", that seeks inside the lecture. **/
	private final short buttonSeek= 9;

	private final short buttonQuit= 20;
	/** this indicates whether to show the remaining time, the elapsed time, or the total time **/
	private short timeMode=1;
	private final short modeTotal= 0;
	private final short modeElapsed= 1;
	private final short modeRemaining= 2;
	private final short buttonToggleTime= 21;
	private final short buttonMinimize= 22;

	private boolean showTime;

	/** declarations concerning the console's custom buttons **/
 	private int[] xgrid; private int[] ygrid; private int[] titlePosition; private int[] scrollbar; private int[] frameCounter; private int[] xtriangle; private int[] ytriangle; private int[] buttons;

	/** title is the title in the top line = current chapter name **/
	public  String title="<E-chalk lecture>";
	protected SmallProperties properties;
	public MasiContainer masi;
	private Updater updater;
	private Frame frame;
	private MasiApplet applet;
	private Image skinImage;
	private Image bufferImage;
	private Graphics bufferGraphics;
	
	/** totalMilliSeconds is the total lecture time in milliseconds. **/
	protected int totalMilliSeconds = 100000;
	/** offset is the current offset inside the total time **/
	private int offset = 0;
	private int offsetStep = 5000;
	/** chapter is the current chapter that's been viewed. **/
	private int chapter = 0;
	/** originX defines the x coordinate which is 0. **/
	private int originX = 0;
	/** originY defines the y coordinate which is 0. **/
	private int originY = 0;
	private int fontSize;
	
	private int dragX, dragY;
	/** scrolling tells us whether a scroll event is going on or not **/
	private boolean scrolling = false;
	/** autoPlay tells us whether after loading, the masi shall be in play or pause mode **/
	protected boolean autoPlay = true;
	protected boolean buffering = true;
	private boolean dragging = false;
	/** URL of the initialisation file **/
	private URL initUrl;
	/** font the console's using, as specified in the initialisation file **/
	private Font font;
	
	private boolean flagA = false, flagB = false, flagC = false, shown = false;
	private String statusText;


	/** inited tells us whether the console has been initialized yet or not. **/
	protected boolean inited = false;
	/** started tells us whether the console has been started yet or not. **/
	protected boolean started = false;
	/** stopped tells us whether the console has been stopped yet or not. **/
	protected boolean stopped = false;
	/** destroyed tells us whether the console has been destroyed yet or not. **/
	protected boolean destroyed = false;

	public MasiConsole(Frame frame, MasiApplet applet, URL initUrl, MasiContainer masi) {
		super(frame);
		this.masi = masi;
		this.frame = frame;
		this.applet = applet;
		this.initUrl = initUrl;
	}

	/**
		A button has been clicked or another Action has been requested.
		
		param	command
				Specifies which command has been requested by the user.
	*/
	private void runCommand (int command) {
		switch (command) {
			default: break;
		
			case buttonTogglePause:
				masi.pause(!masi.isPaused());
				myPaint();
				break;
				
			case buttonPause:
				masi.pause(true);
				myPaint();
				break;

			case buttonPlay:
				masi.pause(false);
				myPaint();
				break;

			case buttonBackward:
				// The local offset moves by the same step that masi is asked to move, so the
				// counter changes at once and refresh later resyncs it. Like masi's offsets, it
				// stops at the start.
				offset = Math.max(0, offset - offsetStep);
				masi.backwardOffset (offsetStep);
				myPaint();
				break;
				
			case buttonForward:
				offset += offsetStep;
				masi.forwardOffset (offsetStep);
				myPaint();
				break;

			case buttonSeek:
				offset = offsetForX(dragX);
				myPaint();
				break;
				
			case buttonReset:
				debug("reset");
				masi.redoFromStart();
				myPaint();
				break;

			case buttonPreviousChapter:
				masi.previousChapter();
				break;
				
			case buttonNextChapter:
				masi.nextChapter();
				break;
				
			case buttonQuit:
				applet.destroy();
				break;

			case buttonToggleTime:
				// Cycles total, elapsed, remaining, total. The status text is shown by the next
				// myPaint and then cleared.
				timeMode = (short)((timeMode + 1) % 3);
				switch( timeMode) {
					case modeTotal : statusText = "total time"; break;
					case modeElapsed: statusText = "elapsed time"; break;
					case modeRemaining : statusText = "time remained"; break;
					default : break;
				}
				myPaint();
				break;
				
			case buttonMinimize:
				frame.toBack();
				toBack ();
				break;				
		}
	}

	/**
		Bails the Console.
		
		This happens, when we either absolve or destroy The Console.
	*/
	public void close() {
		if (updater != null) {
			updater.interrupt();
		}
		
		// Spins until the updater reports that it has ended, so masi is paused and closed only
		// after updates have stopped touching it.
		while (updater!=null && (!updater.ended)) {
		}
		if (masi != null)
			masi.pause(true);
		if (frame != null)
			frame.dispose();
		if (masi != null)
			masi.close();
		// After this, myPaint and refresh return early because masi is null.
		updater=null;
		frame=null;
		applet=null;
		masi=null;
		System.err.println("Console closed!");
	}
	
	protected void debug(Object o) {
		MasiApplet.debug(o);
	}

	/**
		Gives the button ID for the point pressed.

		This is the core method of the console: Here we calculate, what kind of
		action has to be taken when the user seems to rub the screen ;-).

		param	pt
				The point, where the user has touched the screen.
		return	the action/button ID, that should be processed now.
	*/
	private int buttonAt(Point pt) {
		int x = pt.x - originX;
		int y = pt.y - originY;
		
		// first, detect the close cross!
		if (x>skinImage.getWidth(this)-20 && y<20) {
			return buttonQuit;
		}
		
		// then detect the minimize button.
		if (x>skinImage.getWidth(this)-40 && y<20) {
			return buttonMinimize;
		}
		
		// then detect the time.
		if (x>frameCounter[0] && x<frameCounter[0]+40 && y<frameCounter[1] && y>frameCounter[1]-20) {
			return buttonToggleTime;
		}

		/* ok, first of all check whether we're on the scroll bar.
			This, however, makes the scollbar too sensible... we
			have to hold it tighter during scrolling. */
		short threshold = (short)(scrolling?25:15);
		if (scrollbar[0]-5<x && x<scrollbar[2]+5 && Math.abs(scrollbar[1]-y+10)<threshold)
			return buttonSeek;
		
		// now check the rest.
		for (int i=1; i<xgrid.length; i++) {
			if ((xgrid[i-1]<x && x<=xgrid[i]) && (ygrid[0]<y && ygrid[1]>y))
				return buttons[i-1];
		}
		// initial state, no button.
		return buttonNone;
	}

	public void init() {
		/* register for mouse events */
		addMouseListener(this);
		addMouseMotionListener(this);

		/* initialize properties. */
		try {
			properties = new SmallProperties();
			properties.debugging = MasiApplet.debugging;
			properties.loadFromFile(initUrl);

			// Skin coordinates, grid and bar come from the init file. Any failure here is printed,
			// and the console is still marked inited.
			URL skinUrl = new URL(applet.getDocumentBase(), properties.getString("skinUrl"));
			skinImage = applet.getImage(skinUrl);

			/* create buffer image */
			bufferImage = createImage(300, 300);
			
			/* indeed superfluous */
			bufferImage.flush();

			bufferGraphics = bufferImage.getGraphics();
				
			skinImage.flush();

			offsetStep = properties.getInt("offset");
			String	fontFamily = properties.getString("font");
			showTime = properties.getBoolean("showTime");

			xgrid = properties.getIntArray("xgrid");
			ygrid = properties.getIntArray("ygrid");
			buttons = properties.getIntArray("buttons");
			titlePosition = properties.getIntArray("xytitle");
			scrollbar = properties.getIntArray("scrollbar");
			frameCounter = properties.getIntArray("frameCounter");
			xtriangle = properties.getIntArray("xtriangle");
			ytriangle = properties.getIntArray("ytriangle");

			// A missing or non-positive step falls back to 3000 ms.
			if (offsetStep<1)
				offsetStep = 3000;
			
			if (fontFamily==null)
				fontFamily="Times";

			font = new Font(fontFamily,Font.PLAIN,15);
			
			// Translating the buffer by the insets lets the skin coordinates be drawn as-is, and
			// buttonAt subtracts the same origin.
			originX=getInsets().left;
			originY=getInsets().top+1;
			
			bufferGraphics.translate(originX,originY);

			toFront();
			myPaint();
		} catch (Exception e) {
			e.printStackTrace();
		}

		inited = true;

		// The long lecture length is narrowed to int here.
		totalMilliSeconds =(int)masi.totalMilliSeconds;
	}

	protected void initSize() {
		fontSize = getFont().getSize();
		setSize(skinImage.getWidth(this) + originX + getInsets().right, skinImage.getHeight(this) + originY + getInsets().bottom);
		repaint();
	}

	// MouseListener
	public void mouseClicked (MouseEvent evt) {}
	public void mouseEntered (MouseEvent evt)  {}
	public void mouseExited (MouseEvent evt) {}
	public void mousePressed (MouseEvent evt) {
		// The press point is stored before runCommand, because buttonSeek reads dragX. It is
		// relative to the origin, like the skin coordinates.
		dragX = evt.getPoint().x - originX;
		dragY = evt.getPoint().y - originY;
		debug ("Button "+buttonAt(evt.getPoint()));
		runCommand(buttonAt(evt.getPoint()));
	}
	public void mouseDragged (MouseEvent evt) {
		/* apply rules:
			4. if we drag close to the seek bar, we must switch to scrolling mode,
				otherwise we're moving the frame
			5. any release anywhere stops seeking/dragging
		*/
		if (scrolling || !dragging && Math.abs(dragY-scrollbar[1]-10)<=20) {
			// rule 4: we start scrolling
			scrolling = true;
			dragX = evt.getPoint().x - originX;
			dragY = evt.getPoint().y - originY;
			offset = offsetForX (dragX);
			myPaint();
		} else {
			/* moving the window */
			dragging = true;
			// The point pressed is kept under the mouse until it is released, and the owner frame
			// is moved together with the window.
			int x = getLocation().x + evt.getPoint().x - originX - dragX;
			int y = getLocation().y + evt.getPoint().y - originY - dragY;
			frame.setLocation(x, y);
			this.setLocation(x, y);
		}
	}
	public void mouseMoved (MouseEvent evt) {
	}

	public void mouseReleased (MouseEvent evt) {
		// Releasing after a window move never seeks. A seek reaches masi only when the release is
		// over the bar.
		if (dragging) {
			/* ok, dragging is terminated */
			dragging = false;
			return;
		}

		dragging = false;
		int id;
		// scrolling is cleared after the hit test, so a seek drag keeps the looser threshold.
		if ((id=buttonAt(evt.getPoint()))==buttonSeek) {
			runCommand (id);
			masi.setOffset(offset);
		}
		scrolling = false;
	}

	/** View the Information in the Window on the GUI. **/
	public void myPaint() {
		if (masi==null || !masi.isInitFinished())
			return;

		/* predefine some colors. */
		Color windowColor = new Color(30,20,10);
		Color bg = new Color(30,20,140);
		Color sl = new Color(30,20,190);

		try {
			if (!masi.isPaused())
				bufferGraphics.setColor(Color.green);
			else
				bufferGraphics.setColor(Color.red);
			// The status triangle is filled before the skin, so the skin is drawn over it.
			// fillPolygon uses the first three points of each array.
			if (xtriangle.length+ytriangle.length>5)
				bufferGraphics.fillPolygon(xtriangle,ytriangle,3);

			bufferGraphics.drawImage(skinImage,0,0,this);
			bufferGraphics.setPaintMode();

			// draw the title.. first in background color, then in foreground...

			bufferGraphics.setColor(windowColor.darker());
			bufferGraphics.drawString(title,titlePosition[0]+1,titlePosition[1]);

			bufferGraphics.setColor(windowColor.brighter());
			bufferGraphics.drawString(title,titlePosition[0],titlePosition[1]);

			long time = totalMilliSeconds;
			
			switch( timeMode) {
				case modeTotal: time = totalMilliSeconds; break;
				case modeElapsed: time = offset; break;
				// Remaining time is negative, for example offset 40000 with total 100000 gives
				// -60000, which time shows as "-01:00".
				case modeRemaining: time = offset-totalMilliSeconds; break;
				default : break;
			}
			
			// draw blue frame counter... as of upside-down direction, also draw shadow.
			bufferGraphics.setColor(Color.blue);
			bufferGraphics.drawString(time(time),frameCounter[0],frameCounter[1]);
			bufferGraphics.setColor(Color.yellow);
			bufferGraphics.drawString(time(time),frameCounter[0]-1,frameCounter[1]-1);

			if (showTime==true) {
				bufferGraphics.setColor(Color.black);
				bufferGraphics.drawString(" | "+time(totalMilliSeconds),frameCounter[0]+35,frameCounter[1]);
				bufferGraphics.setColor(Color.gray);
				bufferGraphics.drawString(" | "+time(totalMilliSeconds),frameCounter[0]+35-1,frameCounter[1]-1);
			}
				
			// Multiplies before dividing in int. For example, a bar from 10 to 110 at offset 50000
			// of 100000 gives x = 10 + 100*50000/100000 = 60.
			int x = scrollbar[0] + (scrollbar[2]-scrollbar[0])* offset/totalMilliSeconds;
			if (x>scrollbar[2])
				x=scrollbar[2];

			// draw seek bar...
			bufferGraphics.setColor(windowColor.darker().darker());
			bufferGraphics.fillOval(x, scrollbar[1], 12, 14);
			bufferGraphics.setColor(bg);
			bufferGraphics.fillOval(x, scrollbar[1], 10, 13);
			bufferGraphics.setColor(sl.brighter().brighter());
			bufferGraphics.fillOval(x, scrollbar[1], 8, 11);

			/* draw flags */
			if (buffering) {
				bufferGraphics.setColor(Color.red);
				bufferGraphics.drawString("Loading...", 5, 10);
			}
			bufferGraphics.setColor(Color.black);

			bufferGraphics.drawString(statusText, 35, 10);
		}
		catch (Exception e) {
			// Exceptions such as a skin or arrays that are not loaded yet are swallowed here, and
			// the last buffer is repainted.
			debug ("Graphics not ready");
		}
		
		repaint ();

		/* reset status text, so that it will be clear */
		statusText = "";
	}
	
	/**
		Paint	Draws the buffer image onto the window.
	*/
	public void paint(Graphics g) {
		g.drawImage(bufferImage,0,0,this);
	}

	/*
		Updates the console state from the masi.
		
		Takes care for the initialisation, the paused state, the offset, the chapter title and then calls the GUI-paint-method.
	*/
	protected void refresh() {
		// Skipped during a seek or window drag, so the user's dragged offset is not overwritten by
		// masi's offset.
		if (!scrolling && !dragging && masi!=null) {
			if (!masi.isInitFinished()) {
				masi.init();
			} else {
				myPaint();
					
				// Runs once, on the first refresh after masi finishes init. It ends the loading
				// flag, applies autoPlay and shows the owner frame.
				if (!shown) {
					shown = true;
					buffering = false;
					masi.pause( !autoPlay );
					frame.show();
					toFront();
				}

				if (!buffering)
					offset = (int)(masi.getOffset() / masi.getFrameDurationMillis());

				if (!buffering)
					chapter = masi.getCurChapter();

				if (masi.getTOC()!=null && masi.getTOC().length>chapter)
					title = masi.getTOC()[chapter];
			}
		}
	}
	

	/**
		Returns the new offset, based on a click on the seek bar.
		
		Note that the calculated offset cannot be higher than the total time.
		
		param	x
		  		The x coordinate, where the seek bar has been pressed.
		return	the new offset
	*/
	private int offsetForX(int x) {
		// The ratio is clamped to 0..1. For example, a bar from 10 to 110 with x=60 gives 0.5,
		// which is 50000 of 100000 ms.
		float ratio = ((float)x - scrollbar[0])/(scrollbar[2]-scrollbar[0]);
		
		if (ratio<0)
			ratio=0;
		if (ratio>1)
			ratio=1;

		return (int)(ratio * totalMilliSeconds);
	}
	
	/**
		Calls the MasiConsole to start up.

		Lets pretty much do nothing but setting up the updater and calling the said method.
	*/
	public void start() {
		updater = new Updater(this);
		updater.start();
		toFront();
	}

	/* helper functions */
	/**
		Converts time in milliseconds to hh:mm:ss Format
		
		\param	time
		 		the milliseconds, which are to be reformatted.
		\return	a string with the time in hh:mm:ss Format
	*/
	public static String time(float time) {
		
		String type_time = "";
		
		if(time < 0){  // in the case we need to show the remaining time, always show the value in time.
			time = 0 - time;
			type_time+="-";
		}
		
		// Hours wrap at 24. For example, 3723000 ms gives "1.02:03", and the hour part is left out
		// when it is 0.
		int hour = ((int)(time/60.0f/60.0f/1000.0f))%24;
		int min = ((int)(time/60.0f/1000.0f))%60;
		int sec = ((int)(time/1000.0f))%60;
		
		if(hour > 0)
			type_time+=hour+".";
		if(min <= 9)
			type_time+="0";
		type_time+=min+":";
		if(sec <= 9)
			type_time+="0";
		type_time+=sec;
		
		return type_time;
	}

	/**
	    Overrides the update-Method so the background is not cleared;
	    it just calls the paint-Method.
	*/
	public void update(Graphics g) {
		paint(g);
	}
}
