package com.sun.javacard.javax.smartcard.rmiclient;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * This implements the client side of the OCF RMI.
 */
public class JavaCardRMIConnect {

  private static ResourceBundle _messages = PropertyResourceBundle
      .getBundle("com/sun/javacard/javax/smartcard/rmiclient/MessagesBundle");

  private CardAccessor cAccessor = null;

  private byte insByte = (byte) 0x00;

  private CardObjectFactory customObjectFactory = null;

  private byte[] selectResponse = null;

  // Tag values for the returned select data.
  private static final byte FCI_TAG = (byte) 0x6F;

  private static final byte APPLICATION_TAG = (byte) 0x6E;

  private static final byte RMI_TAG = (byte) 0x5E;

  private static final short RMI_VERSION = 0x0202;

  public JavaCardRMIConnect(CardAccessor cAccessor) {
    this.cAccessor = cAccessor;
  }

  /**
   * Sends the select APDU to the card containing the title of the applet
   * to be selected and waits for the reply. The reply isn't analyzed here
   * but rather it is saved for use by JavaCardRMIConnect.getInitialReference
   * @param appletName the name of the applet to be selected
   * @exception RemoteException
   * @exception IOException if the call failed.
   * @return the APDU reply from the card.
   */
  public byte[] selectApplet(byte[] appletName) throws IOException {
    CardObjectFactory objFactory = null;
    try {
      Class c = Class
          .forName("com.sun.javacard.ocfrmiclientimpl.JCCardObjectFactory");
      // The constructor is looked up by the exact parameter type CardAccessor, so the factory must
      // declare that signature.
      Class[] parm = {CardAccessor.class};
      Constructor constructor = c.getConstructor(parm);
      Object[] args = {this.cAccessor};
      objFactory = (CardObjectFactory) constructor.newInstance(args);
    } catch (Exception e) {
      // Any reflection failure becomes a RemoteException: class missing, no matching constructor,
      // or a throwing constructor. The cause is not kept.
      throw new RemoteException(_messages.getString("fail.1"));
    }

    return selectApplet(appletName, objFactory);
  }

  /**
   * Sends the select APDU to the card containing the title of the applet
   * to be selected and waits for the reply. The reply isn't analyzed here
   * but rather it is saved for use by JavaCardRMIConnect.getInitialReference
   * @param objFactory the customOjectFactory.
   * @param appletName the name of the applet to be selected
   * @exception RemoteException
   * @exception IOException if the call failed.
   * @return the APDU reply from the card.
   */
  public byte[] selectApplet(byte[] appletName, CardObjectFactory objFactory)
      throws IOException {

    // Stored before the format check, so even a rejected call replaces the factory used by
    // getInitialReference.
    customObjectFactory = objFactory;

    // The APDU is a 5-byte header (CLA, INS, P1, P2, Lc), then the AID, then Le. A 7-byte AID
    // gives a 13-byte APDU.
    byte[] selectApdu = new byte[6 + appletName.length];
    selectApdu[0] = (byte) 0x00; // CLA
    selectApdu[1] = (byte) 0xA4; // INS

    selectApdu[2] = (byte) 0x04; // P1: Select by name, first occurence

    // P2 follows the factory's remote reference format: format 1 sends 0x00 and format 2 sends
    // 0x10. Any other format is rejected before anything reaches the card.
    switch (objFactory.getRemoteRefFormat()) {
      case 1:
        selectApdu[3] = (byte) 0x00; // P2: Return information, no next
                                       // occurence
        break;
      case 2:
        selectApdu[3] = (byte) 0x10; // P2: Return information, no next
                                       // occurence
        break;
      default:
        throw new RemoteException(_messages.getString("fail.2"));
    }

    // Lc is a single byte, so the AID length must fit in 0..255.
    selectApdu[4] = (byte) appletName.length; // Lc

    // Append Le and copy the applet AID after the header.
    selectApdu[selectApdu.length - 1] = (byte) 0x7F;
    for (int i = 0; i < appletName.length; i++) {
      selectApdu[5 + i] = appletName[i];
    }

    this.selectResponse = this.cAccessor.exchangeAPDU(selectApdu);
    return selectResponse;
  }

  /**
   * Gets the initial remote reference. Warning: selectApplet
   * must be called prior to getInitialReference!
   * THe resonse from the selectApplet APDU is analyzed here,
   * and the INS byte passed to the customObjectFactory. 
   */
  public Remote getInitialReference() throws RemoteException {
    int responseCode;
    try {
      // The accessor's reply is read with the status word in its first two bytes and the select
      // data after it.
      responseCode = (selectResponse[0] & 0xFF) << 8
          | (selectResponse[1] & 0xFF);

      if (responseCode != 0x9000) {
        throw new RemoteException(_messages.getString("fail.3")
            + Integer.toHexString(responseCode & 0xFFFF));
      }

      // The offsets are fixed by the two-byte tag and length headers. Tags sit at 2, 4 and 6, the
      // version at 8 and 9, the INS byte at 10, and the remote reference starts at 11.
      if (selectResponse[2] != FCI_TAG) {
        throw new RemoteException(_messages.getString("unsupported.2"));
      }

      if (selectResponse[4] != APPLICATION_TAG) {
        throw new RemoteException(_messages.getString("unsupported.3"));
      }

      if (selectResponse[6] != RMI_TAG) {
        throw new RemoteException(_messages.getString("unsupported.4"));
      }

      // Bytes 8 and 9 taken together must equal RMI_VERSION.
      if ((selectResponse[8] << 8 | selectResponse[9]) != RMI_VERSION) {
        throw new RemoteException(_messages.getString("unsupported.5"));
      }

      byte ins = selectResponse[10];
      customObjectFactory.setINSByte(ins);
    } catch (ArrayIndexOutOfBoundsException e) {
      // A reply too short for any of the fixed offsets above is reported as a RemoteException
      // rather than an index error.
      throw new RemoteException(_messages.getString("response.too_short"));
    }

    try {
      return (Remote) customObjectFactory
          .getObject(
              selectResponse,
              11,
              Remote.class);
    } catch (RemoteException e) {
      // Rethrow...
      throw e;
    } catch (Throwable e) {
      // RemoteExceptions pass through unchanged. Anything else, Errors included, is wrapped with
      // its cause.
      throw new RemoteException(_messages.getString("fail.4"), e);
    }
  }

}
