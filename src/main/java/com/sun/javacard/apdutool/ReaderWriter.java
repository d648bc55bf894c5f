/*
 * Runs an APDU script: run() pulls commands from a ScriptParser built over the script stream, and
 * for each one it powers the card up or down through a CadClient over the given byte streams,
 * sleeps, exchanges an APDU, or writes to the log. A local print flag, switched by the output on
 * and off commands, gates all log output, and a null log silences output altogether. A parse,
 * token, card or I/O failure, or an ArrayIndexOutOfBoundsException, ends the run: the card is
 * powered down, any error from that is ignored, and a ReaderWriterError is thrown instead.
 */
package com.sun.javacard.apdutool;

import com.sun.javacard.apduio.Apdu;
import com.sun.javacard.apduio.CadClient;
import com.sun.javacard.apduio.TLP224Exception;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

/**
 *  Program to read the script file and
 *  send the APDUs to the card via the APDUIO API.
 *
 */
public class ReaderWriter implements Runnable
{
    protected PrintWriter log;
    protected ScriptParser parser;
    protected CadClient cad;
    /**
     * Answer-to-reset bytes from the latest power-up; null until a power-up command has run.
     */
    public byte[] ATR;
    protected boolean printATR = true;

    public ReaderWriter(InputStream in,
			BufferedInputStream is,
			BufferedOutputStream os,
			PrintWriter log) throws IOException {
	this.log = log;
	parser = new ScriptParser(in);
	cad = new CadClient(is, os);
    }

    public void setPrintATR(boolean v) {
	printATR = v;
    }

    public void run() {
	// default is to print output to console until turned off
	// by "output off" command.
	boolean print = true;
	try {
	    ScriptCommand cmd;
	    while ((cmd = parser.getScriptCommand()) != null) {
		switch (cmd.getType()) {
		case 1: // power up
		    ATR = cad.powerUp();
		    if ((log != null) && (printATR) && (print)) {
			StringBuffer buf = 
			    new StringBuffer(4 * ATR.length);
			// Each ATR byte becomes its Msg.toHexString form followed by a space, all on one line.
			for (int i = 0; i < ATR.length; i++) {
			    buf.append(Msg.toHexString(ATR[i]));
			    buf.append(" ");
			}
			Msg.info("readerwriter.1", new Object[] { buf.toString() });
		    }
		    break;
		case 2: // power down
		    try {
			// ignore errors on POWER DOWN
			cad.powerDown();
                    } catch (IOException e) {}
		    break;
		case 3: // wait
		    try {
			int seconds = ((Integer) 
				       cmd.getData()).intValue();
			// seconds to milliseconds
			Thread.sleep(1000 * seconds); 
                    } catch (InterruptedException ie) {}
		    break;
		case 4: // APDU
		    Apdu apdu = (Apdu) cmd.getData();
		    // Only a warning is given when the command's second byte equals 0x60; the APDU is
		    // still sent.
		    if (apdu.getCommand()[1] == 0x60) {
			Msg.warn("special.1", null);
		    }
		    cad.exchangeApdu(apdu);
		    if ((log != null) && (print)) {
			log.println(apdu);
		    }
		    break;
		case 5: // comment
		    if ((log != null) && (print)) {
			log.println(cmd.getData());
		    }
		    break;
		case 6: // output on
		    print = true;
		    // print was just set, so when a log is present this marker is always written, even if
		    // output had been off.
		    if ((log != null) && (print)) {
			log.println("OUTPUT ON;");
		    }
		    break;
		case 7: // output off
		    // Logged before print is cleared, so the marker appears only if output was on.
		    if ((log != null) && (print)) {
			log.println("OUTPUT OFF;");
		    }
		    print = false;
		    break;
		default:
		    throw new ParseException(Msg.getMessage("parser.4"));
		}
	    }
	}
	catch (ParseException e) {
	    // Power down before rethrowing so the card is not left powered; failures from the
	    // power-down are swallowed so the original error is the one reported.
	    try {
		cad.powerDown();
	    } catch (TLP224Exception ignore) {
                    } catch (IOException ignore) {}
	    throw new ReaderWriterError
		(Msg.getMessage
		 ("ParseException") + e.getMessage());
	}
	catch (TokenMgrError e) {
	    try {
		cad.powerDown();
	    } catch (TLP224Exception ignore) {
                    } catch (IOException ignore) {}
	    throw new ReaderWriterError
		(e.getMessage());
	}
	catch (TLP224Exception e) {
	    try {
		cad.powerDown();
	    } catch (TLP224Exception ignore) {
                    } catch (IOException ignore) {}
	    throw new ReaderWriterError(e.getMessage());
	}
	catch (IOException e) {
	    try {
		cad.powerDown();
	    } catch (TLP224Exception ignore) {
                    } catch (IOException ignore) {}
	    throw new ReaderWriterError(e.getMessage());
	}
	catch (ArrayIndexOutOfBoundsException e) { 
	    // clean up, and discard this thread.
	    try {
		cad.powerDown();
	    } catch (TLP224Exception ignore) {
                    } catch (IOException ignore) {}
	    throw new ReaderWriterError(Msg.getMessage
					("special.2"));
	}
    }
}
