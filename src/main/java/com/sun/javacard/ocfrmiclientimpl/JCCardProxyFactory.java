package com.sun.javacard.ocfrmiclientimpl;

import com.sun.javacard.javax.smartcard.rmiclient.CardAccessor;
import com.sun.javacard.javax.smartcard.rmiclient.CardObjectFactory;

import java.lang.reflect.Proxy;
import java.rmi.Remote;

/**
 * Implementation of the <code>CardObjectFactory</code> class that
 * builds dynamic proxies for the object references returned by the card.
 * The card returns the object ID, the hash prefix of its interface and
 * the list of remote interfaces the object implements.
 * @see com.sun.javacard.javax.smartcard.rmiclient.CardObjectFactory
 */


public class JCCardProxyFactory extends CardObjectFactory {


    /*
     * Remote reference format.
     */
    
    public byte getRemoteRefFormat() {  return 2; }


    /*
     * Basic constructor
     * @param CardAccessor the card instance to be addressed
     */

    public JCCardProxyFactory(CardAccessor cardAccessor) {
	super(cardAccessor);
    }
    
    
    /*
     * Parse the card's output and dynamically assemble the remote object reference.
     * @param object representation from the card
     * @param offset points to the first byte in the data array
     * @return Remote a new remote object
     */

    protected Remote getRemoteObject(byte[] data, int offset) throws Exception {
	// The first byte at offset is skipped, as in the stub factory format.
	int i = offset + 1;

	// read the card's given object ID and its interface
	short cardID = readShort(data, i);
	i += 2;
	// An ID of -1 marks a null reference; the offset has already moved past it.
	if (cardID == -1) return null; //null object

	int interfaceNameLength = data[i];
	String interfaceName = readString(data, i);
	// Moves past the length byte and the name bytes.
	i+=interfaceNameLength + 1;
	byte interfaceCount = readByte(data, i);
	i++;
	String[] interfaceNames = new String[interfaceCount];
	Class[] classes = new Class[interfaceCount];

	// load the remote interfaces from the client classpath;
	// an empty package name repeats the previous one
	String lastPackageName = "";
	for (int j=0;j<interfaceCount;j++) {
	    int packageNameLength = data[i];
	    String packageName = readString(data, i);
	    i+=packageNameLength + 1;
	    int classNameLength = data[i];
	    String className = readString(data, i);
	    i+=classNameLength + 1;
	    // A zero-length package name reuses the last non-empty one, so a leading empty package
	    // yields a name starting with ".".
	    if (packageNameLength > 0) {
		String fullInterfaceName = (new StringBuffer()).append(packageName).append(".").append(className).toString().replace('/','.');
		lastPackageName = packageName;
		interfaceNames[j] = fullInterfaceName;
	    } else interfaceNames[j] = (new StringBuffer()).append(lastPackageName).append(".").append(className).toString().replace('/','.');
	    
	    // Each interface must be on the client classpath, or ClassNotFoundException escapes.
	    classes[j] = Class.forName(interfaceNames[j]);
	}

	// build a new proxy stub
	JCRemoteRefImpl ref = new JCRemoteRefImpl(cardID, interfaceName, cardAccessor, this);
	// The reference itself handles every call made on the proxy.
	return (Remote)Proxy.newProxyInstance(ref.getClass().getClassLoader(), classes, ref);
    }


    private String readString(byte[] data, int offset) {
	int length = data[offset];
	return new String(data, offset + 1, length);
    }


    private short readShort(byte[] data, int offset) {   
	return (short)(data[offset] << 8 | data[offset+1] & 0xff);
    }


    private byte readByte(byte[] data, int offset) {   
	return data[offset];
    }
}
