package com.sun.javacard.apduio;

/**
 *  A command APDU and, after the exchange, the card's response to it.
 *  The command always goes out in full form: CLA INS P1 P2 Lc data Le.
 */
public class Apdu {
    /** CLA INS P1 P2 */
    public byte[] command = new byte[4];
    /**
     * Lc must equal dataIn.length. setDataIn keeps them together, and setting Lc directly can
     * break that.
     */
    public int Lc;
    public byte[] dataIn = new byte[0];
    /** Le asked for before the exchange; the count of response data bytes after it. */
    public int Le;
    public byte[] dataOut = new byte[0];
    public byte[] sw1sw2 = new byte[2];

    public void setDataIn(byte[] data, int len) {
	dataIn = new byte[len];
	System.arraycopy(data, 0, dataIn, 0, len);
	Lc = len;
    }

    public byte[] getCommand() {
	return command;
    }

    /**
     * The echoed command (CLA INS P1 P2 Lc data Le), then the response data and SW1 SW2.
     */
    public byte[] getResponseApduBytes() {
	// The echoed command is 4 header bytes plus Lc plus the Lc and Le bytes, which is Lc + 6. Data
	// and SW1 SW2 follow. With Lc 3 and 2 data bytes out, the total is 13.
	byte[] b = new byte[Lc + 6 + dataOut.length + 2];
	System.arraycopy(command, 0, b, 0, 4);
	// Lc and Le are written as one byte each, so only their low 8 bits appear.
	b[4] = (byte) Lc;
	System.arraycopy(dataIn, 0, b, 5, Lc);
	b[5 + Lc] = (byte) Le;
	System.arraycopy(dataOut, 0, b, Lc + 6, dataOut.length);
	System.arraycopy(sw1sw2, 0, b, b.length - 2, 2);
	return b;
    }

    public String toString() {
	StringBuffer buf = new StringBuffer();
	buf.append("CLA: " + hex(command[0]) + ", INS: " + hex(command[1])
		   + ", P1: " + hex(command[2]) + ", P2: " + hex(command[3])
		   + ", Lc: " + hex(Lc));
	// This loop runs over Lc, not dataIn.length.
	for (int i = 0; i < Lc; i++) {
	    buf.append(", " + hex(dataIn[i]));
	}
	buf.append(", Le: " + hex(Le));
	for (int i = 0; i < dataOut.length; i++) {
	    buf.append(", " + hex(dataOut[i]));
	}
	buf.append(", SW1: " + hex(sw1sw2[0]) + ", SW2: " + hex(sw1sw2[1]));
	return buf.toString();
    }

    static String hex(int b) {
	String s = Integer.toHexString(b & 0xFF);
	return s.length() == 1 ? "0" + s : s;
    }
}
