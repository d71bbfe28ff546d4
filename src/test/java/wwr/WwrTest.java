/*
 * Drives wwrclient end to end: tests build streams of length-prefixed, zipped audio packets and
 * serve them from a file, a socket, an HTTP server or a child JVM, then compare what was played
 * with the samples put in. The sun.audio.out property, set once before any test, names the file
 * the player writes to. Each test notes that file's length first, and played reads only what came
 * after. page builds the applet with one dynamic proxy as both its stub and its context, so
 * parameters come from the test and every showDocument call lands in shown. The last two tests
 * call decVar and SoundConverter directly.
 */
package wwr;

import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/** Plays streams through wwrclient and the AudioPlayer stand-in, which writes what it played to sun.audio.out. */
public class WwrTest {
	/**
	 * The test data changes value range at B, so block boundaries can be seen in the played
	 * output.
	 */
	static final int B = WWRStreamReader.AUDIOBLOCKSIZE;
	@ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
	static File out;
	Vector<String> shown = new Vector<String>();

	@BeforeClass public static void player() throws IOException {
		out = tmp.newFile("played.ul");
		System.setProperty("sun.audio.out", out.getPath());
	}

	/** Audio sample i of a test stream: block 0 holds 0..96, later blocks 128..224; never the pause filler 127. */
	static byte[] audio(int from, int to) {
		byte[] d = new byte[to - from];
		// From B on, adding 128 gives bytes that are negative in Java; the seek test uses this to
		// find where later blocks begin.
		for (int i = from; i < to; i++) d[i - from] = (byte) (i % 97 + (i >= B ? 128 : 0));
		return d;
	}

