/*
 * Stand-in for the OpenCard Framework (a host framework that no registry
 * serves): only what the card terminal drivers call, and what one short
 * example needs to do the framework's part.
 */
package opencard.core.terminal;

/**
 *  Identifies a card by its ATR.
 */
public class CardID {
    protected byte[] atr;

    public CardID(byte[] atr) {
	this.atr = atr.clone();
    }

    public String toString() {
	return "CardID ATR: " + hex(atr);
    }

    static String hex(byte[] b) {
	StringBuffer buf = new StringBuffer();
	for (int i = 0; i < b.length; i++) {
	    buf.append(String.format("%02X ", b[i] & 0xFF));
	}
	return buf.toString().trim();
    }
}
