/*
 * Drives a MasiConsole by mouse at places of the examples/console.ini skin and checks what reaches
 * the FakeMasi clients. Buttons pause, resume, seek and close; the seek bar maps x to time; drags
 * elsewhere move the window; and time formats milliseconds.
 */
package console;

import static org.junit.Assert.*;

import java.awt.Point;
import java.awt.event.MouseEvent;

import org.junit.Test;

import dratazo.shared.applet.SimpleAppletContext;

public class MasiConsoleTest {
	/**
	 * Calls the listener methods directly, so each reaction has run by the time the call returns.
	 */
	static void mouse(MasiConsole c, int id, int x, int y) {
		MouseEvent e = new MouseEvent(c, id, 0, 0, x, y, 1, false);
		if (id == MouseEvent.MOUSE_PRESSED)
			c.mousePressed(e);
		else if (id == MouseEvent.MOUSE_DRAGGED)
			c.mouseDragged(e);
		else
			c.mouseReleased(e);
	}

	/** Clicks a place of the skin described by examples/console.ini. */
	static void click(MasiConsole c, int x, int y) {
		mouse(c, MouseEvent.MOUSE_PRESSED, x, y + 1);
		mouse(c, MouseEvent.MOUSE_RELEASED, x, y + 1);
	}

	static void button(MasiConsole c, int id) {
		// Buttons sit 35 pixels apart from x 27 on row 110: button 1 is at 27, button 7 at 237.
		click(c, 27 + 35 * (id - 1), 110);
	}

	@Test(timeout = 15000)
	public void consoleDrivesTheMasiAppletsOfItsPage() throws Exception {
		SimpleAppletContext page = new SimpleAppletContext() {};
		FakeMasi board = FakeMasi.on(page, "board", 1), audio = FakeMasi.on(page, "audio", 0.125);
		MasiConsole c = FakeMasi.console(page, "title", "Lecture", "seconds", "60", "initFile", "console.ini", "x", "10", "y", "10");
		assertEquals("Lecture", c.title);
		c.start();
		assertFalse(board.paused || audio.paused);
		button(c, 7);
		assertTrue(board.paused && audio.paused);
		button(c, 8);
		assertFalse(board.paused || audio.paused);
		button(c, 5);
		// 5000 ms is 5000 frames at 1 ms a frame, and 40000 frames at 0.125 ms.
		assertEquals(5000, board.offset);
		assertEquals(40000, audio.offset);
		assertFalse(board.paused || audio.paused);
		button(c, 2);
		assertEquals(0, board.offset + audio.offset);
		button(c, 4);
		assertTrue(board.paused && audio.paused);
		// 265 * 3 / 4 is 198 in integer arithmetic, so the click lands at x 213 of a bar from 15
		// to 280. 198 / 265 of 60 s is about 44830 ms, within 300 of 45000.
		click(c, 15 + 265 * 3 / 4, 74);
		assertEquals(45000, board.offset, 300);
		assertEquals(board.offset * 8, audio.offset);
		assertTrue(board.paused && audio.paused);
		button(c, 3);
		assertEquals(0, board.offset + audio.offset);
		click(c, 295, 10);
		assertTrue(board.closed && audio.closed);
		assertNull(MasiApplet.console);
	}

	@Test(timeout = 15000)
	public void seekBarClampsAndSeeksOnReleaseWhileOtherDragsMoveTheWindow() throws Exception {
		SimpleAppletContext page = new SimpleAppletContext() {};
		FakeMasi board = FakeMasi.on(page, "board", 1);
		MasiConsole c = FakeMasi.console(page, "seconds", "100", "initFile", "console.ini", "autoPlay", "False", "x", "10", "y", "10");
		assertTrue(board.paused);
		// x 11 lies left of the bar and 284 right of it, so these seeks clamp to 0 and to the full
		// 100 s.
		click(c, 11, 74);
		assertEquals(0, board.offset);
		click(c, 284, 74);
		assertEquals(100000, board.offset);
		mouse(c, MouseEvent.MOUSE_PRESSED, 100, 75);
		mouse(c, MouseEvent.MOUSE_DRAGGED, 147, 90);
		// Dragging along the bar does not seek yet.
		assertEquals(100000, board.offset);
		mouse(c, MouseEvent.MOUSE_RELEASED, 147, 80);
		long seeked = board.offset;
		// 132 / 265 of 100000 ms, truncated, is 49811.
		assertEquals((int) ((147 - 15) / 265f * 100000), seeked);
		// Moves at a user's pace: the display reports each move of the window before the next.
		Thread.sleep(300);
		Point p = c.getLocation();
		mouse(c, MouseEvent.MOUSE_PRESSED, 150, 40);
		mouse(c, MouseEvent.MOUSE_DRAGGED, 160, 45);
		Thread.sleep(300);
		mouse(c, MouseEvent.MOUSE_DRAGGED, 160, 47); // 10, 7 further on, in the moved window
		mouse(c, MouseEvent.MOUSE_RELEASED, 150, 40);
		Thread.sleep(300);
		// The window moves by the pointer's distance from the press: 10, 5 and then 10, 7 in the
		// moved window, so 20, 12 in all.
		assertEquals(new Point(p.x + 20, p.y + 12), c.getLocation());
		assertEquals(seeked, board.offset);
		c.close();
	}

	@Test
	public void timeText() {
		// Seconds are truncated, hours come before a dot, and a negative time gets a leading
		// minus.
		assertEquals("00:05", MasiConsole.time(5999));
		assertEquals("10:00", MasiConsole.time(600000));
		assertEquals("1.02:03", MasiConsole.time(3723000));
		assertEquals("-01:00", MasiConsole.time(-60000));
	}
}
