/*
 * Checks how MasiContainer spreads control over the FakeMasi clients of a page. Only capabilities
 * that all clients share are used unless ignoreCapabilities is set. A millisecond offset becomes
 * each client's own frames, the pause state survives seeks, and clients with permanent errors are
 * dropped on a restart.
 */
package console;

import static org.junit.Assert.*;

import org.junit.Test;

import dratazo.shared.applet.SimpleAppletContext;
import masi.MASI;

public class MasiContainerTest {
	@Test(timeout = 15000)
	public void onlyCapabilitiesSharedByAllClientsAreUsedUnlessIgnored() throws Exception {
		SimpleAppletContext page = new SimpleAppletContext() {};
		FakeMasi a = FakeMasi.on(page, "a", 1), b = FakeMasi.on(page, "b", 1);
		b.capabilities = MASI.CANPAUSE | MASI.CANCLOSE | MASI.CANSETOFFSET;
		// With audioTrack set, the container holds three clients, though the page has only the two
		// fakes.
		MasiContainer m = FakeMasi.console(page, "initFile", "console.ini", "audioTrack", "skin.png").masi;
		assertEquals(3, m.masis.size());
		assertTrue(m.can(MASI.CANPAUSE) && m.can(MASI.CANCLOSE));
		assertFalse(m.can(MASI.CANSETOFFSET) || m.can(MASI.CANREDOFROMSTART));
		m.setOffset(1000);
		m.forwardOffset(1000);
		// Setting offsets is not shared by all three clients, so neither seek reaches the fakes.
		assertEquals(0, a.offset + b.offset);
		m.pause(true);
		assertTrue(a.paused && b.paused && m.isPaused());
		m = FakeMasi.console(page, "initFile", "console.ini", "audioTrack", "skin.png", "ignoreCapabilities", "true").masi;
		m.setOffset(1000);
		// Each fake now gets 1000.
		assertEquals(2000, a.offset + b.offset);
	}

	@Test(timeout = 15000)
	public void offsetsCountInEachClientsFramesAndKeepThePauseState() throws Exception {
		SimpleAppletContext page = new SimpleAppletContext() {};
		FakeMasi a = FakeMasi.on(page, "a", 1), b = FakeMasi.on(page, "b", 0.125), c = FakeMasi.on(page, "c", 40);
		MasiContainer m = FakeMasi.console(page, "initFile", "console.ini", "autoPlay", "false").masi;
		assertTrue(m.isPaused() && a.paused);
		m.setOffset(10000);
		assertEquals(10000, a.offset);
		assertEquals(80000, b.offset);
		// 10000 ms gives 10000 frames at 1 ms, 80000 at 0.125 ms, and 250 at 40 ms.
		assertEquals(250, c.offset);
		assertTrue(m.isPaused() && a.paused);
		m.pause(false);
		m.forwardOffset(500);
		assertEquals(10500, a.offset);
		assertEquals(84000, b.offset);
		// 10500 / 40 is 262.5, truncated to 262; 10500 * 8 is 84000.
		assertEquals(262, c.offset);
		assertFalse(m.isPaused() || a.paused || c.paused);
		m.backwardOffset(1000);
		assertEquals(9500, a.offset);
		assertEquals(237, c.offset);
		m.backwardOffset(20000);
		// Going back past the start stops every client at 0.
		assertEquals(0, a.offset + b.offset + c.offset);
		c.offset = 300;
		// 300 frames of 40 ms make 12000 ms, so here the position is read from c.
		assertEquals(12000, m.getOffset());
		m.init(); // a second search of the page
		// A second search of the page adds no duplicates.
		assertEquals(3, m.masis.size());
		m.forwardOffset(1000);
		assertEquals(1000, a.offset);
	}

	@Test(timeout = 15000)
	public void clientsWithPermanentErrorsAreDropped() throws Exception {
		SimpleAppletContext page = new SimpleAppletContext() {};
		FakeMasi a = FakeMasi.on(page, "a", 1), b = FakeMasi.on(page, "b", 1);
		MasiConsole c = FakeMasi.console(page, "initFile", "console.ini");
		MasiContainer m = c.masi;
		a.offset = b.offset = 7000;
		b.errors = true;
		assertTrue(m.hasPermanentErrors());
		m.redoFromStart();
		assertEquals(1, m.masis.size());
		// The restart drops b and leaves it as it was, while a is paused and sent back to 0.
		assertTrue(a.paused && !b.paused);
		assertEquals(0, a.offset);
		assertEquals(7000, b.offset);
		assertTrue(m.isInitFinished());
		a.errors = true;
		// Once the only client left has errors, init no longer counts as finished.
		assertFalse(m.isInitFinished());
		c.close();
		assertFalse(a.closed || b.closed);
	}
}
