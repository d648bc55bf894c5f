/*
 * Runs JavaCard RMI calls end to end against a card simulator reached through an OCF CREF
 * terminal. openTerminal starts the simulator, registers and opens a terminal on its port, and
 * builds one OCFCardAccessor that all tests share. closeTerminal closes the terminal after the
 * last test. callPurse makes the same calls through a generated stub class and through a dynamic
 * proxy from JCCardProxyFactory, and a third test checks the error for an applet the card does not
 * have.
 */
package com.sun.javacard.ocfrmiclientimpl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cardsim.CardSimulator;
import cardsim.Purse;
import cardsim.PurseImpl_Stub;

import com.sun.javacard.crefterminal.CrefCardTerminalFactory;
import com.sun.javacard.javax.smartcard.rmiclient.ISOExceptionSubclass;
import com.sun.javacard.javax.smartcard.rmiclient.JavaCardRMIConnect;

import java.lang.reflect.Proxy;
import java.rmi.RemoteException;

import opencard.core.service.CardServiceScheduler;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalRegistry;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RmiClientTest {
    static CardTerminal terminal;
    static OCFCardAccessor accessor;

    @BeforeClass
    public static void openTerminal() throws Exception {
        // The simulator runs on a daemon thread so it does not keep the JVM alive after the tests.
        // The terminal reaches it on localhost at the port getPort returns.
        CardSimulator card = new CardSimulator(0);
        Thread t = new Thread(card);
        t.setDaemon(true);
        t.start();
        CardTerminalRegistry registry = CardTerminalRegistry.getRegistry();
        // The string array gives the terminal's name, type and address, and the name is then used
        // to look the terminal up.
        new CrefCardTerminalFactory().createCardTerminals(registry,
                new String[] { "rmi-test", "CREF", "localhost:" + card.getPort() });
        terminal = registry.cardTerminalForName("rmi-test");
        terminal.open();
        // The accessor works with the card in slot 0 of this terminal.
        accessor = (OCFCardAccessor) new OCFCardAccessorFactory().getCardServiceInstance(
                OCFCardAccessor.class, terminal.getCardID(0), new CardServiceScheduler(terminal, 0));
    }

    @AfterClass
    public static void closeTerminal() throws Exception {
        terminal.close();
    }

    /**
     * Each expected value follows from the previous call: 100 + 30 = 130, then 130 - 10 = 120.
     * Debiting 500 from 120 must fail with reason 0x6A80 and leave the balance at 120. add checks
     * an int result, 70005, that does not fit in a short.
     */
    static void callPurse(Purse purse) throws Exception {
        assertEquals(100, purse.getBalance());
        assertEquals(130, purse.credit((short) 30));
        assertEquals(120, purse.debit((short) 10));
        assertArrayEquals(new byte[] { 3, 2, 1 }, purse.reverse(new byte[] { 1, 2, 3 }));
        assertEquals(70005, purse.add(70000, 5));
        try {
            purse.debit((short) 500);
            fail();
        } catch (ISOExceptionSubclass e) {
            assertEquals(0x6A80, e.getReason());
        }
        assertEquals(120, purse.getBalance());
    }

    @Test
    public void callsThroughTheStubClass() throws Exception {
        // selectApplet with only an AID must yield the generated PurseImpl_Stub.
        JavaCardRMIConnect connect = new JavaCardRMIConnect(accessor);
        connect.selectApplet(CardSimulator.PURSE_STUB_AID);
        Purse purse = (Purse) connect.getInitialReference();
        assertTrue(purse instanceof PurseImpl_Stub);
        callPurse(purse);
    }

    @Test
    public void callsThroughADynamicProxy() throws Exception {
        JavaCardRMIConnect connect = new JavaCardRMIConnect(accessor);
        // Passing a JCCardProxyFactory makes getInitialReference return a java.lang.reflect.Proxy
        // instead of the stub.
        connect.selectApplet(CardSimulator.PURSE_PROXY_AID, new JCCardProxyFactory(accessor));
        Purse purse = (Purse) connect.getInitialReference();
        assertTrue(Proxy.isProxyClass(purse.getClass()));
        callPurse(purse);
        // a long array argument (Lc above 127)
        byte[] data = new byte[200];
        // Reversal moves the last byte, 7, to index 0, which shows the whole 200-byte array went
        // through.
        data[199] = 7;
        assertEquals(7, purse.reverse(data)[0]);
        // the Object methods are answered on this side
        Object again = connect.getInitialReference();
        // Two references fetched for the same object must be equal and hash alike.
        assertEquals(purse, again);
        assertEquals(purse.hashCode(), again.hashCode());
        assertTrue(purse.toString().startsWith("Card_object_"));
    }

    @Test
    public void unknownAppletGivesRemoteException() throws Exception {
        JavaCardRMIConnect connect = new JavaCardRMIConnect(accessor);
        // No applet on the simulator has this AID. The failure shows only when getInitialReference
        // is called, with status 6a82 in the message.
        connect.selectApplet(new byte[] { 1, 2, 3, 4, 5 });
        try {
            connect.getInitialReference();
            fail();
        } catch (RemoteException e) {
            assertEquals("The applet could not be selected, status 6a82", e.getMessage());
        }
    }
}
