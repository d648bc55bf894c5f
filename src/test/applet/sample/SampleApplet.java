/*
 * An applet that keeps a 32-byte record, counts the commands each instance processes and the
 * SELECTs of all instances, and answers five instructions under class byte 0x00 or 0x80. process
 * returns at once for the SELECT command, passes every other one to dispatch, and adds to
 * commandCount in a finally block, so a command that ends in an ISOException is still counted.
 * dispatch checks the class byte first, then branches on the instruction byte, and each reply is
 * written into the APDU buffer from offset 0.
 */
package sample;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.Util;

/**
 * A small applet for the converter: it keeps a record of MAX_DATA bytes,
 * counts commands and SELECTs, echoes and sums data.
 */
public class SampleApplet extends Applet {

    private static final byte CLA_PROPRIETARY = (byte) 0x80;

    private static final byte INS_READ_COUNTERS = 0x10;
    private static final byte INS_STORE = 0x11;
    private static final byte INS_READ = 0x12;
    private static final byte INS_ECHO = 0x13;
    private static final byte INS_SUM = 0x14;

    private static final short MAX_DATA = 32;

    /** SELECTs of any instance. */
    private static short selectCount;

    /** Commands processed, failed ones included. */
    private short commandCount;

    private byte[] record;

    private SampleApplet() {
        record = new byte[MAX_DATA];
        // The constructor registers the new instance, so install only has to create one, and it
        // ignores its arguments.
        register();
    }

    public static void install(byte[] bArray, short bOffset, byte bLength) {
        new SampleApplet();
    }

    public boolean select() {
        // selectCount is static, so SELECTs of every instance share it; the short cast wraps it
        // from 32767 to -32768.
        selectCount = (short) (selectCount + 1);
        return true;
    }

    public void process(APDU apdu) {
        if (selectingApplet()) {
            return;
        }
        try {
            dispatch(apdu);
        } finally {
            commandCount = (short) (commandCount + 1);
        }
    }

    private void dispatch(APDU apdu) {
        byte[] buf = apdu.getBuffer();
        short len;

        // ISOException.throwIt never returns, so an unknown class byte cannot reach the
        // instruction switch.
        switch (buf[ISO7816.OFFSET_CLA]) {
        case 0x00:
        case CLA_PROPRIETARY:
            break;
        default:
            ISOException.throwIt(ISO7816.SW_CLA_NOT_SUPPORTED);
        }

        switch (buf[ISO7816.OFFSET_INS]) {
        case INS_READ_COUNTERS:
            // commandCount is raised in process only after dispatch ends, so the reported count
            // leaves out this command.
            Util.setShort(buf, (short) 0, commandCount);
            Util.setShort(buf, (short) 2, selectCount);
            apdu.setOutgoingAndSend((short) 0, (short) 4);
            return;
        case INS_STORE:
            len = apdu.setIncomingAndReceive();
            // The length is checked before the copy because record holds only MAX_DATA bytes.
            if (len > MAX_DATA) {
                ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
            }
            Util.arrayCopy(buf, ISO7816.OFFSET_CDATA, record, (short) 0, len);
            return;
        case INS_READ:
            // P1 offset and P2 length within the record
            len = (short) (buf[ISO7816.OFFSET_P2] & 0xFF);
            try {
                // P1 and P2 are masked to 0 to 255; P1 30 with P2 4 runs to byte 34, past the
                // record's 32, so arrayCopy throws and the reply is SW_WRONG_DATA.
                Util.arrayCopy(record, (short) (buf[ISO7816.OFFSET_P1] & 0xFF),
                        buf, (short) 0, len);
            } catch (ArrayIndexOutOfBoundsException e) {
                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            }
            apdu.setOutgoingAndSend((short) 0, len);
            return;
        case INS_ECHO:
            len = apdu.setIncomingAndReceive();
            Util.arrayCopy(buf, ISO7816.OFFSET_CDATA, buf, (short) 0, len);
            apdu.setOutgoingAndSend((short) 0, len);
            return;
        case INS_SUM:
            len = apdu.setIncomingAndReceive();
            short sum = 0;
            for (short i = 0; i < len; i++) {
                // Each data byte is added unsigned and the total is kept as a short; data bytes
                // 0xFF and 0x01 give 256, sent as 01 00.
                sum = (short) (sum + (buf[(short) (ISO7816.OFFSET_CDATA + i)] & 0xFF));
            }
            Util.setShort(buf, (short) 0, sum);
            apdu.setOutgoingAndSend((short) 0, (short) 2);
            return;
        default:
            ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
        }
    }
}
