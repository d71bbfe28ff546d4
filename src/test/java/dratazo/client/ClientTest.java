/*
 * Runs the board client under a real display. Tests write board directories with an events.txt
 * into temporary folders or serve bytes from a localhost socket, then start Client or its applets.
 * They find the ClientFrame and read pixels by painting its DrawPanel into an image. A daemon
 * thread dismisses start dialogs. The later tests share one ClientFrame fed straight through a
 * FilmEventHandler to check text editing, the cursor, undo, scrolling and unknown events. The last
 * test checks how ServerSource reads its connection header.
 */
package dratazo.client;

import static org.junit.Assert.*;

import dratazo.shared.AppletForm;
import dratazo.shared.DrawPanel;
import dratazo.shared.Parser;
import dratazo.shared.Text;
import dratazo.shared.applet.HtmlAppletBlock;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.AdjustmentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The board client under a display: replay, live, in step with audio; then its rules. */
public class ClientTest {

    /**
     * One temporary folder for the whole class, removed after the last test.
     */
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

    /** Answers every start dialog ("View live ?", "Welcome ") as a user would, once it has been up a while. */
    static Thread answerer;

    @BeforeClass public static void answerDialogs() {
	// A dialog is disposed on the poll after the one that first saw it, so each stays up for at
	// least 100 ms.
	answerer = new Thread(() -> {
	    Vector<Window> seen = new Vector<>();
	    while (true) {
		for (Window w : Window.getWindows())
		    if (w instanceof Dialog && w.isShowing()) {
			if (seen.contains(w)) w.dispose();
			else seen.add(w);
		    }
		try { Thread.sleep(100); } catch (InterruptedException e) { return; }
	    }
	});
	answerer.setDaemon(true);
	answerer.start();
    }

    /**
     * Stops the answerer and disposes every frame the tests left open.
     */
    @AfterClass public static void disposeFrames() {
	answerer.interrupt();
	for (Frame f : Frame.getFrames()) f.dispose();
    }

    static String header(String title) {
	// Ten newline-ended fields precede the events, with the title seventh and the colour name
	// ninth.
	return "400\n0\n300\n0\n1000\n0\n" + title + "\n0\nwhite\n0\n";
    }

    /** A board directory whose events are given as "event@time". */
    static File board(String title, String... events) throws IOException {
	File d = tmp.newFolder();
	StringBuilder s = new StringBuilder(header(title));
	// Each "event@time" becomes two lines, the event and then its time: RED + "@100" gives the red
	// line due at 100 ms.
	for (String e : events) s.append(e.replace('@', '\n')).append('\n');
	write(new File(d, "board/events.txt"), s.toString().getBytes());
	return d;
    }

    static void write(File f, byte[] b) throws IOException {
	f.getParentFile().mkdirs();
	try (OutputStream o = new FileOutputStream(f)) { o.write(b); }
    }

    /**
     * The condition is checked before any sleep and then every 50 ms. The result is true as soon
     * as it holds, and false once ms have passed.
     */
    static boolean waitFor(long ms, Callable<Boolean> c) throws Exception {
	for (long end = System.currentTimeMillis() + ms; !c.call(); Thread.sleep(50))
	    if (System.currentTimeMillis() > end) return false;
	return true;
    }

    /**
     * Waits up to 10 s for a showing ClientFrame with this title whose panel has its image
     * graphics, so its pixels can be read.
     */
    static ClientFrame frame(String title) throws Exception {
	ClientFrame[] r = new ClientFrame[1];
	assertTrue(waitFor(10000, () -> {
	    for (Frame f : Frame.getFrames())
		if (f instanceof ClientFrame && f.getTitle().equals(title) && f.isShowing()
		    && ((ClientFrame) f).dp.getImageGraphics() != null) r[0] = (ClientFrame) f;
	    return r[0] != null;
	}));
	return r[0];
    }

    /** The colour the board shows at x, y of its panel. */
    static int rgb(ClientFrame cf, int x, int y) {
	// Paints the panel into a new image rather than reading the screen; the mask drops the alpha
	// byte.
	BufferedImage bi = new BufferedImage(cf.dp.getWidth(), cf.dp.getHeight(), BufferedImage.TYPE_INT_RGB);
	Graphics g = bi.getGraphics();
	cf.dp.paint(g);
	g.dispose();
	return bi.getRGB(x, y) & 0xffffff;
    }

