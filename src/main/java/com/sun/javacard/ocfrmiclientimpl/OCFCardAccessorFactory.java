/*
 * Offers OCF a single card service, OCFCardAccessor, for any card: getCardType ignores its
 * arguments and returns a JavaCardType, and getClasses yields the services array through an
 * enumerator that walks from the last entry down.
 */
package com.sun.javacard.ocfrmiclientimpl;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import opencard.core.service.CardServiceFactory;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.CardType;
import opencard.core.terminal.CardID;

/**
 * A <code>CardServiceFactory</code> implementation that 
 * provides the OCF implementation
 * of the <code>CardAccessor</code> interface.
 */

public class OCFCardAccessorFactory extends CardServiceFactory {

    private static int NUMCARDSERVICES = 1;
    /**
     * Sized by NUMCARDSERVICES; the constructor fills index 0, so the count and the filled entries
     * must stay in step.
     */
    private Class[] services = new Class[NUMCARDSERVICES];

    /**
     * Basic constructor.
     */

    public OCFCardAccessorFactory() {
	services[0] = OCFCardAccessor.class;
    }


    /**
     * Method defined in CardServiceFactory
     */

    protected CardType getCardType(CardID cardID, CardServiceScheduler cardService){
	return new JavaCardType();
     }
    
    /** 
     * Method defined in CardServiceFactory
     */
    protected Enumeration getClasses(CardType cardType){
	// A new enumerator per call, so each caller sees the full list.
	return new Enumerator(NUMCARDSERVICES);
    }

    
    /*
     * Enumerate over the service classes
     */
    
    private class Enumerator implements Enumeration {
	int count = 0;

	public Enumerator(int count) {
	    this.count = count;
	}

	public boolean hasMoreElements() {
	    return count > 0;
	}

	public Object nextElement() {
	    if (count == 0) {
		throw new NoSuchElementException("OCFCardAccessorFactory");
	    } 

	    else {
		// Pre-decrement: count 1 returns services[0] and leaves count 0, ending the enumeration.
		return services[--count];
	    }	    
	}
    }
}
