/*
 * Stand-in for the OpenCard Framework (a host framework that no registry
 * serves): only what the card terminal drivers call, and what one short
 * example needs to do the framework's part.
 */
package opencard.core.terminal;

public class CommandAPDU {
    protected byte[] apdu;

    public CommandAPDU(byte[] apdu) {
	this.apdu = apdu.clone();
    }

    public byte[] getBytes() {
	return apdu;
    }

    public String toString() {
	return "CommandAPDU " + CardID.hex(apdu);
    }
}
