/*
 * Stand-in for the OpenCard Framework (a host framework that no registry
 * serves): the card service side, only what the RMI client calls, and what
 * one short example needs to do the framework's part.
 */
package opencard.core.service;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

/**
 *  The way to the card in one slot of a terminal.
 */
public class CardChannel {
    protected CardTerminal terminal;
    protected int slot;

    CardChannel(CardTerminal terminal, int slot) {
	this.terminal = terminal;
	this.slot = slot;
    }

    public ResponseAPDU sendCommandAPDU(CommandAPDU command) throws CardTerminalException {
	return terminal.sendAPDU(slot, command, 0);
    }
}
