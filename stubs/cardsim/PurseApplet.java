/*
 * Card-side RMI stand-in: an applet that answers the RMI select and the
 * invocations of one remote object, a Purse, as a card's RMI service would.
 * The install parameter (one byte) gives the reference format it returns:
 * 1 for a stub class, 2 for a dynamic proxy.
 */
package cardsim;

import java.security.MessageDigest;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.Util;

public class PurseApplet extends Applet {
    static final byte INVOKE = 0x38;
    /**
     * The one remote object served here has this fixed ID, and an invocation naming any other ID
     * gets error code 2; a card's RMI service instead gives out an ID for each remote object it
     * exports.
     */
    static final short OBJECT_ID = 1;
    static final short GET_BALANCE = id("getBalance()S");
    static final short CREDIT = id("credit(S)S");
    static final short DEBIT = id("debit(S)S");
    static final short REVERSE = id("reverse([B)[B");
    static final short ADD = id("add(II)I");

    byte format;
    short balance = 100;

    PurseApplet(byte format) {
	this.format = format;
	register();
    }

    public static void install(byte[] bArray, short bOffset, byte bLength) {
	new PurseApplet(bArray[bOffset]);
    }

    /** The method ID: the first two bytes of SHA-1 over the signature. */
    static short id(String signature) {
	try {
	    byte[] h = MessageDigest.getInstance("SHA").digest(signature.getBytes("UTF-8"));
	    return (short) (h[0] << 8 | h[1] & 0xFF);
	} catch (Exception e) {
	    throw new IllegalStateException(e);
	}
    }

    public void process(APDU apdu) {
	byte[] buf = apdu.getBuffer();
	if (selectingApplet()) {
	    byte[] ref = format == 1
		? new byte[] { 0, 7, 'c', 'a', 'r', 'd', 's', 'i', 'm',
			       9, 'P', 'u', 'r', 's', 'e', 'I', 'm', 'p', 'l' }
		: new byte[] { 0, 1, 7, 'c', 'a', 'r', 'd', 's', 'i', 'm',
			       5, 'P', 'u', 'r', 's', 'e' };
	    short n = (short) (ref.length + 3);
	    byte[] fci = { 0x6F, (byte) (n + 9), 0x6E, (byte) (n + 7), 0x5E, (byte) (n + 5),
			   0x02, 0x02, INVOKE, (byte) 0x81, 0, OBJECT_ID };
	    Util.arrayCopyNonAtomic(fci, (short) 0, buf, (short) 0, (short) fci.length);
	    Util.arrayCopyNonAtomic(ref, (short) 0, buf, (short) fci.length, (short) ref.length);
	    apdu.setOutgoingAndSend((short) 0, (short) (fci.length + ref.length));
	    return;
	}
	if (buf[ISO7816.OFFSET_INS] != INVOKE) {
	    ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
	}
	apdu.setIncomingAndReceive();
	short method = Util.getShort(buf, (short) 7);
	short o = 9;
	short len;
	try {
	    if (Util.getShort(buf, (short) 5) != OBJECT_ID) {
		len = error(buf, (short) 2);
	    } else if (method == GET_BALANCE) {
		len = value(buf, balance);
	    } else if (method == CREDIT) {
		balance += Util.getShort(buf, o);
		len = value(buf, balance);
	    } else if (method == DEBIT) {
		short amount = Util.getShort(buf, o);
		if (amount > balance) {
		    ISOException.throwIt(ISO7816.SW_WRONG_DATA);
		}
		balance -= amount;
		len = value(buf, balance);
	    } else if (method == REVERSE) {
		short count = (short) (buf[o] & 0xFF);
		byte[] data = new byte[count];
		for (short i = 0; i < count; i++) {
		    data[i] = buf[(short) (o + count - i)];
		}
		buf[0] = (byte) 0x81;
		buf[1] = (byte) count;
		Util.arrayCopyNonAtomic(data, (short) 0, buf, (short) 2, count);
		len = (short) (count + 2);
	    } else if (method == ADD) {
		int r = getInt(buf, o) + getInt(buf, (short) (o + 4));
		buf[0] = (byte) 0x81;
		Util.setShort(buf, (short) 1, (short) (r >> 16));
		Util.setShort(buf, (short) 3, (short) r);
		len = 5;
	    } else {
		len = error(buf, (short) 1);
	    }
	} catch (ISOException e) {
	    buf[0] = (byte) 0x82;
	    buf[1] = 0x23;
	    Util.setShort(buf, (short) 2, e.getReason());
	    len = 4;
	}
	apdu.setOutgoingAndSend((short) 0, len);
    }

    static int getInt(byte[] buf, short o) {
	return Util.getShort(buf, o) << 16 | Util.getShort(buf, (short) (o + 2)) & 0xFFFF;
    }

    static short value(byte[] buf, short v) {
	buf[0] = (byte) 0x81;
	Util.setShort(buf, (short) 1, v);
	return 3;
    }

    static short error(byte[] buf, short code) {
	buf[0] = (byte) 0x99;
	Util.setShort(buf, (short) 1, code);
	return 3;
    }
}
