/*
 * Stand-in for the javax.comm serial port library: a port named host:port is
 * a serial line carried over TCP to that address; any other name is no port.
 */
package javax.comm;

import java.io.IOException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier {
    protected String name;

    CommPortIdentifier(String name) {
	this.name = name;
    }

    public static CommPortIdentifier getPortIdentifier(String name) throws IOException {
	int col = name.lastIndexOf(':');
	if (col <= 0 || !name.substring(col + 1).matches("[0-9]+")) {
	    throw new IOException("no such port: " + name);
	}
	return new CommPortIdentifier(name);
    }

    /** No line is known before it is named. */
    public static Enumeration getPortIdentifiers() {
	return new Vector().elements();
    }

    public String getName() {
	return name;
    }

    /**
     * Owner and timeout are ignored here, unlike javax.comm's open.
     */
    public CommPort open(String owner, int timeoutMs) throws IOException {
	int col = name.lastIndexOf(':');
	Socket s = new Socket(name.substring(0, col), Integer.parseInt(name.substring(col + 1)));
	s.setTcpNoDelay(true);
	return new CommPort(s);
    }
}
