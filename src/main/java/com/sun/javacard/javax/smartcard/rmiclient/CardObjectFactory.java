package com.sun.javacard.javax.smartcard.rmiclient;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javacard.framework.APDUException;
import javacard.framework.CardException;
import javacard.framework.CardRuntimeException;

/**
 * Turns what the card returns for a remote call into the Java value,
 * the remote object or the exception that the caller sees.
 * <p>
 * The answer starts with a tag: 0x81 a value follows; 0x82 (an exception)
 * or 0x83 (a subclass of it) its type (1 byte) and reason (2 bytes) follow;
 * 0x99 an error code (2 bytes) follows.
 */
public abstract class CardObjectFactory {

  /**
   * Loaded once with the class; getBundle throws MissingResourceException if the bundle is absent,
   * which fails class initialization.
   */
  private static ResourceBundle _messages = PropertyResourceBundle
      .getBundle("com/sun/javacard/javax/smartcard/rmiclient/MessagesBundle");

  protected CardAccessor cardAccessor;

  private byte insByte;

  public CardObjectFactory(CardAccessor cardAccessor) {
    this.cardAccessor = cardAccessor;
  }

  public byte getINSByte() {
    return insByte;
  }

  public void setINSByte(byte ins) {
    insByte = ins;
  }

  /**
   * @return 1 for stub classes, 2 for dynamic proxies
   */
  public abstract byte getRemoteRefFormat();

  /**
   * @param offset points at the tag before the remote reference
   */
  protected abstract Remote getRemoteObject(byte[] data, int offset)
      throws Exception;

  /**
   * Decodes the answer at <code>offset</code> as a value of <code>type</code>,
   * or throws the exception the card threw.
   */
  public Object getObject(byte[] data, int offset, Class type)
      throws Exception {
    // o is the first byte after the tag.
    int o = offset + 1;
    switch (data[offset] & 0xFF) {
      case 0x81:
        // A void result reads no data, so the answer may end right after the tag.
        if (type == Void.TYPE) {
          return null;
        }
        if (type == Boolean.TYPE) {
          return Boolean.valueOf(data[o] != 0);
        }
        if (type == Byte.TYPE) {
          return Byte.valueOf(data[o]);
        }
        if (type == Short.TYPE) {
          return Short.valueOf(readShort(data, o));
        }
        if (type == Integer.TYPE) {
          // & binds tighter than |, so only the low half is masked: bytes 00 01 FF FF give
          // 0x0001FFFF, 131071.
          return Integer.valueOf(readShort(data, o) << 16 | readShort(data, o + 2) & 0xFFFF);
        }
        if (Remote.class.isAssignableFrom(type)) {
          // Passes offset, not o, so getRemoteObject sees the tag too.
          return getRemoteObject(data, offset);
        }
        // A length byte of 0xFF means a null array, so a present array holds at most 254 elements.
        if (type.isArray() && data[o] == (byte) 0xFF) {
          return null;
        }
        // Elements start after the length byte: a short array with n 2 takes bytes o+1 through
        // o+4.
        int n = data[o] & 0xFF;
        if (type == boolean[].class) {
          boolean[] r = new boolean[n];
          for (int i = 0; i < n; i++) {
            r[i] = data[o + 1 + i] != 0;
          }
          return r;
        }
        if (type == byte[].class) {
          byte[] r = new byte[n];
          System.arraycopy(data, o + 1, r, 0, n);
          return r;
        }
        if (type == short[].class) {
          short[] r = new short[n];
          for (int i = 0; i < n; i++) {
            r[i] = readShort(data, o + 1 + 2 * i);
          }
          return r;
        }
        if (type == int[].class) {
          int[] r = new int[n];
          for (int i = 0; i < n; i++) {
            r[i] = readShort(data, o + 1 + 4 * i) << 16
                | readShort(data, o + 3 + 4 * i) & 0xFFFF;
          }
          return r;
        }
        throw new RemoteException(_messages.getString("unsupported.6") + type.getName());
      case 0x82:
      case 0x83:
        // Both tags carry the same layout: type, then reason.
        throw cardException(data[o] & 0xFF, readShort(data, o + 1));
      case 0x99:
        // The code is shown unsigned: 0xFFFF prints as ffff, not -1.
        throw new RemoteException(_messages.getString("error.1")
            + Integer.toHexString(readShort(data, o) & 0xFFFF));
      default:
        throw new RemoteException(_messages.getString("unsupported.1")
            + Integer.toHexString(data[offset] & 0xFF));
    }
  }

  /**
   * @return the exception of the given type that the card threw
   */
  static Exception cardException(int type, short reason) {
    // The reason is shown in unsigned hex; a type with no mapping becomes a plain Exception.
    String m = _messages.getString("exception.1") + Integer.toHexString(reason & 0xFFFF);
    switch (type) {
      case 0x01: return new ArithmeticException(m);
      case 0x02: return new ArrayIndexOutOfBoundsException(m);
      case 0x03: return new ArrayStoreException(m);
      case 0x04: return new ClassCastException(m);
      case 0x06: return new IndexOutOfBoundsException(m);
      case 0x07: return new NegativeArraySizeException(m);
      case 0x08: return new NullPointerException(m);
      case 0x09: return new RuntimeException(m);
      case 0x0A: return new SecurityException(m);
      case 0x0B: return new IOException(m);
      case 0x0C: return new RemoteException(m);
      case 0x20: return new APDUException(reason);
      case 0x21: return new CardException(reason);
      case 0x22: return new CardRuntimeException(reason);
      case 0x23: return new ISOExceptionSubclass(m, reason);
      case 0x24: return new PINExceptionSubclass(m, reason);
      case 0x25: return new SystemExceptionSubclass(m, reason);
      case 0x26: return new TransactionExceptionSubclass(m, reason);
      case 0x27: return new UserExceptionSubclass(m, reason);
      case 0x30: return new CryptoExceptionSubclass(m, reason);
      case 0x40: return new ServiceExceptionSubclass(m, reason);
      default: return new Exception(m);
    }
  }

  static short readShort(byte[] data, int offset) {
    // Masking the low byte keeps its sign from spreading: 0x12, 0xF4 gives 0x12F4, while the
    // unmasked 0xF4 would set every high bit.
    return (short) (data[offset] << 8 | data[offset + 1] & 0xFF);
  }
}