    /** A localhost server that sends the bytes to each client and keeps the connection open or not. */
    static int serve(byte[] bytes, boolean open) throws IOException {
	// Port 0 takes any free port, and the backlog is 1. Each accepted client gets the bytes. With
	// open, the handler blocks reading until the client closes; without it, the socket closes at
	// once.
	ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("localhost"));
	Thread t = new Thread(() -> {
	    while (true) try (Socket s = ss.accept()) {
		s.getOutputStream().write(bytes);
		if (open) s.getInputStream().read();
	    } catch (IOException e) {
	    }
	});
	// The accept loop never ends, so the thread must be a daemon.
	t.setDaemon(true);
	t.start();
	return ss.getLocalPort();
    }

    /**
     * A line from 10, 20 to 200, 20; -65536 is the getRGB value of opaque red.
     */
    static final String RED = "Form$Line$10$20$200$20$-65536$5";

    @Test(timeout = 30000)
    public void replayRecordedBoard() throws Exception {
	// abc starts with its cursor after the first letter (last field 1), so the X typed at 300 ms
	// gives aXbc, and End at 400 ms closes the text.
	File d = board("replay", RED + "@100", "Form$Text$abc$20$100$-16776961$20$1@200", "Text$Char$X@300",
		       "Text$End@400", "Form$Line$10$60$200$60$-65536$5@600000");
	Client.main(new String[] {d.toURI().toString()});
	ClientFrame cf = frame("replay");
	assertTrue(waitFor(5000, () -> rgb(cf, 100, 20) == 0xff0000 && cf.dp.currentText != null && cf.dp.currentText.isClosed()));
	assertEquals("aXbc", cf.dp.currentText.getAString());
	// This line is due at 600000 ms, which is ten minutes, so it is not drawn within the test.
	assertEquals("a line due in ten minutes waits", 0xffffff, rgb(cf, 100, 60));
    }

    @Test(timeout = 30000)
    public void watchLiveBoard() throws Exception {
	// the server is 60 s into its lecture: what it drew before shows at once, what is due later not yet
	int port = serve(("60000#" + header("live") + RED + "\n59000\nForm$Line$10$60$200$60$-65536$5\n120000\n").getBytes(), true);
	Client.main(new String[] {tmp.getRoot().toURI().toString(), "localhost", "" + port});
	ClientFrame cf = frame("live");
	assertTrue(waitFor(5000, () -> rgb(cf, 100, 20) == 0xff0000));
	assertEquals(0xffffff, rgb(cf, 100, 60));
    }

    /** An audio applet as the board sees it: 8 frames a ms, at the position the test gives it. */
    public static class Audio extends Applet implements masi.MASI {
	/**
	 * Volatile because the test sets it while the board's threads read it.
	 */
	static volatile long frames;
	public long getOffset() { return frames; }
	/**
	 * 0.125 ms a frame, matching 8 frames a millisecond.
	 */
	public double getFrameDurationMillis() { return 0.125; }
	public long getFramesPerMilli() { return 8; }
	public boolean isInitFinished() { return true; }
	public boolean hasPermanentErrors() { return false; }
	public String getCopyrightInformation() { return "audio"; }
	public long setOffset(long f) { return frames = f; }
	public long forwardOffset(long f) { return 0; }
	public long backwardOffset(long f) { return 0; }
	public int getCapabilities() { return 0; }
	public String[] getTOC() { return null; }
	public long getChapterOffset(int c) { return 0; }
	public int getCurChapter() { return 0; }
	public long getTotalFrames() { return 0; }
	public int getVersion() { return 0; }
	public Object exchangeData(Object o) { return null; }
	public boolean close() { return true; }
	public boolean pause(boolean p) { return true; }
	public boolean isPaused() { return false; }
	public boolean isStalled() { return false; }
	public boolean isFinished() { return false; }
	public boolean redoFromStart() { return false; }
	public java.util.Date getAbsoluteBeginningTime() { return null; }
    }

    /** A page with an audio applet and the board applet, driven as the console drives them. */
    @Test(timeout = 60000)
    public void boardKeepsInStepWithAudio() throws Exception {
	File d = board("film", RED + "@20000");
	// The board applet starts at offset 0 and follows the applet named audio.
	write(new File(d, "page.html"), ("<applet code=\"dratazo.client.ClientTest$Audio.class\" name=\"audio\" width=10 height=10></applet>"
	    + "<applet code=\"dratazo.client.ClientURLApplet.class\" name=\"board\" width=10 height=10>"
	    + "<param name=offset value=0><param name=audioname value=audio><param name=base_url value=./></applet>").getBytes());
	HtmlAppletBlock[] blocks = HtmlAppletBlock.parseAnArrayOfAnHtmlAppletBlock(new File(d, "page.html").toURI().toURL());
	Audio audio = (Audio) blocks[0].getAStubbedApplet();
	ClientURLApplet board = (ClientURLApplet) blocks[1].getAStubbedApplet();
	Audio.frames = 0;
	// start runs on its own thread, and the test waits on isInitFinished instead.
	new Thread(board::start).start();
	assertTrue(waitFor(20000, board::isInitFinished));
	ClientFrame cf = frame("film");
	// The red line is due at 20000 ms, so the board is still blank.
	assertEquals(0xffffff, rgb(cf, 100, 20));
	// 20500 is past the line's 20000.
	board.setOffset(20500);
	assertTrue("seek", waitFor(1000, () -> rgb(cf, 100, 20) == 0xff0000));
	board.redoFromStart();
	assertEquals("restart", 0xffffff, rgb(cf, 100, 20));
	// the audio alone moves on to 21 s; the AudioThread brings the board after it
	audio.setOffset(8 * 21000);
	assertTrue("in step", waitFor(7000, () -> rgb(cf, 100, 20) == 0xff0000));
	board.pause(true);
	assertTrue(board.isPaused());
	Thread.sleep(100);
	board.setOffset(1000);
	// While paused, a seek is reported at once.
	assertEquals("seek back while paused", 1000, board.getOffset());
	board.stop();
	// stop disposes the board's frame.
	assertFalse(cf.isDisplayable());
	// the page is visited again
	board.start();
	assertFalse(board.isFinished());
	board.stop();
    }

    @Test(timeout = 30000)
    public void liveBoardAppletStartsAgain() throws Exception {
	File d = board("again");
	write(new File(d, "page.html"), ("<applet code=\"dratazo.client.ClientServerApplet.class\" width=10 height=10><param name=server value=localhost>"
	    + "<param name=port value=" + serve(("0#" + header("again")).getBytes(), true) + "></applet>").getBytes());
	ClientServerApplet board = (ClientServerApplet) HtmlAppletBlock.parseAnArrayOfAnHtmlAppletBlock(new File(d, "page.html").toURI().toURL())[0].getAStubbedApplet();
	// the server keeps the connection open, as a live board does; the page is visited twice
	for (int i = 0; i < 2; i++) {
	    board.start();
	    assertFalse(board.isFinished());
	    board.stop();
	    assertTrue(board.isFinished());
	}
    }

    public static class Probe extends Applet {
	static volatile String action;
	static volatile Point mouse;

	public void init() {
	    Button b = new Button("b");
	    add(b);
	    // A press on the button of an applet no longer in a container is reported as such.
	    b.addActionListener(e -> action = getParent() == null ? "to a removed applet" : e.getActionCommand());
	    addMouseListener(new MouseAdapter() {
		public void mousePressed(MouseEvent e) { mouse = e.getPoint(); }
	    });
	}
    }

    @Test(timeout = 30000)
    public void imagesAndAppletEventsReachTheirComponents() throws Exception {
	// AppletForm.applets is static, so applets left by earlier tests are cleared first.
	AppletForm.applets.removeAllElements();
	// An image at 10, 10 and an applet page at 100, 100. Then an action event (1001,
	// ACTION_PERFORMED) whose command Hi%24 reads as Hi$, and a press (501, MOUSE_PRESSED) at 5, 6
	// of the applet.
	File d = board("applet", "Form$Image$p.png$10$10@0", "Form$Applet$a.html$100$100@0",
		       "AppletEvent$Action$0$1001$Hi%24$0$$0@0", "AppletEvent$Mouse$0$501$0$5$6$1$false@0");
	BufferedImage green = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
	Graphics g = green.getGraphics();
	g.setColor(Color.green);
	g.fillRect(0, 0, 20, 20);
	new File(d, "images").mkdir();
	ImageIO.write(green, "png", new File(d, "images/p.png"));
	write(new File(d, "applets/a.html"), "<applet code=\"dratazo.client.ClientTest$Probe.class\" width=80 height=40></applet>".getBytes());
	Client.main(new String[] {d.toURI().toString()});
	ClientFrame cf = frame("applet");
	assertTrue(waitFor(10000, () -> Probe.mouse != null && Probe.action != null));
	assertEquals("Hi$", Probe.action);
	assertEquals(new Point(5, 6), Probe.mouse);
	// The 20 by 20 green image placed at 10, 10 covers 15, 15.
	assertTrue(waitFor(3000, () -> rgb(cf, 15, 15) == 0x00ff00));
	// a restart replays onto an empty board: a new applet in place of the old one gets the events
	Probe.action = null;
	cf.client.ceh.redoFromStart();
	// A count of one component means the old applet was removed when the new one was added.
	assertTrue(waitFor(10000, () -> Probe.action != null && cf.dp.getComponentCount() == 1));
	assertEquals("Hi$", Probe.action);
    }

    // the rules, on a frame fed through the handler as the FilmThread feeds it

    static ClientFrame cf;
    static FilmEventHandler feh;

    /**
     * Builds the shared frame and handler on first use. Every test then starts from an empty board
     * scrolled to 0 with Combined clipping.
     */
    static void fresh() throws Exception {
	if (cf == null) {
	    cf = new ClientFrame("rules", 400, 300, 1000, "white", null);
	    cf.setVisible(true);
	    // Repaints on each poll until the panel has made its image graphics.
	    assertTrue(waitFor(5000, () -> { cf.repaint(); return cf.dp.getImageGraphics() != null; }));
	    feh = new FilmEventHandler(cf, 0, null);
	}
	ev("RemoveAll");
	ev("Scrollbar$0");
	cf.setScreenClippingOption("Combined");
	Thread.sleep(300); // the redraw is done before the next event, as at a user's pace
    }

    static void ev(String s) {
	// true handles the event synced; the undo test also passes false, as in the skipped part of a
	// seek.
	feh.handleEvent(Parser.parseEvent(s), true);
    }

    @Test(timeout = 30000)
    public void textEditingAndWrapping() throws Exception {
	fresh();
	ev("Form$Text$hello$20$60$-16777216$20$2");
	// hello with the cursor at 2 becomes heXllo; Left and Backspace delete the e, and Right steps
	// over the X. Then $ and a newline, escaped as %24 and %0A, go in, giving hX$ and then llo.
	for (String e : "Char$X Left Backspace Right Char$%24 Char$%0A End".split(" ")) ev("Text$" + e);
	Text t = cf.dp.currentText;
	assertEquals("hX$\nllo", t.getAString());
	// The anchor below a two-line text lies two font heights under its start.
	assertEquals(60 + 2 * t.getFontHeight(), t.getAnAnchorPointBelow().y);
	ev("Form$Text$" + new String(new char[60]).replace('\0', 'm') + "$200$60$-16777216$20$60");
	// Sixty m's starting at x 200 wrap onto at least two lines.
	assertTrue(cf.dp.currentText.getAnAnchorPointBelow().y >= 60 + 3 * t.getFontHeight());
    }

    /** Whether the rules board shows ink at x, y, once its redraw (if any) is done. */
    static void ink(boolean ink, int x, int y) throws Exception {
	assertTrue(x + "," + y, waitFor(2000, () -> (rgb(cf, x, y) != 0xffffff) == ink));
    }

    @Test(timeout = 30000)
    public void openTextShowsItsCursorOnly() throws Exception {
	fresh();
	ev("Form$Text$$20$60$-16777216$20$0");
	Text t = cf.dp.currentText;
	// f is the panel's drawing offset; top is a row two pixels below the top of a text line whose
	// baseline is at 60 + f.
	int f = DrawPanel.IMAGE_LINEDRAW_BUGFIXING_OFFSET, top = 60 + f - t.getFontHeight() + 2;
	ink(true, 20 + f, top);
	ev("Text$Char$a");
	int x = t.getCursorPosition().x + f;
	// Typing moves the cursor, so the ink leaves the start and appears at the new cursor x.
	ink(false, 20 + f, top);
	ink(true, x, top);
	ev("Text$Backspace");
	ink(true, 20 + f, top);
	ink(false, x, top);
	ev("Text$End");
	// End closes the empty text, so no cursor is left.
	ink(false, 20 + f, top);
    }

    @Test(timeout = 30000)
    public void undoAndRedoWholeStrokes() throws Exception {
	fresh();
	ev("Form$Line$10$20$50$20$0$3");
	ev("Form$Line$50$20$90$20$0$3");
	ev("Form$Line$10$40$90$40$0$3");
	ev("Undo");
	// Undo takes back only the last line.
	ink(false, 70, 40);
	ink(true, 30, 20);
	ev("Redo");
	ink(true, 70, 40);
	ev("RemoveAll");
	ev("Form$Line$10$20$50$20$0$3");
	ev("Form$Line$50$20$90$20$0$3");
	ev("Undo");
	// The two lines that meet at 50, 20 form one stroke, so a single Undo removes both.
	ink(false, 30, 20);
	ink(false, 70, 20);
	ev("Form$Text$x$10$100$0$20$1");
	// A new form empties both the undo and the redo history.
	assertFalse(cf.dp.canUndo() || cf.dp.canRedo());
	// Handled unsynced, as in the skipped part of a seek: the image is redrawn on the next paint.
	ev("Form$Line$10$60$90$60$0$3");
	ink(true, 30, 60);
	feh.handleEvent(Parser.parseEvent("Undo"), false);
	ink(false, 30, 60);
	feh.handleEvent(Parser.parseEvent("Redo"), false);
	ink(true, 30, 60);
    }

    @Test(timeout = 30000)
    public void scrollOptions() throws Exception {
	fresh();
	ev("VirtualHeight$2000");
	// VirtualHeight sets the scrollbar's maximum.
	assertEquals(2000, cf.sb.getMaximum());
	ev("Scrollbar$300");
	assertEquals(300, cf.dp.getOffset());
	assertEquals(300, cf.sb.getValue());
	cf.setScreenClippingOption("User controlled");
	ev("Scrollbar$100");
	// User controlled ignores the server's scroll but keeps it, so switching to Server controlled
	// moves to 100.
	assertEquals(300, cf.dp.getOffset());
	cf.setScreenClippingOption("Server controlled");
	assertEquals(100, cf.dp.getOffset());
	cf.adjustmentValueChanged(new AdjustmentEvent(cf.sb, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, 500));
	// Server controlled ignores the user's scrollbar and sets it back to 100.
	assertEquals(100, cf.dp.getOffset());
	assertEquals(100, cf.sb.getValue());
	cf.setScreenClippingOption("Combined");
	cf.adjustmentValueChanged(new AdjustmentEvent(cf.sb, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, 500));
	// Combined follows the user as well.
	assertEquals(500, cf.dp.getOffset());
    }

    @Test(timeout = 30000)
    public void unknownEventsAreReported() throws Exception {
	fresh();
	PrintStream err = System.err;
	ByteArrayOutputStream b = new ByteArrayOutputStream();
	// Captures System.err so the reports can be checked; the finally block restores it.
	System.setErr(new PrintStream(b, true));
	try {
	    ev("Circle$1");
	    ev("Form$Circle$1");
	} finally {
	    System.setErr(err);
	}
	// Each report names the event with a trailing $.
	assertTrue(b.toString(), b.toString().contains("unknown event: Circle$1$")
		   && b.toString().contains("unknown event: Form$Circle$1$"));
    }

    @Test(timeout = 30000)
    public void serverOffset() throws Exception {
	// The digits before # are the connection offset, -300 here, and reading goes on from the byte
	// after #.
	ServerSource s = new ServerSource("localhost", serve("-300#Form".getBytes(), true));
	assertEquals(-300, s.getConnectionOffset());
	assertEquals('F', s.getInputStream().read());
	// 12x# has a non-digit, # has no digits, and 12 has no #; each must throw IOException. Only
	// 12x# keeps the connection open, so the other two reach the end of the stream.
	for (String bad : new String[] {"12x#", "#", "12"}) {
	    try {
		new ServerSource("localhost", serve(bad.getBytes(), bad.equals("12x#")));
		fail(bad);
	    } catch (IOException e) {
	    }
	}
    }
}
