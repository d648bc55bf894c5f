/*
 * Stand-in for the OpenCard Framework (a host framework that no registry
 * serves): the card service side, only what the RMI client calls, and what
 * one short example needs to do the framework's part.
 */
package opencard.core.service;

import java.util.Enumeration;

import opencard.core.terminal.CardID;

/**
 *  Knows the card services for the cards it recognises.
 */
public abstract class CardServiceFactory {
    protected abstract CardType getCardType(CardID cid, CardServiceScheduler scheduler);

    protected abstract Enumeration getClasses(CardType type);

    /**
     * @return a service of the class asked for (or a subclass), bound to the
     * scheduler, or null when the factory has none for this card
     */
    public CardService getCardServiceInstance(Class clazz, CardID cid,
					      CardServiceScheduler scheduler)
	throws Exception {
	Enumeration e = getClasses(getCardType(cid, scheduler));
	while (e.hasMoreElements()) {
	    Class c = (Class) e.nextElement();
	    if (clazz.isAssignableFrom(c)) {
		CardService service = (CardService) c.getDeclaredConstructor().newInstance();
		service.initialize(scheduler);
		return service;
	    }
	}
	return null;
    }
}
