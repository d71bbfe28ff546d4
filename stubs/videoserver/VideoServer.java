// Stand-in for the video server that encodes and broadcasts a WWV video stream (see wwv.WWVStreamReader).
// It sends image files of one size (PNG, GIF or JPEG) as key frames, one packet each:
//   java videoserver.VideoServer file <stream file> <frame rate> <image>...   (on demand stream)
//   java videoserver.VideoServer live <port> <frame rate> <image>...          (live, the images in a loop)
package videoserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

public class VideoServer {

  public static void main(String[] args) throws Exception {
    final int rate = Integer.parseInt(args[2]);
    BufferedImage first = ImageIO.read(new File(args[3]));
    final byte[][] packets = new byte[args.length - 3][];
    for (int i = 3; i < args.length; i++)
      packets[i - 3] = packet(Files.readAllBytes(new File(args[i]).toPath()));
    final int w = first.getWidth(), h = first.getHeight();
    if (args[0].equals("file")) {
      OutputStream out = new FileOutputStream(args[1]);
      out.write(header(1, w, h, rate));
      for (byte[] p : packets)
        out.write(p);
      out.close();
      return;
    }
    ServerSocket server = new ServerSocket(Integer.parseInt(args[1]));
    System.err.println("[videoserver] live on port " + server.getLocalPort());
    for (;;) {
      final Socket s = server.accept();
      new Thread(() -> {
        try (OutputStream out = s.getOutputStream()) {
          out.write(header(0, w, h, rate));
          for (int i = 0;; i = (i + 1) % packets.length) {
            out.write(packets[i]);
            out.flush();
            Thread.sleep(1000 / rate);
          }
        } catch (Exception e) {
          System.err.println("[videoserver] " + s.getRemoteSocketAddress() + ": " + e);
        }
      }).start();
    }
  }

  // F U, stream type, width, height, frame rate, 2 spare bytes
  static byte[] header(int type, int w, int h, int rate) {
    return new byte[] {'F', 'U', (byte) type, (byte) (w >> 8), (byte) w, (byte) (h >> 8), (byte) h, (byte) rate, 0, 0};
  }

  // 3-byte length, then a ZIP whose rawzip entry holds one key frame record: 3-byte length, type 0, image
  static byte[] packet(byte[] image) throws Exception {
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    ZipOutputStream z = new ZipOutputStream(zip);
    z.putNextEntry(new ZipEntry("rawzip"));
    z.write(new byte[] {(byte) (image.length >> 16), (byte) (image.length >> 8), (byte) image.length, 0});
    z.write(image);
    z.close();
    int n = zip.size();
    ByteArrayOutputStream p = new ByteArrayOutputStream();
    p.write(new byte[] {(byte) (n >> 16), (byte) (n >> 8), (byte) n});
    zip.writeTo(p);
    return p.toByteArray();
  }
}
