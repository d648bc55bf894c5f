package com.sun.javacard.comterminal;

import com.sun.javacard.apduio.Apdu;
import com.sun.javacard.apduio.CadClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.Pollable;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.Tracer;
import opencard.opt.terminal.PowerManagementInterface;

/** Implements the CardTerminal interface for communicating with the card via
 * a standard serial port.
 */
public class ComTerminal extends CardTerminal
  implements Pollable, PowerManagementInterface
{
  private static ResourceBundle _messages =
    PropertyResourceBundle.getBundle(
      "com/sun/javacard/comterminal/MessagesBundle");


  private static Tracer ctracer = new Tracer(ComTerminal.class);

  /**
   * The name of the serial port that open() opens.
   */
  private String portName;

  /**
   * The open serial port, closed by close().
   */
  private Object sPort;

  /**
   * Indicates whether the card is inserted or not.
   */
  private boolean CardPresent = false;
  /**
   * Cached ATR. Used to cache the ATR and return it, if CardPresent is true.
   * @see #getCardID
   */
  private byte[] cachedATR = null;
  /**
   * ComTerminal constructor.
   * Takes the same parameters as the superclass CardTerminal. See
   * {@link opencard.core.terminal.CardTerminal#CardTerminal}
   */
  protected ComTerminal(String name, String type, String sysName)
    throws CardTerminalException
  {
    super(name, type, sysName);
    // Stored before open() runs, which looks the port up by this name.
    portName = sysName;
    addSlots(1);
  }

  /**
   * Implements {@link opencard.core.terminal.CardTerminal#open}
   */
  public void open() throws CardTerminalException
  {
    // Any exception not caught below, including failure of the powerUpCard call, is rethrown as a
    // CardTerminalException carrying its text.
    try {
      ctracer.info("open", _messages.getString("msg.1") + getName());
      try {
        // The serial port library is reached only through reflection, so this class loads even
        // when javax.comm is absent; a ClassNotFoundException is then reported and open() returns
        // with no card present.
        Class commPortClass =
          Class.forName("javax.comm.CommPort");
        Class iClass =
          Class.forName("javax.comm.CommPortIdentifier");
        Object pi = iClass.getMethod(
          "getPortIdentifier",
          new Class[]
          { String.class }).invoke(
              null,
              new Object[]
              { portName });
        // Opens the port under the owner name "apdutool", waiting at most 30000 ms if another
        // owner holds it.
        sPort = iClass.getMethod(
          "open",
          new Class[] {
            String.class,
            Integer.TYPE
          }).invoke(pi,
                    new Object[] {
                      "apdutool",
                      new Integer(30000)
                    });

        Method getInputStreamMethod = commPortClass.getMethod(
          "getInputStream",
          new Class[] {});
        Method getOutputStreamMethod = commPortClass.getMethod(
          "getOutputStream",
          new Class[] {});
        InputStream is =
          (InputStream)getInputStreamMethod.invoke(sPort,
             new Object[] {});
        OutputStream os =
          (OutputStream)getOutputStreamMethod.invoke(sPort,
             new Object[] {});
        BufferedInputStream bis = new BufferedInputStream(is);
        BufferedOutputStream bos = new BufferedOutputStream(os);
        // The CadClient must exist before powerUpCard, which reads the ATR through it.
        cad=new CadClient(bis,bos);
        // Powers the card on slot 0 and caches its ATR before the terminal is registered for
        // polling.
        powerUpCard(0,0);
        CardTerminalRegistry.getRegistry().addPollable(this);
        // Set last, so a failure earlier in open() leaves the card marked absent and close() does
        // nothing.
        CardPresent = true;
      }
      catch(ClassNotFoundException e) {
        System.out.println("No javax.comm library installed");
      }
      catch(InvocationTargetException e) {
        // A failure inside a reflected call, such as an unknown or busy port, lands here; the
        // available ports are listed and the process ends.
        System.out.println("Can't open port  " + portName + " , " +
          e.getCause());
        // List possible ports.
        try {

          Class iClass =
            Class.forName("javax.comm.CommPortIdentifier");
          Method getPortIdentifiers =
            iClass.getMethod("getPortIdentifiers",
              new Class[] {});
          Method getIdName =
            iClass.getMethod("getName", new Class[] {});
          Enumeration pids = (Enumeration)
            getPortIdentifiers.invoke(null, new Object[]{});
          System.out.println("Available ports:");
          // An empty or null enumeration prints a placeholder instead of an empty list.
          if (pids != null && pids.hasMoreElements()) {
            while (pids.hasMoreElements()) {
              Object obj = pids.nextElement();
              String id = (String)
                getIdName.invoke(obj, new Object[] {});
              System.out.println(id);
            }
          } else {
            System.out.println("<< No ports available >>");
          }
        }
        catch(Exception e2) { System.exit(1); }
        finally { System.exit(1); }
      }
    }
    catch(Exception e) {
      // A port already opened is closed again.
      try {
        if (sPort != null)
          sPort.getClass().getMethod("close", new Class[] {}).invoke(sPort, new Object[] {});
      } catch(Exception e2) {
      }
      throw new CardTerminalException( e.toString() );
    }
  }
  /**
   * Implements {@link opencard.core.terminal.CardTerminal#close}
   */
  public void close() throws CardTerminalException
  {
    int slot = 0;

    // Only a terminal that opened successfully is powered down and removed from polling.
    if (CardPresent) {
      ctracer.info("close", _messages.getString("msg.2") + getName());
      try {
        powerDownCard(slot, 0);
        sPort.getClass().getMethod("close", new Class[] {}).invoke(sPort, new Object[] {});
        CardTerminalRegistry.getRegistry().removePollable(this);
        CardPresent = false;
      } catch(Exception e) {
        throw new CardTerminalException(e.toString());
      }
    }
  }

  /**
   * Implements
   * {@link opencard.opt.terminal.PowerManagementInterface#powerUpCard}
   */
  public void powerUpCard(int slot, int mode) throws CardTerminalException {
    try {
      // The ATR returned on power-up is cached for getCardID.
      cachedATR = cad.powerUp();
    } catch (Exception e) {
      throw new CardTerminalException( e.toString() );
    }
  }

  /**
   * Implements
   * {@link opencard.opt.terminal.PowerManagementInterface#powerDownCard}
   */
  public void powerDownCard(int slot, int mode) {
    try {
      // Failures while powering down are ignored, so close() still removes the terminal from
      // polling.
      cad.powerDown();
    } catch (Exception e) {
    }
  }

  /**
   * Splits the command bytes into header, data and Le, as in the command APDU layout. For Lc = 3
   * the data is bytes 5 to 7 and Le, if any, is byte 8.
   */
  private Apdu cAPDUtoJCDEVapdu(CommandAPDU capdu) {
    Apdu apdu = new Apdu();
    byte[] c_bytes = capdu.getBytes();
    // header (CLA, INS, P1, P2), then Lc at offset 4 and data from offset 5
    System.arraycopy(c_bytes, 0, apdu.command, 0,  4);
    // Lc is read as unsigned, giving 0 to 255; a command of the header alone, or of the header
    // and Le, has none.
    int length = (c_bytes.length > 5) ? c_bytes[4] & 0xff : 0;
    byte[] c_data = new byte[length];
    if (length > 0)
      System.arraycopy(c_bytes, 5, c_data, 0, length);

    ctracer.info("internalSendAPDU", _messages.getString("msg.3") + 
      c_data.toString());

    apdu.setDataIn(c_data, length);
    // Le follows the data, or the header when there is no Lc, if present.
    int end = (c_bytes.length > 5) ? 5 + length : 4;
    apdu.Le = (c_bytes.length > end) ? (c_bytes[end] & 0xff) : 0;
    return apdu;
  }

  /**
   * Implements
   * {@link opencard.core.terminal.CardTerminal#internalSendAPDU}
   */
  public ResponseAPDU internalSendAPDU(int slot, CommandAPDU capdu, int mode)
    throws CardTerminalException
  {
    Apdu apdu = cAPDUtoJCDEVapdu(capdu);
    // Lc again, needed to find where the response starts in the returned bytes.
    int lc = apdu.Lc;

    ctracer.info("internalSendAPDU", _messages.getString("msg.4") + 
      capdu.toString());

    try {
      cad.exchangeApdu(apdu);
      byte[] readBytes = apdu.getResponseApduBytes();
      // skip the echoed command: header, Lc, data and Le
      byte[] responseBytes = 
          new byte[readBytes.length-lc-6];
      System.arraycopy( 
                       readBytes, 
                       lc+6, 
                       responseBytes,
                       0, responseBytes.length);
      return new ResponseAPDU(responseBytes);
    } catch(Exception e) {
      throw new CardTerminalException(e.toString());
    }
  }

  /**
   * Implements
   * {@link opencard.core.terminal.CardTerminal#isCardPresent}
   */
  public boolean isCardPresent(int slot) throws CardTerminalException {
    // Reflects only whether open() succeeded; card removal is not detected.
    return CardPresent;
  }

  /**
   * Implements
   * {@link opencard.core.terminal.CardTerminal#getCardID}
   */
  public CardID getCardID(int slot) throws CardTerminalException
  {
    CardID cardID = null;

    ctracer.info("getCardID", _messages.getString("msg.5") );

    if (CardPresent) {
      // Powers the card again only when no ATR is cached.
      if( cachedATR == null ) {
        ctracer.debug("getCardID", _messages.getString("msg.6"));

        powerUpCard(slot, 0);
      }
      cardID = new CardID(cachedATR);
      ctracer.debug("getCardID", _messages.getString("msg.7") + cardID);
    } else  {
      ctracer.debug("getCardID", _messages.getString("msg.8"));

      // Clears the cache so a later open() reads a fresh ATR.
      cachedATR=null;
    }
    return cardID;
  }

  /**
   * Implements
   * {@link opencard.core.terminal.Pollable#poll}
   */
  public void poll() throws CardTerminalException {
    int slot = 0;

    // Reports the stored presence flag on every poll instead of querying the card.
    if (CardPresent)
      cardInserted(slot);
    else
      cardRemoved(slot);
  }

  /**
   * Empty implementation to satisfy the CardTerminal interface.
   */
  public Properties internalFeatures( Properties params ) {
    // Returns the given properties unchanged.
    return params;
  }

  /**
   * Empty implementation to satisfy the CardTerminal interface.
   */
  public CardID internalReset(int slot, int mode)
    throws CardTerminalException
  {
    ctracer.debug("internalReset", _messages.getString("msg.9"));

    // No reset is performed and no card ID is returned.
    return null;
  }
  /**
   * Returns the name of this driver.
   */
  public String toString(){
    return super.toString() + _messages.getString("msg.10");
  }
  private CadClient cad;
}
