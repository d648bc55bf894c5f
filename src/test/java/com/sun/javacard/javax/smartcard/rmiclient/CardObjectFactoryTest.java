/*
 * Checks how JCCardProxyFactory's getObject turns a card's answer bytes into a Java return value
 * or a thrown exception. Each answer is built by b and decoded from offset 2. There a tag byte
 * selects the case: 0x81 carries a value of the requested type, 0x82 and 0x83 lead to the expected
 * exceptions, and other tags or unsupported types end in a RemoteException.
 */
package com.sun.javacard.javax.smartcard.rmiclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sun.javacard.ocfrmiclientimpl.JCCardProxyFactory;

import java.rmi.RemoteException;

import org.junit.Test;

public class CardObjectFactoryTest {
    /**
     * The factory gets a null argument. These tests only call getObject, which reads the buffer it
     * is handed.
     */
    CardObjectFactory factory = new JCCardProxyFactory(null);

    /**
     * Leaves room for two bytes ahead of the answer: byte 0 is 0x90, byte 1 stays zero and v
     * starts at index 2, so b(0x81, 1) gives {0x90, 0, 0x81, 1}.
     */
    static byte[] b(int... v) {
        byte[] r = new byte[v.length + 2];
        r[0] = (byte) 0x90;
        for (int i = 0; i < v.length; i++) {
            r[i + 2] = (byte) v[i];
        }
        return r;
    }

    /**
     * Offset 2 makes decoding start at the first value given to b, the tag.
     */
    Object get(Class type, int... answer) throws Exception {
        return factory.getObject(b(answer), 2, type);
    }

    @Test
    public void decodesValues() throws Exception {
        assertNull(get(Void.TYPE, 0x81));
        assertEquals(Boolean.TRUE, get(Boolean.TYPE, 0x81, 1));
        assertEquals(Byte.valueOf((byte) -2), get(Byte.TYPE, 0x81, 0xFE));
        // Multi-byte values are read big-endian, so 0xFE, 0xFF is 0xFEFF, which as a short is
        // -257.
        assertEquals(Short.valueOf((short) -257), get(Short.TYPE, 0x81, 0xFE, 0xFF));
        assertEquals(Integer.valueOf(0x12FF80FF), get(Integer.TYPE, 0x81, 0x12, 0xFF, 0x80, 0xFF));
        // For arrays, the byte after the tag is the element count, here 2, and the elements follow
        // it.
        assertArrayEquals(new boolean[] { true, false }, (boolean[]) get(boolean[].class, 0x81, 2, 1, 0));
        assertArrayEquals(new short[] { 1, -1 }, (short[]) get(short[].class, 0x81, 2, 0, 1, 0xFF, 0xFF));
        assertArrayEquals(new int[] { 0x10000 }, (int[]) get(int[].class, 0x81, 1, 0, 1, 0, 0));
        // A count of 0xFF gives a null array instead of an empty one.
        assertNull(get(byte[].class, 0x81, 0xFF));
        // a null remote reference
        assertNull(get(java.rmi.Remote.class, 0x81, 0xFF, 0xFF));
    }

    @Test
    public void throwsWhatTheCardThrew() throws Exception {
        // Tag 0x83 must give a PINExceptionSubclass whose reason is the two bytes after 0x24, with
        // 0x63 and 0xC2 read as 0x63C2; the message prints that reason in lower-case hex.
        try {
            get(Short.TYPE, 0x83, 0x24, 0x63, 0xC2);
            fail();
        } catch (PINExceptionSubclass e) {
            assertEquals((short) 0x63C2, e.getReason());
            assertEquals("Exception thrown on the card, reason 0x63c2", e.getMessage());
        }
        // With tag 0x82, the test expects the following byte 0x08 to give a NullPointerException.
        try {
            get(Short.TYPE, 0x82, 0x08, 0, 0);
            fail();
        } catch (NullPointerException expected) {
        }
        // Byte 0x7E must give exactly Exception, so the class is compared directly rather than
        // caught by subtype.
        try {
            get(Short.TYPE, 0x82, 0x7E, 0, 0);
            fail();
        } catch (Exception e) {
            assertEquals(Exception.class, e.getClass());
        }
        // Each remaining answer must fail with a RemoteException carrying exactly the matching
        // message: tag 0x99 followed by 0, 1 reports error 0x1, tag 0x42 is unknown, and String is
        // refused even under the value tag 0x81.
        String[] messages = { "The card reported error 0x1", "Unknown answer tag 0x42",
                              "Unsupported return type java.lang.String" };
        Object[][] answers = { { Short.TYPE, b(0x99, 0, 1) }, { Short.TYPE, b(0x42) },
                               { String.class, b(0x81, 0) } };
        for (int i = 0; i < answers.length; i++) {
            try {
                factory.getObject((byte[]) answers[i][1], 2, (Class) answers[i][0]);
                fail(messages[i]);
            } catch (RemoteException e) {
                assertEquals(messages[i], e.getMessage());
            }
        }
    }
}
