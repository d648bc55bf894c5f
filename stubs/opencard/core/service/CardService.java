/*
 * Stand-in for the OpenCard Framework (a host framework that no registry
 * serves): the card service side, only what the RMI client calls, and what
 * one short example needs to do the framework's part.
 */
package opencard.core.service;

/**
 *  A service that talks to the card through a channel of its scheduler.
 */
public abstract class CardService {
    protected CardServiceScheduler scheduler;
    private CardChannel channel;

    protected void initialize(CardServiceScheduler scheduler) {
	this.scheduler = scheduler;
    }

    protected void allocateCardChannel() {
	channel = scheduler.getChannel();
    }

    protected void releaseCardChannel() {
	channel = null;
    }

    protected CardChannel getCardChannel() {
	return channel;
    }
}
