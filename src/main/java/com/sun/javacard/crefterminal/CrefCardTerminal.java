package com.sun.javacard.crefterminal;

import com.sun.javacard.apduio.Apdu;
import com.sun.javacard.apduio.CadClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.Socket;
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

/**
 * This class represents the Java Card Reference terminal.
 */
public class CrefCardTerminal extends CardTerminal implements Pollable, PowerManagementInterface {
    private static ResourceBundle _messages = PropertyResourceBundle.getBundle("com/sun/javacard/crefterminal/MessagesBundle");

    /** A handle to the tracer facility. */
    private static Tracer ctracer = new Tracer(CrefCardTerminal.class);

    /**
     * The address that open() connects to.
     */
    private String hostName = "localhost";
    private int portNumber = 9025;

    // The connection to the card, closed by close()
    private Socket sock;

    // The card
    private CadClient cad;

    private boolean CardPresent = false;

    // CardID
    private byte ATR[] = null;

    /**
     * Constructor. Take the information given and forward it to the
     * base class constructor.
     *
     * @param _name a <code>String</code> containing the name of the
     * terminal. The name is also used by the CardTerminalRegistry to
     * register the terminal. Names should be unique.
     *
     * @param _type a <code>String</code> specifying the type of the
     * terminal, "CREF" or "JCWDE".
     *
     * @param _info a <code>String</code> containing the network address
     * of the terminal as host:port, or only the port.
     */
    protected CrefCardTerminal(String _name, String _type, String _info) throws CardTerminalException
    {
        super(_name, _type, _info);

        // Information about the host address and port is in _info
        int col = _info.indexOf(':');
        // "9025" changes only the port. "host:9025" is split at the first colon into host "host"
        // and port 9025. A non-numeric port throws NumberFormatException.
        if (col < 0) {
            // only a port was given, the host stays localhost
            portNumber = Integer.parseInt(_info);
        } else {
            hostName = _info.substring(0, col);
            portNumber = Integer.parseInt(_info.substring(col + 1));
        }
        // The terminal has exactly one slot, and the methods below always use slot 0.
        addSlots(1);
    }
    
    /**
     * Open the card terminal.
     */
    public void open() throws CardTerminalException {
        try {
            ctracer.info("open", _messages.getString("msg.1") + getName());

            // Connect to the host and port specified for the card
            // terminal.
            sock = new Socket(hostName, portNumber);
            // Disables Nagle buffering so short APDU frames are sent at once instead of waiting to
            // be coalesced.
            sock.setTcpNoDelay(true);
            
            // Create the input and output streams, those are
            // used by cad
            BufferedInputStream is = new BufferedInputStream(sock.getInputStream());
            BufferedOutputStream os = new BufferedOutputStream(sock.getOutputStream());
            
            // cad must be assigned before powerUpCard, which calls it. The card is powered and its
            // ATR cached before the terminal is registered for polling and marked present.
            cad = new CadClient(is, os);

            // power up the card and cache its ATR
            powerUpCard(0, 0);
            
            // Add this card terminal to the list of pollables.
            CardTerminalRegistry.getRegistry().addPollable(this);
            
            // Card present
            CardPresent = true;
        }
        catch (Exception e) {
            // Every failure, including a refused connection, is reported only as the text of the
            // original exception. A connection already made is closed again.
            try {
                if (sock != null) sock.close();
            } catch (Exception e2) {
            }
            throw new CardTerminalException(e.toString());
        }
    }

    /**
     * Close the card terminal.
     */
    public void close() throws CardTerminalException
    {
        int slot = 0;
        
        // If the terminal was never opened, close does nothing. powerDownCard swallows its own
        // errors, so a failure at this point comes from closing the connection or removePollable.
        if (CardPresent) {
            ctracer.info("close", _messages.getString("msg.2") + getName());
            try {
                // power off the card, remove this terminal from
                // the pollable list
                powerDownCard(slot, 0);
                sock.close();
                CardTerminalRegistry.getRegistry().removePollable(this);
                CardPresent = false;
            }
            catch (Exception e) {
                throw new CardTerminalException(e.toString());
            }
        }
    }

    /**
     * Power up the card. 
     */
    public void powerUpCard(int slot, int action) throws CardTerminalException
    {
        try {
            // Cached for getCardID, which powers up again only when this is null.
            ATR = cad.powerUp();
        }
        catch (Exception e) {
            throw new CardTerminalException(e.toString());
        }
    }
    
