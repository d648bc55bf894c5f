package com.sun.javacard.ocfrmiclientimpl;

import opencard.core.service.CardType;

/**
 * The card type given to every card by <code>OCFCardAccessorFactory</code>.
 */
public class JavaCardType extends CardType {
}
