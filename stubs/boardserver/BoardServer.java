// Stand-in for the board server that broadcasts a live board: it serves a recorded board file
// (board/events.txt format) to every client, as if the lecture had begun when the server started.
package boardserver;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class BoardServer extends Thread {

    private final Socket socket;
    private final String file;
    private final long starttime;

    BoardServer(Socket socket, String file, long starttime) {
	this.socket = socket;
	this.file = file;
	this.starttime = starttime;
    }

    /** Sends the connection offset (ms since the server started) ending in '#', then the file. */
    public void run() {
	try (Socket s = socket; InputStream in = new FileInputStream(file)) {
	    OutputStream out = s.getOutputStream();
	    out.write((System.currentTimeMillis() - starttime + "#").getBytes("US-ASCII"));
	    byte[] buf = new byte[4096];
	    for (int n; (n = in.read(buf)) > 0; ) {
		out.write(buf, 0, n);
	    }
	    out.flush();
	    // keeps the connection open until the client closes it, as a live board does
	    while (s.getInputStream().read() >= 0) {
	    }
	} catch (Exception e) {
	    System.err.println("boardserver: " + e);
	}
    }

    /** usage: boardserver.BoardServer <events file> [<port>] */
    public static void main(String[] args) throws Exception {
	if (args.length < 1 || args.length > 2) {
	    System.err.println("usage: java boardserver.BoardServer <events file> [<port>]");
	    System.exit(1);
	}
	ServerSocket ss = new ServerSocket(args.length > 1 ? Integer.parseInt(args[1]) : 9996);
	System.out.println("boardserver: port " + ss.getLocalPort());
	long starttime = System.currentTimeMillis();
	while (true) {
	    new BoardServer(ss.accept(), args[0], starttime).start();
	}
    }
}
