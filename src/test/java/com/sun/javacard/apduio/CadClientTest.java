/*
 * Tests CadClient against prepared input and output byte streams. One test checks the exact frame
 * written for a command APDU and how the reply frame sets the Apdu's Le and response bytes; the
 * other checks that a bad checksum, a wrong leading byte, a nonzero status byte or a stream that
 * ends early makes the call throw. In every frame the last byte is the XOR of all the bytes before
 * it.
 */
package com.sun.javacard.apduio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;

import org.junit.Test;

public class CadClientTest {
    /**
     * Narrows each int to a byte, so values from 0x80 to 0xFF can be written without casts.
     */
    static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            r[i] = (byte) v[i];
        }
        return r;
    }

    @Test
    public void exchangeWritesOneFrameAndReadsTheResponse() throws Exception {
        // the card answers 0x41 0x42 with SW 90 00
        byte[] reply = b(0x60, 0x00, 0x05, 0x00, 0x41, 0x42, 0x90, 0x00, 0x60 ^ 0x05 ^ 0x41 ^ 0x42 ^ 0x90);
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        CadClient cad = new CadClient(new BufferedInputStream(new ByteArrayInputStream(reply)),
                                      new BufferedOutputStream(sent));
        Apdu apdu = new Apdu();
        apdu.command = b(0x80, 0x03, 0x01, 0x02);
        apdu.setDataIn(b(0xAB), 1);
        apdu.Le = 0x7F;
        cad.exchangeApdu(apdu);

        // The length byte 8 counts 0xDE and the seven APDU bytes: header, Lc 1, data AB and Le 7F;
        // the zero second byte is left out of the XOR because it changes nothing.
        assertArrayEquals(b(0x60, 0x00, 0x08, 0xDE, 0x80, 0x03, 0x01, 0x02, 0x01, 0xAB, 0x7F,
                            0x60 ^ 0x08 ^ 0xDE ^ 0x80 ^ 0x03 ^ 0x01 ^ 0x02 ^ 0x01 ^ 0xAB ^ 0x7F),
                          sent.toByteArray());
        // Le becomes 2, the number of data bytes in the reply before the status word 90 00.
        assertEquals(2, apdu.Le);
        assertArrayEquals(b(0x80, 0x03, 0x01, 0x02, 0x01, 0xAB, 0x02, 0x41, 0x42, 0x90, 0x00),
                          apdu.getResponseApduBytes());
    }

    @Test
    public void refusesBrokenFramesAndErrorStatus() throws Exception {
        // Each frame declares length 1, so only a status byte follows. XOR of 60 00 01 00 is 0x61,
        // so a last byte of 0x00 fails; E0 00 01 00 gives a valid E1 but begins with E0; 60 00 01
        // 01 checks out as 0x60 but has status 01.
        byte[][] bad = { b(0x60, 0x00, 0x01, 0x00, 0x00),      // wrong checksum
                         b(0xE0, 0x00, 0x01, 0x00, 0xE1),      // not a data frame
                         b(0x60, 0x00, 0x01, 0x01, 0x60) };    // error status
        for (int i = 0; i < bad.length; i++) {
            CadClient cad = new CadClient(new BufferedInputStream(new ByteArrayInputStream(bad[i])),
                                          new BufferedOutputStream(new ByteArrayOutputStream()));
            try {
                cad.powerDown();
                fail("frame " + i);
            } catch (TLP224Exception expected) {
            }
        }
        // Only two header bytes are given, so the stream ends partway through a frame and powerUp
        // must raise EOFException, not a TLP224Exception.
        CadClient cad = new CadClient(new BufferedInputStream(new ByteArrayInputStream(b(0x60, 0x00))),
                                      new BufferedOutputStream(new ByteArrayOutputStream()));
        try {
            cad.powerUp();
            fail();
        } catch (EOFException expected) {
        }
    }
}
