package com.sun.javacard.impl;

/**
 * Services of the card runtime used by the crypto classes.
 */
public final class NativeMethods {

	/**
	 * Checks that <code>bArray[off .. off+len)</code> lies in the array.
	 * @throws NullPointerException if bArray is null
	 * @throws ArrayIndexOutOfBoundsException if the range does not fit
	 */
	public static void checkArrayArgs(byte[] bArray, short off, short len) {
		if (bArray == null)
			throw new NullPointerException();
		// The shorts are added as ints, so off 32767 with len 1 gives 32768 and is rejected
		// instead of wrapping to a negative value.
		if (off < 0 || len < 0 || off + len > bArray.length)
			throw new ArrayIndexOutOfBoundsException();
	}

	/**
	 * Makes the object a global array that every context may read. A
	 * desktop JVM has no firewall between contexts, so nothing is to be done.
	 */
	public static void setJCREentry(Object obj, boolean temporary) {
	}
}
