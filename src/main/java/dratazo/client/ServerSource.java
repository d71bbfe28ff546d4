/*
 * Opens a socket to the event server and reads a '#'-terminated decimal connection offset from it.
 * The stream is then left positioned just after the '#', ready for event reading.
 */
package dratazo.client;

import dratazo.shared.util.Msg;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Event source reading from a server socket. The server first sends
 * the connection offset, terminated by '#'.
 */
public class ServerSource implements EventSource {

    private InputStream inputStream;
    private int connectionOffset;

    public ServerSource(String server, int port) throws IOException {
	Socket socket = new Socket(server, port);
	inputStream = socket.getInputStream();
	try {
	    // Reading one byte at a time leaves everything after '#' unread in the stream. A prefix
	    // longer than 1024 bytes without '#' fails.
	    int len = 0;
	    byte[] tmp = new byte[1024];
	    do {
		if (len >= tmp.length) {
		    throw new IOException("number expected");
		}
		if (inputStream.read(tmp, len, 1) != 1) {
		    throw new IOException("connection closed");
		}
		len++;
	    } while (tmp[len-1] != '#');
	    String offsetString;
	    if (len > 1) {
		offsetString = new String(tmp, 0, len-1);
	    } else {
		offsetString = "";
	    }
	    try {
		connectionOffset = Integer.parseInt(offsetString);
	    } catch (NumberFormatException e) {
		throw new IOException("number expected");
	    }
	} catch (IOException e) {
	    // a failed start leaves no connection open
	    socket.close();
	    throw e;
	}
	Msg.printMsg("client started: "+server+":"+port+", offset="+connectionOffset);
    }

    public int getConnectionOffset() {
	return connectionOffset;
    }

    public InputStream getInputStream() {
	return inputStream;
    }
}
