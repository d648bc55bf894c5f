package com.sun.javacard.ocfrmiclientimpl;

import com.sun.javacard.javax.smartcard.rmiclient.CardAccessor;

import java.io.IOException;

import opencard.core.service.CardChannel;
import opencard.core.service.CardService;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

/**
 * This implementation of the <code>CardAccessor</code> interface
 * is used by the <code>CardObjectFactory</code> to dispatch
 * APDUs to the card through OCF.
 */

public class OCFCardAccessor extends CardService implements CardAccessor {
    private static final boolean debug = false;


    /* 
     * Pseudo-random session ID
     */

    private short ID;

    /* 
     * Card channel to which this cardAccessor is linked to.
     */

    private CardChannel cardChannel = null;

   
    /* 
     * Construct a new <code>CardAccessor</code> with a pseudo-random session ID.
     */

    public OCFCardAccessor() {
	// The session ID lies between 0 and Short.MAX_VALUE - 1.
	ID = (short)(Math.random() * Short.MAX_VALUE);
    }


    /* 
     * Exchange an APDU with the card.
     * @param cmdAPDU the byte array representation of the command APDU
     * @return byte[] the response APDU with the status word moved to the front
     */

    public byte[] exchangeAPDU(byte[] cmdAPDU) throws IOException {
	ResponseAPDU res;
	// The channel is claimed for this exchange only, so other services on the card can have it.
	allocateCardChannel();
	this.cardChannel = getCardChannel();
	try {
	    res = cardChannel.sendCommandAPDU(new CommandAPDU(cmdAPDU));
	} catch (CardTerminalException e) {
	    // Terminal errors become IOException, keeping only the message.
	    throw new IOException(e.getMessage());
	} finally {
	    releaseCardChannel();
	}
	byte[] result = res.getBytes();

	// move the trailing status word to the front of the response
	byte sw1 = result[result.length - 2];
	byte sw2 = result[result.length - 1];
	// The data shifts right by two in place so the status word can go at index 0.
	System.arraycopy(result, 0, result, 2, result.length - 2);
	result[0] = sw1;
	result[1] = sw2;
	return result;
    }


    /* 
     * Get the session ID.
     * @return short the pseudo-random number representing the session
     */

    public short getSessionIdentifier() {
	return ID;
    }
}
