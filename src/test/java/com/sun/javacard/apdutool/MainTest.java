/*
 * Runs the script tool's Main against a card simulator on a local port and checks the exit status
 * and the printed lines. The simulator runs on a daemon thread and serves both runs. Main.run gets
 * the port with -p and the path of a script written to a temporary file. System.out is swapped for
 * an in-memory buffer around the call, so the output can be split into lines and compared. A
 * second, malformed script then checks that a syntax error gives status 1.
 */
package com.sun.javacard.apdutool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cardsim.CardSimulator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void runsScriptAgainstTheCardSimulator() throws Exception {
        CardSimulator card = new CardSimulator(0);
        Thread t = new Thread(card);
        // A daemon thread does not keep the JVM alive, so the simulator needs no shutdown when the
        // test ends.
        t.setDaemon(true);
        t.start();

        File script = tmp.newFile("hello.scr");
        FileWriter w = new FileWriter(script);
        // Eight statements give six lines. Powerdown prints nothing, and the command sent while
        // output is off is not shown. The OUTPUT OFF and OUTPUT ON statements themselves are
        // echoed.
        w.write("powerup;\n"
                + "0x00 0xA4 0x04 0x00 0x0a 0xa0 0x00 0x00 0x00 0x62 0x03 0x01 0x0c 0x01 0x01 0x7F;\n"
                + "output off;\n"
                + "0x80 0x01 0x00 0x00 0x00 0x7F;\n"
                + "output on;\n"
                + "0x80 0x01 0x00 0x00 0x00 0x7F;\n"
                + "0x00 0xA4 0x04 0x00 0x05 0x01 0x02 0x03 0x04 0x05 0x7F;\n"
                + "powerdown;\n");
        w.close();

        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush pushes each printed line into the buffer before it is read back.
        System.setOut(new PrintStream(out, true));
        int status;
        try {
            status = Main.run(new String[] { "-p", "" + card.getPort(), script.getPath() });
        } finally {
            // Restored in finally, so a run that throws does not leave later tests writing into
            // the buffer.
            System.setOut(old);
        }
        // Splitting on an optional carriage return keeps the count at six whatever line separator
        // the platform uses.
        String[] lines = out.toString().split("\r?\n");
        assertEquals(0, status);
        assertEquals(6, lines.length);
        assertTrue(lines[0].startsWith("ATR: 3b "));
        assertTrue(lines[1].endsWith("Le: 00, SW1: 90, SW2: 00"));
        assertEquals("OUTPUT OFF;", lines[2]);
        assertEquals("OUTPUT ON;", lines[3]);
        // Le 0d is thirteen data bytes, each printed before the status words.
        assertEquals("CLA: 80, INS: 01, P1: 00, P2: 00, Lc: 00, Le: 0d, "
                + "48, 65, 6c, 6c, 6f, 20, 77, 6f, 72, 6c, 64, 20, 21, SW1: 90, SW2: 00", lines[4]);
        assertTrue(lines[5].endsWith("SW1: 6a, SW2: 82"));

        // a syntax error ends the run
        w = new FileWriter(script);
        // The APDU lacks its closing semicolon; the file is rewritten and the same simulator is
        // used.
        w.write("powerup;\n0x80 0x01 0x00 0x00 0x00 0x7F\n");
        w.close();
        assertEquals(1, Main.run(new String[] { "-p", "" + card.getPort(), "-noatr", script.getPath() }));
    }
}
