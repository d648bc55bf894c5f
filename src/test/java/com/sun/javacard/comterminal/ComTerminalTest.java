package com.sun.javacard.comterminal;

import com.sun.javacard.crefterminal.CrefCardTerminalTest;

import org.junit.Test;

/** The serial line is carried over TCP by the javax.comm stand-in. */
public class ComTerminalTest {
    @Test(timeout = 30000)
    public void exchangesApdusWithTheCard() throws Exception {
        // Reuses the CREF terminal checks; only the factory and the COM type differ.
        CrefCardTerminalTest.talkToHelloWorld(new ComTerminalFactory(), "com-test", "COM");
    }

    @Test
    public void factoryRefusesBadArguments() throws Exception {
        CrefCardTerminalTest.refusesBadArguments(new ComTerminalFactory(), "COM");
    }
}