	/**
	 * Builds one zip archive whose only entry is named after the codec and holds the data; decVar
	 * picks the codec by that entry name.
	 */
	public static byte[] zip(String codec, byte[] data) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(b);
		z.putNextEntry(new ZipEntry(codec));
		z.write(data);
		z.close();
		return b.toByteArray();
	}

	/**
	 * Each packet is preceded by its length as two big-endian bytes, so lengths above 65535 cannot
	 * be expressed.
	 */
	static byte[] stream(byte[]... packets) throws IOException {
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		for (byte[] p : packets) {
			s.write(p.length >> 8);
			s.write(p.length);
			s.write(p);
		}
		return s.toByteArray();
	}

	/**
	 * The bytes the player is expected to write before any samples; every comparison of played
	 * output starts with them.
	 */
	static byte[] header() {
		return new byte[] {46, 115, 100, 0, 0, 0, 0, 24, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 31, 64, 0, 0, 0, 1};
	}

	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte[] p : parts) b.write(p, 0, p.length);
		return b.toByteArray();
	}

	static File file(String name, byte[] data) throws IOException {
		File f = new File(tmp.getRoot(), name);
		OutputStream o = new FileOutputStream(f);
		o.write(data);
		o.close();
		return f;
	}

	/** What the player wrote since from, once the file has stopped growing. */
	static byte[] played(long from) throws Exception {
		long n;
		do {
			n = out.length();
			Thread.sleep(300);
		} while (out.length() != n);
		RandomAccessFile r = new RandomAccessFile(out, "r");
		byte[] b = new byte[(int) (n - from)];
		r.seek(from);
		r.readFully(b);
		r.close();
		return b;
	}

	/** The applet in a page: the stub answers its parameters and records the documents it shows. */
	wwrclient page(String... params) throws Exception {
		// The static field server is reset to null through reflection, so nothing stored there by
		// an earlier test carries over to the new applet.
		Field server = wwrclient.class.getDeclaredField("server");
		server.setAccessible(true);
		server.set(null, null);
		Object stub = Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] {AppletStub.class, AppletContext.class}, (proxy, m, a) -> {
				String name = m.getName();
				for (int i = 0; name.equals("getParameter") && i < params.length; i += 2)
					if (params[i].equals(a[0])) return params[i + 1];
				if (name.equals("getDocumentBase")) return tmp.getRoot().toURI().toURL();
				if (name.equals("getAppletContext")) return proxy;
				if (name.equals("isActive")) return true;
				if (name.equals("showDocument")) shown.add(a[0].toString().trim() + " " + a[1]);
				return null;
			});
		wwrclient c = new wwrclient();
		c.setStub((AppletStub) stub);
		c.init();
		c.start();
		return c;
	}

	/**
	 * Waits up to 600 × 50 ms, or 30 s, for the end of play or the end of initialisation. It
	 * returns quietly on timeout, so callers assert afterwards.
	 */
	static void await(wwrclient c, boolean finished) throws InterruptedException {
		for (int i = 0; i < 600 && !(finished ? c.isFinished() : c.isInitFinished()); i++) Thread.sleep(50);
	}

	@Test(timeout = 60000)
	public void onDemandStreamPlaysToItsEnd() throws Exception {
		// The on-demand file starts with two bytes and a 1024-byte URL field padded with spaces;
		// the stub's trim removes that padding from the shown URL.
		byte[] url = Arrays.copyOf("info.html".getBytes(), 1024);
		Arrays.fill(url, 9, 1024, (byte) ' ');
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		s.write(new byte[2]);
		s.write(url);
		// The first packet, "broken", is not a zip and gets skipped, so only the second packet's
		// samples are played.
		s.write(stream("broken".getBytes(), zip("rawzip", audio(0, B))));
		file("demand.wwr", s.toByteArray());
		long from = out.length();
		wwrclient c = page("ONDEMANDMODE", "demand.wwr", "ENDURL", "end.html");
		await(c, true);
		assertTrue(c.isFinished());
		assertArrayEquals(cat(header(), audio(0, B)), played(from));
		String base = tmp.getRoot().toURI().toURL().toString();
		// The info URL opens in a window named WWR2, and the end URL replaces the page once the
		// stream ends.
		assertEquals(Arrays.asList(base + "info.html WWR2", base + "end.html _self"), shown);
		assertEquals(47, c.getCapabilities());
	}

	@Test(timeout = 60000)
	public void liveStreamPlaysFromTheServer() throws Exception {
		// The thread serves one connection with both packets and then closes the socket and the
		// server, which ends the live stream.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		final byte[] packets = stream(zip("rawzip", audio(0, B)), zip("rawzip", audio(B, 2 * B)));
		new Thread() {
			public void run() {
				try {
					Socket s = server.accept();
					s.getOutputStream().write(packets);
					s.close();
					server.close();
				} catch (IOException e) {
				}
			}
		}.start();
		long from = out.length();
		wwrclient c = page("SERVER", "localhost", "PORT", "" + server.getLocalPort(), "ERRORURL", "gone.html");
		await(c, true);
		assertArrayEquals(cat(header(), audio(0, 2 * B)), played(from));
		assertEquals(0, c.getCapabilities());
		// Once the server has closed, the client shows ERRORURL in the page.
		assertTrue(shown.lastElement().endsWith("gone.html _self"));
	}

	@Test(timeout = 60000)
	public void standaloneStartPlaysALocalFile() throws Exception {
		File f = file("local.wwr", stream(zip("rawzip", audio(0, B))));
		File o = tmp.newFile("local.ul");
		// Runs wwrclient's main in a fresh JVM with the same class path, its own output file and
		// the stream file as argument.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-Dsun.audio.out=" + o, "-cp", System.getProperty("java.class.path"), "wwr.wwrclient", f.getPath())
			.inheritIO().start();
		// Polls until the 24-byte header and one block have been written, waits half a second more
		// for any further output, then ends the process.
		for (int i = 0; i < 600 && o.length() < 24 + B; i++) Thread.sleep(50);
		Thread.sleep(500);
		p.destroy();
		byte[] b = new byte[(int) o.length()];
		RandomAccessFile r = new RandomAccessFile(o, "r");
		r.readFully(b);
		r.close();
		assertArrayEquals(cat(header(), audio(0, B)), b);
	}

	@Test(timeout = 60000)
	public void pauseGivesSilenceAndSeekLandsAtTheAskedByte() throws Exception {
		// four blocks: the seek lands in the last one, which the reader still has to fetch
		file("seek.wwr", stream(zip("rawzip", audio(0, B)), zip("rawzip", audio(B, 2 * B)),
			zip("rawzip", audio(2 * B, 3 * B)), zip("rawzip", audio(3 * B, 4 * B))));
		// from skips the 24-byte header, since this test compares only samples.
		long from = out.length() + 24;
		wwrclient c = page("ONDEMANDMODE", "seek.wwr");
		// Waits only for initialisation, so playback is already running when pause is called.
		await(c, false);
		Thread.sleep(500);
		c.pause(true);
		Thread.sleep(100);
		long paused = c.getOffset();
		Thread.sleep(600);
		// While paused, the offset must hold still for 600 ms.
		assertEquals(paused, c.getOffset());
		assertTrue(c.isPaused());
		c.pause(false);
		Thread.sleep(300);
		// setOffset returns the offset it landed on, here 42000 samples into the fourth block.
		assertEquals(3 * B + 42000, c.setOffset(3 * B + 42000));
		await(c, true);
		byte[] b = played(from);
		// The test relies on the bytes played before the seek being 0..96 or the filler 127.
		// Walking back over trailing negative bytes then finds where the sought samples start.
		int tail = b.length;
		while (tail > 0 && b[tail - 1] < 0) tail--;
		assertArrayEquals(audio(3 * B + 42000, 4 * B), Arrays.copyOfRange(b, tail, b.length));
		ByteArrayOutputStream before = new ByteArrayOutputStream();
		for (int i = 0; i < tail; i++)
			if (b[i] != 127) before.write(b[i]);
		// More than 4000 filler bytes must come before the seek. The rest, with the filler
		// removed, must be the stream from its first sample.
		assertTrue(tail - before.size() > 4000);
		assertArrayEquals(audio(0, before.size()), before.toByteArray());
	}

	@Test(timeout = 60000)
	public void streamsCutShortOrEmptyEndAndTheAppletStops() throws Exception {
		// the second packet ends one byte after its length; the other stream has no packet at all
		byte[][] streams = {cat(stream(zip("rawzip", audio(0, B))), new byte[] {1, 0, 7}), {}};
		for (byte[] s : streams) {
			file("cut.wwr", s);
			long from = out.length();
			wwrclient c = page("ONDEMANDMODE", "cut.wwr", "ENDURL", "end.html");
			await(c, true);
			assertTrue(c.isFinished());
			// A stream whose second packet is cut still plays its whole first block, and an empty
			// stream plays only the header. Either way the end URL is shown.
			assertArrayEquals(cat(header(), Arrays.copyOf(audio(0, B), s.length > 0 ? B : 0)), played(from));
			assertTrue(shown.lastElement().endsWith("end.html _self"));
			c.stop(); // as a browser does when the page is left after the end
		}
	}

	/** A web server on this machine that answers every request with data. */
	public static HttpServer http(byte[] data) throws IOException {
		// Binds to a free loopback port and declares the exact body length, so the client knows
		// where the body ends.
		HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		h.createContext("/", x -> {
			x.sendResponseHeaders(200, data.length);
			x.getResponseBody().write(data);
			x.close();
		});
		h.start();
		return h;
	}

	@Test(timeout = 60000)
	public void seekPastTheEndOfAStreamCutShortEndsIt() throws Exception {
		// The body ends with a cut packet. Seeking to 3 * B, beyond the data, must finish the
		// stream rather than leave it paused or waiting.
		HttpServer h = http(cat(stream(zip("rawzip", audio(0, B)), zip("rawzip", audio(B, 2 * B))), new byte[] {1, 0, 7}));
		wwrclient c = page("ONDEMANDMODE", "http://127.0.0.1:" + h.getAddress().getPort() + "/cut.wwr");
		await(c, false);
		c.setOffset(3 * B);
		await(c, true);
		h.stop(0);
		assertTrue(c.isFinished());
		assertFalse(c.isPaused());
	}

	@Test
	public void eachCodecDecodesItsPacket() throws Exception {
		// The codec is chosen by the entry name inside each zip, and the same decoder object
		// serves every codec here.
		decVar d = new decVar();
		byte[] o = new byte[4];
		d.uncompress(zip("rawzip", new byte[] {1, 2, 3, 4}), o);
		assertArrayEquals(new byte[] {1, 2, 3, 4}, o);
		// Two input bytes give four output samples.
		d.uncompress(zip("mu4", new byte[] {0x21, (byte) 0xF0}), o);
		assertArrayEquals(new byte[] {30, 49, 10, (byte) 245}, o);
		// Seed 800, step index 20; nibbles 7, F, 0, 8. The expected samples are worked out by hand.
		byte[] in = {3, 32, 20, 0x7F, 0x08};
		// Each row holds the linear samples one of the three variants must produce from the same
		// input; they are compared after conversion to mu-law.
		int[][] linear = {{800, 893, 694, 722, 696}, {800, 782, 760, 769, 777}, {800, 757, 705, 714, 722}};
		String[] codecs = {"fbus", "fbus2", "fbus3"};
		for (int k = 0; k < 3; k++) {
			o = new byte[5];
			d.uncompress(zip(codecs[k], in), o);
			for (int i = 0; i < 5; i++)
				assertEquals(codecs[k] + " " + i, SoundConverter.Convert_16lin_8ulaw((short) linear[k][i]), o[i]);
		}
		// A packet that is not a zip and one naming an unknown codec both fail with a message
		// containing "Skipping packet".
		for (byte[] bad : new byte[][] {"broken".getBytes(), zip("mp3", in)})
			try {
				d.uncompress(bad, o);
				fail();
			} catch (Exception e) {
				assertTrue(e.getMessage(), e.getMessage().contains("Skipping packet"));
			}
	}

	@Test
	public void soundConverterEncodesMuLaw() {
		// Covers zero, small values of both signs, ±1000 and both extremes. Positive inputs give
		// codes at or above 0x80, negative ones below.
		short[] in = {0, 11, -19, 1000, -1000, 32767, -32768};
		int[] ulaw = {0xFF, 0xFE, 0x7D, 0xCE, 0x4E, 0x80, 0x00};
		for (int i = 0; i < in.length; i++)
			assertEquals("" + in[i], (byte) ulaw[i], SoundConverter.Convert_16lin_8ulaw(in[i]));
	}
}
