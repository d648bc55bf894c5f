/*
 * Stand-in for the OpenCard Framework (a host framework that no registry
 * serves): only what the card terminal drivers call, and what one short
 * example needs to do the framework's part.
 */
package opencard.core.terminal;

/**
 *  The response data followed by SW1 SW2.
 */
public class ResponseAPDU {
    protected byte[] apdu;

    public ResponseAPDU(byte[] apdu) {
	this.apdu = apdu.clone();
    }

    public byte[] getBytes() {
	return apdu.clone();
    }

    public String toString() {
	return "ResponseAPDU " + CardID.hex(apdu);
    }
}
