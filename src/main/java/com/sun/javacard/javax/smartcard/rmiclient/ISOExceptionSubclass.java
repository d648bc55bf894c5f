package com.sun.javacard.javax.smartcard.rmiclient;

import javacard.framework.ISOException;

/**
 * An ISOException stub class which will be used client side to transmit the
 * exception message sent from the card. 
 */
public class ISOExceptionSubclass extends ISOException {

  private String message;

  public ISOExceptionSubclass(String message, short reason) {
    super(reason);
    this.message = message;
  }

  /**
   * Overrides the inherited message so the text received from the card is what callers see.
   */
  public String getMessage() {
    return message;
  }

}
