package com.sun.javacard.apduio;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *  Talks to a card (or a card simulator) over a pair of streams.
 *  <p>
 *  Each request and each reply is one frame:
 *  <pre>
 *  frame   := 0x60 len_hi len_lo payload[len] lrc     (lrc: XOR of all the bytes before it)
 *  request := cmd args...     cmd: 0x6E power up, 0x4D power down, 0xDE exchange
 *  reply   := status data...  status 0 is success
 *  </pre>
 *  The power-up reply carries the ATR; the exchange request carries
 *  CLA INS P1 P2 Lc data Le and its reply the response data and SW1 SW2.
 */
public class CadClient {
    public static final int FRAME_TAG = 0x60;
    public static final int POWER_UP = 0x6E;
    public static final int POWER_DOWN = 0x4D;
    public static final int EXCHANGE = 0xDE;

    protected BufferedInputStream in;
    protected BufferedOutputStream out;

    public CadClient(BufferedInputStream in, BufferedOutputStream out) {
	this.in = in;
	this.out = out;
    }

    /**
     * @return the card's ATR
     */
    public byte[] powerUp() throws IOException, TLP224Exception {
	return request(new byte[] { (byte) POWER_UP });
    }

    public void powerDown() throws IOException, TLP224Exception {
	request(new byte[] { (byte) POWER_DOWN });
    }

    /**
     * Sends the command of <code>apdu</code> and fills in its response:
     * the data, SW1 SW2 and, in Le, the number of data bytes.
     */
    public void exchangeApdu(Apdu apdu) throws IOException, TLP224Exception {
	// The request is the exchange byte, 4 header bytes, Lc, the data and Le. With Lc 3, that is 10
	// bytes.
	byte[] cmd = new byte[apdu.Lc + 7];
	cmd[0] = (byte) EXCHANGE;
	System.arraycopy(apdu.command, 0, cmd, 1, 4);
	cmd[5] = (byte) apdu.Lc;
	System.arraycopy(apdu.dataIn, 0, cmd, 6, apdu.Lc);
	cmd[apdu.Lc + 6] = (byte) apdu.Le;
	byte[] resp = request(cmd);
	// The status byte is already removed by request, so at least SW1 and SW2 must remain.
	if (resp.length < 2) {
	    throw new TLP224Exception("response too short");
	}
	apdu.dataOut = new byte[resp.length - 2];
	System.arraycopy(resp, 0, apdu.dataOut, 0, apdu.dataOut.length);
	System.arraycopy(resp, resp.length - 2, apdu.sw1sw2, 0, 2);
	// Le is overwritten with the count of data bytes actually received.
	apdu.Le = apdu.dataOut.length;
    }

    byte[] request(byte[] payload) throws IOException, TLP224Exception {
	writeFrame(out, payload);
	byte[] reply = readFrame(in);
	// The first payload byte is the status. An empty reply or a nonzero status throws before any
	// data is returned.
	if (reply.length == 0 || reply[0] != 0) {
	    throw new TLP224Exception("card error status "
		      + (reply.length == 0 ? "missing" : Apdu.hex(reply[0])));
	}
	// The status byte is dropped here.
	byte[] data = new byte[reply.length - 1];
	System.arraycopy(reply, 1, data, 0, data.length);
	return data;
    }

    public static void writeFrame(OutputStream os, byte[] payload) throws IOException {
	// Framing adds 4 bytes: the tag, two length bytes and the LRC. The LRC slot starts at zero, so
	// the XOR loop leaves the XOR of all other bytes in it.
	byte[] f = new byte[payload.length + 4];
	f[0] = (byte) FRAME_TAG;
	// The length is 16 bits, big-endian, so a payload must be at most 65535 bytes. For example,
	// 300 is written as 0x01 0x2C.
	f[1] = (byte) (payload.length >> 8);
	f[2] = (byte) payload.length;
	System.arraycopy(payload, 0, f, 3, payload.length);
	for (int i = 0; i < f.length - 1; i++) {
	    f[f.length - 1] ^= f[i];
	}
	os.write(f);
	os.flush();
    }

    /**
     * @return the payload of the next frame
     */
    public static byte[] readFrame(InputStream is) throws IOException, TLP224Exception {
	byte[] head = new byte[3];
	readFully(is, head);
	if ((head[0] & 0xFF) != FRAME_TAG) {
	    throw new TLP224Exception("bad frame tag " + Apdu.hex(head[0]));
	}
	byte[] payload = new byte[((head[1] & 0xFF) << 8) | (head[2] & 0xFF)];
	readFully(is, payload);
	// Sign extension of the bytes does not matter, because only the low 8 bits are compared.
	int lrc = head[0] ^ head[1] ^ head[2];
	for (int i = 0; i < payload.length; i++) {
	    lrc ^= payload[i];
	}
	// A stream that ends before the LRC byte is reported as EOF, not as a checksum error.
	int b = is.read();
	if (b < 0) {
	    throw new EOFException();
	}
	if ((lrc & 0xFF) != b) {
	    throw new TLP224Exception("bad frame checksum");
	}
	return payload;
    }

    static void readFully(InputStream is, byte[] b) throws IOException {
	// read can return fewer bytes than asked, so this loops until the array is full. An end of
	// stream throws EOFException.
	for (int n = 0; n < b.length; ) {
	    int r = is.read(b, n, b.length - n);
	    if (r < 0) {
		throw new EOFException();
	    }
	    n += r;
	}
    }
}
