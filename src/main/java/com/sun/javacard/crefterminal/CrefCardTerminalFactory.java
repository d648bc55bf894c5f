package com.sun.javacard.crefterminal;

import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalFactory;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.TerminalInitException;

/**
 * Factory class to create the card terminals.
 *
 */
public class CrefCardTerminalFactory implements CardTerminalFactory {
    private static ResourceBundle _messages = PropertyResourceBundle.getBundle("com/sun/javacard/crefterminal/MessagesBundle");
    
    /**
     * <code>createCardTerminals</code> creates terminals and adds them to the
     * CardTerminalRegistry
     *
     * @param registry a <code>CardTerminalRegistry</code> value
     * @param args a <code>String[]</code> value.
     * @exception CardTerminalException if something with the terminals goes
     * wrong.
     * @exception TerminalInitException if the parameters are incorrect.
     */
    public void createCardTerminals(CardTerminalRegistry registry, String[] args) throws CardTerminalException, TerminalInitException
    {
        // args[0] is the terminal name and args[1] is its type. With fewer than two entries, no
        // terminal can be built.
        if (args.length < 2) {
            throw new TerminalInitException(_messages.getString("msg.11"));
        }

        // Exact, case-sensitive match. Any other type is rejected, naming the terminal in the
        // message.
        if (args[1].equals("CREF") || args[1].equals("JCWDE")) {
            String port;
            // Any argument count other than three falls back to port 9025, so entries beyond
            // args[2] are ignored.
            if (args.length != 3) {
                port = "9025";
            } else {
                // Passed on as the terminal's info. It may be "host:port" or just a port.
                port = args[2];
            }

            // the address information is passed to the terminal as its info
            registry.add(new CrefCardTerminal(args[0], args[1], port));
        } else
            throw new TerminalInitException(_messages.getString("msg.12") + args[0]);
    }

    /**
     * <code>open</code> does nothing for this class.
     *
     * @exception CardTerminalException is never thrown.
     */
    public void open() throws CardTerminalException
    {
        // Each terminal opens its own connection in CrefCardTerminal.open.
        ;
    }

    /**
     * <code>close</code> does nothing for this class.
     *
     * @exception CardTerminalException is never thrown.
     */
    public void close() throws CardTerminalException
    {
        ;
    }
}
// End of class CrefCardTerminalFactory
