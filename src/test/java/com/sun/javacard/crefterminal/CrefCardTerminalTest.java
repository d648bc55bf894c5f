/*
 * Provides shared helpers that drive a card terminal factory against a fresh card simulator on a
 * daemon thread. This class uses them for the CREF type, and the COM terminal test uses them too.
 * talkToHelloWorld registers a terminal in the global registry and opens it. It checks card
 * presence and the ATR, exchanges commands in each header/Lc/Le form, then closes and reopens.
 * refusesBadArguments checks the factory's two error messages and that nothing was registered.
 */
package com.sun.javacard.crefterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cardsim.CardSimulator;

import java.util.Arrays;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalFactory;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.terminal.TerminalInitException;

import org.junit.Test;

public class CrefCardTerminalTest {
    /**
     * Header, Lc 0A, ten AID bytes, then Le 7F.
     */
    static final byte[] SELECT_HELLO = { 0x00, (byte) 0xA4, 0x04, 0x00, 0x0A, (byte) 0xA0, 0x00, 0x00,
                                         0x00, 0x62, 0x03, 0x01, 0x0C, 0x01, 0x01, 0x7F };

    /** Opens the named terminal on a fresh card simulator, greets the applet, closes. */
    public static void talkToHelloWorld(CardTerminalFactory factory, String name, String type)
        throws Exception {
        CardSimulator card = new CardSimulator(0);
        Thread t = new Thread(card);
        t.setDaemon(true);
        t.start();
        CardTerminalRegistry registry = CardTerminalRegistry.getRegistry();
        // Name, type, then the address as host:port of the simulator.
        factory.createCardTerminals(registry,
                                    new String[] { name, type, "localhost:" + card.getPort() });
        CardTerminal terminal = registry.cardTerminalForName(name);
        terminal.open();
        assertTrue(terminal.isCardPresent(0));
        assertTrue(terminal.getCardID(0).toString().endsWith("3B FA 18 00 00 81 31 FE 45 4A 43 4F 50 33 31 56 32 33 32 98"));
        assertEquals("90 00", hex(terminal.sendAPDU(0, new CommandAPDU(SELECT_HELLO), 0)));
        byte[] hello = { (byte) 0x80, 0x01, 0x00, 0x00, 0x00, 0x7F };
        assertEquals("48 65 6C 6C 6F 20 77 6F 72 6C 64 20 21 90 00",
                     hex(terminal.sendAPDU(0, new CommandAPDU(hello), 0)));
        // Lc 02 with data 12 34 and Le 7F; the response returns those two bytes before 90 00.
        byte[] echo = { (byte) 0x80, 0x03, 0x00, 0x00, 0x02, 0x12, 0x34, 0x7F };
        assertEquals("12 34 90 00", hex(terminal.sendAPDU(0, new CommandAPDU(echo), 0)));
        // commands without Le, and of the header alone or with Le only
        assertEquals("12 34 90 00", hex(terminal.sendAPDU(0, new CommandAPDU(Arrays.copyOf(echo, 7)), 0)));
        assertTrue(hex(terminal.sendAPDU(0, new CommandAPDU(Arrays.copyOf(hello, 4)), 0)).startsWith("48 65"));
        byte[] helloLe = { (byte) 0x80, 0x01, 0x00, 0x00, 0x7F };
        assertTrue(hex(terminal.sendAPDU(0, new CommandAPDU(helloLe), 0)).startsWith("48 65"));
        terminal.close();
        assertFalse(terminal.isCardPresent(0));
        // the connection was given back, so the terminal opens again
        terminal.open();
        assertTrue(terminal.isCardPresent(0));
        terminal.close();
    }

    /**
     * Each byte is printed as " %02X" and the leading space is trimmed: {0x90, 0x00} gives "90
     * 00".
     */
    static String hex(ResponseAPDU r) {
        byte[] b = r.getBytes();
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            buf.append(String.format(" %02X", b[i] & 0xFF));
        }
        return buf.toString().trim();
    }

    /** The factory's messages for too few arguments and a wrong type. */
    public static void refusesBadArguments(CardTerminalFactory factory, String type) throws Exception {
        CardTerminalRegistry registry = CardTerminalRegistry.getRegistry();
        try {
            factory.createCardTerminals(registry, new String[] { "only-name" });
            fail();
        } catch (TerminalInitException e) {
            assertEquals("A terminal needs at least a name and a type", e.getMessage());
        }
        try {
            // The lowercased type must not match, so the type comparison is case-sensitive.
            factory.createCardTerminals(registry, new String[] { "t9", type.toLowerCase(), "1" });
            fail();
        } catch (TerminalInitException e) {
            assertEquals("Unknown terminal type for terminal t9", e.getMessage());
        }
        // The refused call leaves no terminal under the name t9.
        assertEquals(null, registry.cardTerminalForName("t9"));
    }

    @Test(timeout = 30000)
    public void exchangesApdusWithTheCard() throws Exception {
        talkToHelloWorld(new CrefCardTerminalFactory(), "cref-test", "CREF");
    }

    @Test
    public void factoryRefusesBadArguments() throws Exception {
        refusesBadArguments(new CrefCardTerminalFactory(), "CREF");
    }
}
