import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalFactory;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.CommandAPDU;

/**
 * Does the framework's part for one terminal: makes it through its factory
 * from the configuration (name, type, address), opens it, selects the
 * HelloWorld applet of the card simulator, asks for its greeting and closes.
 *
 *   java TerminalExample cref [host:port]
 *   java TerminalExample com [host:port]
 */
public class TerminalExample {
    public static void main(String[] args) throws Exception {
        String address = args.length > 1 ? args[1] : "localhost:9025";
        CardTerminalFactory factory;
        String type;
        // Any first argument other than "com" selects the CREF terminal.
        if (args.length > 0 && args[0].equals("com")) {
            factory = new com.sun.javacard.comterminal.ComTerminalFactory();
            type = "COM";
        } else {
            factory = new com.sun.javacard.crefterminal.CrefCardTerminalFactory();
            type = "CREF";
        }
        CardTerminalRegistry registry = CardTerminalRegistry.getRegistry();
        factory.createCardTerminals(registry, new String[] { "terminal", type, address });
        CardTerminal terminal = registry.cardTerminalForName("terminal");
        terminal.open();
        System.out.println(terminal);
        System.out.println(terminal.getCardID(0));
        // This is an ISO 7816-4 SELECT by name (00 A4 04 00) with Lc 10, the ten AID bytes, and
        // then Le.
        byte[] select = { 0x00, (byte) 0xA4, 0x04, 0x00, 0x0A, (byte) 0xA0, 0x00, 0x00, 0x00,
                          0x62, 0x03, 0x01, 0x0C, 0x01, 0x01, 0x7F };
        System.out.println(terminal.sendAPDU(0, new CommandAPDU(select), 0));
        // The greeting command reaches the HelloWorld applet only because the SELECT above came
        // first.
        byte[] hello = { (byte) 0x80, 0x01, 0x00, 0x00, 0x00, 0x7F };
        System.out.println(terminal.sendAPDU(0, new CommandAPDU(hello), 0));
        terminal.close();
    }
}
