// Stand-in for sun.audio.AudioPlayer, removed from the JDK: a running daemon thread that plays every
// started stream as 8-bit mu-law, 8000 Hz, mono through javax.sound.sampled, mixing them when several
// play at once. Where no line can be opened it still reads at the real rate (8000 bytes a second).
// With -Dsun.audio.out=FILE it writes the mu-law bytes it played to FILE.
package sun.audio;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Each pass reads up to 400 bytes from every queued stream, decodes them to linear samples, sums
 * and clamps them, and writes 16-bit little-endian PCM. A stream that ends or throws is dropped.
 * When one stream plays alone, its raw bytes are recorded; with several, the re-encoded mix is
 * recorded. Pacing sleeps only when no line opened.
 */
public final class AudioPlayer extends Thread {
	public static final AudioPlayer player = new AudioPlayer();

	private final Vector<InputStream> streams = new Vector<InputStream>();
	private SourceDataLine line;
	private OutputStream out;

	private AudioPlayer() {
		super("Audio Player");
		setDaemon(true);
		try {
			AudioFormat format = new AudioFormat(8000f, 16, 1, true, false);
			line = AudioSystem.getSourceDataLine(format);
			line.open(format, 3200);
			line.start();
		} catch (Exception e) {
			line = null;
		}
		String file = System.getProperty("sun.audio.out");
		if (file != null)
			try {
				out = new FileOutputStream(file);
			} catch (IOException e) {
				System.err.println("sun.audio.out: " + e);
			}
		start();
	}

	public synchronized void start(InputStream in) {
		if (in == null) return;
		streams.addElement(in);
		notifyAll();
	}

	public synchronized void stop(InputStream in) {
		if (in != null) streams.removeElement(in);
	}

	public void run() {
		byte[] chunk = new byte[400], bytes = new byte[400], pcm = new byte[800];
		int[] mix = new int[400];
		long begin = 0, played = -1;
		for (;;) {
			InputStream[] now;
			synchronized (this) {
				if (streams.isEmpty()) {
					played = -1;
					try {
						wait();
					} catch (InterruptedException e) {
					}
					continue;
				}
				now = new InputStream[streams.size()];
				streams.copyInto(now);
			}
			if (played < 0) {
				begin = System.currentTimeMillis();
				played = 0;
			}
			Arrays.fill(mix, 0);
			int len = 0;
			for (int s = 0; s < now.length; s++) {
				int n = 0, r = 0;
				try {
					while (n < chunk.length && (r = now[s].read(chunk, n, chunk.length - n)) > 0)
						n += r;
				} catch (IOException e) {
					r = -1;
				}
				if (r < 0) stop(now[s]);
				for (int i = 0; i < n; i++)
					mix[i] += linear(chunk[i]);
				if (n > len) len = n;
				if (s == 0) System.arraycopy(chunk, 0, bytes, 0, n);
			}
			if (len == 0) {
				played = -1;
				try {
					sleep(10);
				} catch (InterruptedException e) {
				}
				continue;
			}
			for (int i = 0; i < len; i++) {
				int v = Math.max(-32768, Math.min(32767, mix[i]));
				pcm[2 * i] = (byte) v;
				pcm[2 * i + 1] = (byte) (v >> 8);
				if (now.length > 1) bytes[i] = ulaw(v);
			}
			if (line != null) line.write(pcm, 0, 2 * len);
			if (out != null)
				try {
					out.write(bytes, 0, len);
				} catch (IOException e) {
					out = null;
				}
			played += len;
			long wait = begin + played / 8 - System.currentTimeMillis();
			if (line == null && wait > 0)
				try {
					sleep(wait);
				} catch (InterruptedException e) {
				}
		}
	}

	private static int linear(byte u) {
		int x = ~u & 0xff, t = (((x & 15) << 3) + 132) << ((x >> 4) & 7);
		return (x & 0x80) != 0 ? 132 - t : t - 132;
	}

	private static byte ulaw(int v) {
		int sign = v < 0 ? 0x80 : 0, exp = 7;
		v = Math.min(Math.abs(v), 32635) + 132;
		for (int mask = 0x4000; (v & mask) == 0 && exp > 0; mask >>= 1)
			exp--;
		return (byte) ~(sign | exp << 4 | (v >> (exp + 3)) & 15);
	}
}
