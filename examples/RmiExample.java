/*
 * Connects to a card simulator through one terminal and calls the same Purse remote methods twice.
 * main builds the terminal from a name, type and address, opens it, wraps card slot 0 in an
 * accessor and gives that to the RMI connection. It selects each applet in turn and hands the
 * initial reference to call, which prints each method's result. The terminal is closed only after
 * both applets have run.
 */
import cardsim.Purse;

import com.sun.javacard.crefterminal.CrefCardTerminalFactory;
import com.sun.javacard.javax.smartcard.rmiclient.JavaCardRMIConnect;
import com.sun.javacard.ocfrmiclientimpl.JCCardProxyFactory;
import com.sun.javacard.ocfrmiclientimpl.OCFCardAccessor;
import com.sun.javacard.ocfrmiclientimpl.OCFCardAccessorFactory;

import java.util.Arrays;

import javacard.framework.ISOException;
import opencard.core.service.CardServiceScheduler;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalRegistry;

/**
 * Calls the Purse object of the card simulator's RMI applet, first through
 * the stub class (reference format 1), then through a dynamic proxy (format 2).
 *
 *   java RmiExample [host:port]
 */
public class RmiExample {
    /**
     * The two AIDs differ only in their last byte: 0x01 for the stub applet, 0x02 for the proxy
     * applet.
     */
    static final byte[] STUB_AID = { (byte) 0xA0, 0x00, 0x00, 0x00, 0x62, 0x03, 0x01, 0x0C, 0x02, 0x01 };
    static final byte[] PROXY_AID = { (byte) 0xA0, 0x00, 0x00, 0x00, 0x62, 0x03, 0x01, 0x0C, 0x02, 0x02 };

    public static void main(String[] args) throws Exception {
        CardTerminalRegistry registry = CardTerminalRegistry.getRegistry();
        new CrefCardTerminalFactory().createCardTerminals(registry,
                new String[] { "terminal", "CREF", args.length > 0 ? args[0] : "localhost:9025" });
        // Looked up by the same name given in the configuration array above.
        CardTerminal terminal = registry.cardTerminalForName("terminal");
        terminal.open();
        OCFCardAccessor accessor = (OCFCardAccessor) new OCFCardAccessorFactory()
            .getCardServiceInstance(OCFCardAccessor.class, terminal.getCardID(0),
                                    new CardServiceScheduler(terminal, 0));
        JavaCardRMIConnect connect = new JavaCardRMIConnect(accessor);

        // Without a proxy factory the connection resolves references through stub classes.
        connect.selectApplet(STUB_AID);
        call("stub", (Purse) connect.getInitialReference());
        // Passing JCCardProxyFactory makes getInitialReference return a dynamic proxy instead.
        connect.selectApplet(PROXY_AID, new JCCardProxyFactory(accessor));
        call("proxy", (Purse) connect.getInitialReference());
        terminal.close();
    }

    static void call(String format, Purse purse) throws Exception {
        System.out.println(format + ": balance " + purse.getBalance());
        System.out.println(format + ": credit 25 -> " + purse.credit((short) 25));
        System.out.println(format + ": debit 5 -> " + purse.debit((short) 5));
        System.out.println(format + ": reverse [1, 2, 3] -> " + Arrays.toString(purse.reverse(new byte[] { 1, 2, 3 })));
        System.out.println(format + ": add 70000 + 5 -> " + purse.add(70000, 5));
        // Only ISOException is caught and printed; any other exception from the debit ends main.
        try {
            purse.debit((short) 1000);
        } catch (ISOException e) {
            System.out.println(format + ": debit 1000 -> " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }
}
