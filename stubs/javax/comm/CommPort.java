/*
 * Stand-in for the javax.comm serial port library: an open line, here a TCP
 * connection.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Concrete here, whereas javax.comm's CommPort is abstract.
 */
public class CommPort {
    protected Socket socket;

    CommPort(Socket socket) {
	this.socket = socket;
    }

    public InputStream getInputStream() throws IOException {
	return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
	return socket.getOutputStream();
    }

    public void close() {
	try {
	    socket.close();
	} catch (IOException e) {
	}
    }
}
