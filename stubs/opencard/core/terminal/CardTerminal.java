/*
 * Stand-in for the OpenCard Framework (a host framework that no registry
 * serves): only what the card terminal drivers call, and what one short
 * example needs to do the framework's part.
 */
package opencard.core.terminal;

/**
 *  A card reader with one or more slots.
 */
public abstract class CardTerminal {
    protected String name;
    protected String type;
    protected String address;
    protected int slots;

    protected CardTerminal(String name, String type, String address)
	throws CardTerminalException {
	this.name = name;
	this.type = type;
	this.address = address;
    }

    protected void addSlots(int n) {
	slots += n;
    }

    public String getName() {
	return name;
    }

    public abstract void open() throws CardTerminalException;

    public abstract void close() throws CardTerminalException;

    public abstract boolean isCardPresent(int slot) throws CardTerminalException;

    public abstract CardID getCardID(int slot) throws CardTerminalException;

    protected abstract ResponseAPDU internalSendAPDU(int slot, CommandAPDU apdu, int ms)
	throws CardTerminalException;

    public ResponseAPDU sendAPDU(int slot, CommandAPDU apdu, int ms)
	throws CardTerminalException {
	if (slot < 0 || slot >= slots) {
	    throw new CardTerminalException("no slot " + slot + " in " + name);
	}
	return internalSendAPDU(slot, apdu, ms);
    }

    /** Told by a polled terminal that a card is in the slot; nobody here listens. */
    protected void cardInserted(int slot) {
    }

    /** Told by a polled terminal that the slot is empty; nobody here listens. */
    protected void cardRemoved(int slot) {
    }

    public String toString() {
	return "CardTerminal " + name + " (" + type + ", " + address + ")";
    }
}
