/*
 * Stand-in for the reference card simulator (a device): a small server that
 * speaks the frames of com.sun.javacard.apduio.CadClient and hands each APDU
 * to the jcardsim simulator, which plays the card.
 */
package cardsim;

import com.licel.jcardsim.base.Simulator;
import com.licel.jcardsim.samples.HelloWorldApplet;
import com.sun.javacard.apduio.CadClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javacard.framework.AID;

/**
 *  java cardsim.CardSimulator [-p port]      (port 9025 by default)
 *  <p>
 *  Serves one connection at a time on the loopback address.
 */
public class CardSimulator implements Runnable {
    public static final byte[] HELLO_AID = {
	(byte) 0xA0, 0x00, 0x00, 0x00, 0x62, 0x03, 0x01, 0x0C, 0x01, 0x01
    };

    /** PurseApplet, reference format 1 (stubs) and 2 (proxies) */
    public static final byte[] PURSE_STUB_AID = { (byte) 0xA0, 0x00, 0x00, 0x00, 0x62, 0x03, 0x01, 0x0C, 0x02, 0x01 };
    public static final byte[] PURSE_PROXY_AID = { (byte) 0xA0, 0x00, 0x00, 0x00, 0x62, 0x03, 0x01, 0x0C, 0x02, 0x02 };

    protected ServerSocket server;
    protected Simulator sim = new Simulator();

    public CardSimulator(int port) throws IOException {
	server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
	sim.installApplet(new AID(HELLO_AID, (short) 0, (byte) HELLO_AID.length),
			  HelloWorldApplet.class);
	sim.installApplet(new AID(PURSE_STUB_AID, (short) 0, (byte) PURSE_STUB_AID.length),
			  PurseApplet.class, new byte[] { 1 }, (short) 0, (byte) 1);
	sim.installApplet(new AID(PURSE_PROXY_AID, (short) 0, (byte) PURSE_PROXY_AID.length),
			  PurseApplet.class, new byte[] { 2 }, (short) 0, (byte) 1);
    }

    public int getPort() {
	return server.getLocalPort();
    }

    public void run() {
	while (!server.isClosed()) {
	    try (Socket s = server.accept()) {
		serve(new BufferedInputStream(s.getInputStream()),
		      new BufferedOutputStream(s.getOutputStream()));
	    } catch (Exception e) {
		// connection ended; wait for the next one
	    }
	}
    }

    void serve(BufferedInputStream in, BufferedOutputStream out) throws Exception {
	while (true) {
	    byte[] req = CadClient.readFrame(in);
	    byte[] data;
	    switch (req[0] & 0xFF) {
	    case CadClient.POWER_UP:
		sim.reset();
		data = sim.getATR();
		break;
	    case CadClient.POWER_DOWN:
		sim.reset();
		data = new byte[0];
		break;
	    case CadClient.EXCHANGE:
		data = exchange(req);
		break;
	    default:
		CadClient.writeFrame(out, new byte[] { 1 });
		continue;
	    }
	    byte[] reply = new byte[data.length + 1];
	    System.arraycopy(data, 0, reply, 1, data.length);
	    CadClient.writeFrame(out, reply);
	}
    }

    /**
     * @param req 0xDE CLA INS P1 P2 Lc data Le
     * @return the response data and SW1 SW2
     */
    byte[] exchange(byte[] req) {
	byte[] cmd = new byte[req.length - 1];
	System.arraycopy(req, 1, cmd, 0, cmd.length);
	try {
	    if (cmd[1] == (byte) 0xA4 && cmd[2] == 0x04) {
		byte[] r = sim.selectAppletWithResult(new AID(cmd, (short) 5, cmd[4]));
		return r == null ? new byte[] { 0x6A, (byte) 0x82 } : r;
	    }
	    return sim.transmitCommand(cmd);
	} catch (RuntimeException e) {
	    return new byte[] { 0x6F, 0x00 };
	}
    }

    public static void main(String[] args) throws IOException {
	int port = 9025;
	if (args.length == 2 && args[0].equals("-p")) {
	    port = Integer.parseInt(args[1]);
	}
	CardSimulator cs = new CardSimulator(port);
	System.out.println("card simulator on localhost:" + cs.getPort());
	System.out.println("HelloWorld applet AID " + hex(HELLO_AID));
	System.out.println("Purse RMI applet AIDs " + hex(PURSE_STUB_AID) + " (stubs), "
			   + hex(PURSE_PROXY_AID) + " (proxies)");
	cs.run();
    }

    static String hex(byte[] b) {
	StringBuffer buf = new StringBuffer();
	for (int i = 0; i < b.length; i++) {
	    buf.append(String.format("0x%02x ", b[i] & 0xFF));
	}
	return buf.toString().trim();
    }
}
