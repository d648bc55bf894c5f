/*
 * Stand-in for the OpenCard Framework (a host framework that no registry
 * serves): the card service side, only what the RMI client calls, and what
 * one short example needs to do the framework's part.
 */
package opencard.core.service;

import opencard.core.terminal.CardTerminal;

/**
 *  Hands out the one channel to the card in a slot.
 */
public class CardServiceScheduler {
    protected CardChannel channel;

    public CardServiceScheduler(CardTerminal terminal, int slot) {
	channel = new CardChannel(terminal, slot);
    }

    CardChannel getChannel() {
	return channel;
    }
}
