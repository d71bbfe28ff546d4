// Stand-in for the audio server that encodes and broadcasts a wwr audio stream: it reads an 8 kHz mono
// audio file (AU, WAV, ...), converts it to 8-bit mu-law, cuts it into blocks of 50800 bytes
// (wwr.WWRStreamReader.AUDIOBLOCKSIZE) and wraps each block as a ZIP with one entry named "rawzip"
// behind its 2-byte big-endian length. The packets go to a file (on-demand or local-file play), or are
// broadcast at the real rate, over and over, to every connection on a port (live play).
// Start: java audioserver.AudioServer <audio file> [<stream file> | <port, default 9998>]
package audioserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class AudioServer {
	static final int BLOCK = 50800;

	public static void main(String[] args) throws Exception {
		AudioInputStream audio = AudioSystem.getAudioInputStream(new File(args[0]));
		AudioFormat format = audio.getFormat();
		if (format.getSampleRate() != 8000f || format.getChannels() != 1) {
			System.err.println(args[0] + " is " + format + "; an 8000 Hz mono file is needed.");
			System.exit(1);
		}
		if (!format.getEncoding().equals(AudioFormat.Encoding.ULAW))
			audio = AudioSystem.getAudioInputStream(AudioFormat.Encoding.ULAW,
				AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, audio));
		DataInputStream in = new DataInputStream(audio);
		Vector<byte[]> packets = new Vector<byte[]>();
		for (boolean more = true; more; ) {
			byte[] block = new byte[BLOCK];
			int n = 0;
			for (int r; n < BLOCK && (r = in.read(block, n, BLOCK - n)) > 0; ) n += r;
			if (n == 0) break;
			more = n == BLOCK;
			Arrays.fill(block, n, BLOCK, (byte) 0xFF); // mu-law silence after the end
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			ZipOutputStream z = new ZipOutputStream(zip);
			z.putNextEntry(new ZipEntry("rawzip"));
			z.write(block);
			z.close();
			ByteArrayOutputStream packet = new ByteArrayOutputStream();
			packet.write(zip.size() >> 8);
			packet.write(zip.size());
			zip.writeTo(packet);
			packets.addElement(packet.toByteArray());
		}
		if (args.length > 1 && !args[1].matches("\\d+")) {
			OutputStream out = new FileOutputStream(args[1]);
			for (byte[] p : packets) out.write(p);
			out.close();
			System.out.println("Wrote " + packets.size() + " packets to " + args[1]);
			return;
		}
		final ServerSocket server = new ServerSocket(args.length > 1 ? Integer.parseInt(args[1]) : 9998, 50,
			InetAddress.getByName("localhost"));
		final Vector<OutputStream> clients = new Vector<OutputStream>();
		Thread accept = new Thread() {
			public void run() {
				try {
					for (;;) clients.addElement(server.accept().getOutputStream());
				} catch (Exception e) {
					System.err.println(e);
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
		System.out.println("Broadcasting " + packets.size() + " packets on port " + server.getLocalPort());
		long start = System.currentTimeMillis();
		for (long k = 0; ; k++) {
			long wait = start + k * BLOCK / 8 - System.currentTimeMillis();
			if (wait > 0) Thread.sleep(wait);
			byte[] p = packets.elementAt((int) (k % packets.size()));
			for (OutputStream client : clients.toArray(new OutputStream[0]))
				try {
					client.write(p);
				} catch (Exception e) {
					clients.removeElement(client);
				}
		}
	}
}
