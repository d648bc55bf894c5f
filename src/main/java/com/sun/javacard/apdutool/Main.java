/*
 * Parses the options, then runs each script in the order given against the card over TCP. Each
 * script gets its own input stream and a new socket, which ReaderWriter uses to send the script's
 * commands and log the results. The first failure returns status 1, and status 0 comes only after
 * every script has run.
 */
package com.sun.javacard.apdutool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Vector;

/**
 *  Runs APDU scripts against a card reached over TCP.
 *  <pre>
 *  apdutool [-h host] [-p port] [-noatr] [script ...]
 *  </pre>
 *  With no script, or "-", the script is read from standard input.
 *  The log goes to standard output.
 */
public class Main {
    public static void main(String[] args) {
	System.exit(run(args));
    }

    /**
     * @return the exit status
     */
    static int run(String[] args) {
	String host = "localhost";
	int port = 9025;
	boolean printATR = true;
	Vector scripts = new Vector();
	try {
	    for (int i = 0; i < args.length; i++) {
		// "-h" and "-p" take the next argument; if it is missing, the index error and a bad port
		// number are both RuntimeExceptions, and the usage message covers them.
		if (args[i].equals("-h")) {
		    host = args[++i];
		} else if (args[i].equals("-p")) {
		    port = Integer.parseInt(args[++i]);
		} else if (args[i].equals("-noatr")) {
		    printATR = false;
		} else if (args[i].startsWith("-") && args[i].length() > 1) {
		    throw new IllegalArgumentException(args[i]);
		} else {
		    scripts.addElement(args[i]);
		}
	    }
	} catch (RuntimeException e) {
	    System.err.println(Msg.getMessage("main.1"));
	    return 1;
	}
	if (scripts.isEmpty()) {
	    scripts.addElement("-");
	}
	PrintWriter log = new PrintWriter(System.out, true);
	for (int i = 0; i < scripts.size(); i++) {
	    String name = (String) scripts.elementAt(i);
	    InputStream in;
	    try {
		in = name.equals("-") ? System.in : new FileInputStream(name);
	    } catch (IOException e) {
		Msg.error("main.3", new Object[] { name });
		return 1;
	    }
	    // try-with-resources closes each script's connection before the next opens.
	    try (Socket socket = new Socket(host, port)) {
		socket.setTcpNoDelay(true);
		ReaderWriter rw = new ReaderWriter(in,
			new BufferedInputStream(socket.getInputStream()),
			new BufferedOutputStream(socket.getOutputStream()),
			log);
		rw.setPrintATR(printATR);
		rw.run();
	    } catch (IOException e) {
		Msg.error("main.2", new Object[] { host + ":" + port, e.getMessage() });
		return 1;
	    } catch (ReaderWriterError e) {
		System.err.println(e.getMessage());
		return 1;
	    }
	}
	return 0;
    }
}