    /**
     * Power down the card. The slot and action are ignored.
     */
    public void powerDownCard(int slot, int action)
    {
        try {
            // Power-down errors are ignored so that close can still deregister the terminal.
            cad.powerDown();
        }
        catch (Exception e) {
        }
    }

    /**
     * Transform a CommandAPDU object into a Apdu.
     */
    private Apdu cAPDUtoCrefapdu(CommandAPDU capdu)
    {
        Apdu crefapdu = new Apdu();

        // copy the command section
        byte[] apduData = capdu.getBytes();
        // Copies the four header bytes CLA, INS, P1 and P2.
        System.arraycopy(apduData, 0, crefapdu.command, 0, 4);

        // get Lc; a command of the header alone, or of the header and Le, has none
        int len = (apduData.length > 5) ? apduData[4] & 0x000000ff : 0;

        // copy the extracted data for the next step
        byte[] extracteddata = new byte[len];
        // The Lc byte is masked to 0..255. The data starts at offset 5 and Le, if any, follows it.
        // For example, with Lc=2 the data is at bytes 5–6 and Le is at byte 7.
        if (len > 0)
            System.arraycopy(apduData, 5, extracteddata, 0, len);

        ctracer.info("internalSendAPDU", _messages.getString("msg.3") + extracteddata.toString());
        crefapdu.setDataIn(extracteddata, len);

        // get Le, the byte after the data (after the header when there is no Lc), if present
        int end = (apduData.length > 5) ? 5 + len : 4;
        crefapdu.Le = (apduData.length > end) ? apduData[end] & 0x000000ff : 0;

        return crefapdu;
    }

    /**
     * Send an APDU to the card using the connection to the terminal.
     *
     * @param apdu
     * @return ResponseAPDU
     */
    public ResponseAPDU internalSendAPDU(int slot, CommandAPDU apdu, int action) throws CardTerminalException
    {
        Apdu crefapdu;

        // Transform APDU into Apdu Cref object and decode the data part
        crefapdu = cAPDUtoCrefapdu(apdu);
        
        // Get Lc, to skip those bytes in the response
        int Lc = crefapdu.Lc;

        // Use cad to send apdu
        ctracer.info("internalSendAPDU", _messages.getString("msg.4") + apdu.toString());
        try {
            cad.exchangeApdu(crefapdu);
            byte[] response = crefapdu.getResponseApduBytes();

            // skip Lc data and header bytes
            byte[] responseTrunc = new byte[response.length-Lc-6];
            // Drops the first Lc+6 bytes. For example, with Lc=2 a 12-byte response gives a 4-byte
            // ResponseAPDU copied from offset 8.
            System.arraycopy(response, Lc+6, responseTrunc, 0, responseTrunc.length);            
            return new ResponseAPDU(responseTrunc);
        }
        catch (Exception e)
        {
            throw new CardTerminalException(e.toString());
        }
     }

    /**
     * Return the given features of the reader unchanged.
     */
    public Properties internalFeatures(Properties format) {
        return format;
    }

    /**
     * Check if the card is present.
     */
    public boolean isCardPresent(int slot) throws CardTerminalException {
        return CardPresent;
    }

    /**
     * Return the cardID.
     */
    public CardID getCardID(int slot) throws CardTerminalException {
        CardID cid = null;
        
        ctracer.info("getCardID", _messages.getString("msg.5"));
        
        if (CardPresent) {
            // The card is powered up again lazily if no ATR is cached while the card is marked
            // present.
            if (ATR == null) {
                ctracer.debug("getCardID", _messages.getString("msg.6"));
                powerUpCard(slot,0);
            }
            
            cid = new CardID(ATR);
            ctracer.debug("getCardID", _messages.getString("msg.7") + cid);
        } else {
            ctracer.debug("getCardID", _messages.getString("msg.8"));
            ATR = null;
        }
        
        return cid;
    }
   
    /**
     * Reset the card
     */
    public CardID internalReset(int slot, int action) throws CardTerminalException {
        ctracer.debug("internalReset", _messages.getString("msg.9"));
        return null;
    }

    /**
     * Poll if the card is present.
     */
    public void poll() throws CardTerminalException {
        int slot = 0;
        
        // Reports the open/closed state held in CardPresent. The card itself is not queried.
        if (CardPresent) {
            cardInserted(slot);
        }
        else {
            cardRemoved(slot);
        }
    }
    
    public String toString() {
        return super.toString() + _messages.getString("msg.10");
    }
}
// End of class CrefCardTerminal
