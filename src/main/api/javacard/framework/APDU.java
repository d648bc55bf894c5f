package javacard.framework;

/**
 * The command being processed and its response.
 */
public final class APDU {

    /**
     * Made by the card's runtime only.
     */
    APDU() {
    }

    /**
     * The buffer that holds the command header and data, and the response.
     */
    public native byte[] getBuffer();

    /**
     * Reads the command data into the buffer at OFFSET_CDATA; returns its length.
     */
    public native short setIncomingAndReceive();

    /**
     * Turns to sending; returns Le.
     */
    public native short setOutgoing();

    /**
     * Call this after setOutgoing and before sendBytes, the order setOutgoingAndSend follows.
     */
    public native void setOutgoingLength(short len);

    /**
     * bOff and len index the buffer returned by getBuffer.
     */
    public native void sendBytes(short bOff, short len);

    /**
     * setOutgoing, setOutgoingLength(len), sendBytes(bOff, len) in one call.
     */
    public native void setOutgoingAndSend(short bOff, short len);
}
