package com.sun.javacard.javax.smartcard.rmiclient;

import java.io.IOException;

/**
 * The way the RMI client sends APDUs to the card.
 */
public interface CardAccessor {

  /**
   * Exchanges one APDU with the card.
   * @param apdu the command APDU
   * @return the status word (SW1 SW2), then the response data
   */
  byte[] exchangeAPDU(byte[] apdu) throws IOException;

  /**
   * @return the identifier of this session with the card
   */
  short getSessionIdentifier();
}
