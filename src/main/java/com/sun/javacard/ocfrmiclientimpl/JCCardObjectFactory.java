package com.sun.javacard.ocfrmiclientimpl;

import com.sun.javacard.javax.smartcard.rmiclient.CardAccessor;
import com.sun.javacard.javax.smartcard.rmiclient.CardObjectFactory;

import java.rmi.Remote;
import java.rmi.StubNotFoundException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Implementation of the <code>CardObjectFactory</code> class that
 * builds remote stubs for the object references returned by the card.
 * The card returns the object ID, the hash prefix of its interface and
 * the package and class name of the stub to be loaded on the client.
 * 
 * @see com.sun.javacard.javax.smartcard.rmiclient.CardObjectFactory
 */

public class JCCardObjectFactory extends CardObjectFactory {
    static private ResourceBundle _messages = PropertyResourceBundle.getBundle("com/sun/javacard/ocfrmiclientimpl/MessagesBundle");  


    /*
     * Basic constructor
     * @param CardAccessor the card instance to be addressed
     */

    public JCCardObjectFactory(CardAccessor cardAccessor) {
	super(cardAccessor);
    }


    /*
     * Parse the card's output and dynamically assemble the remote object reference.
     * @param object representation from the card
     * @param offset points to the first byte in the data array
     * @return Remote a new remote object
     */

    protected Remote getRemoteObject(byte[] data, int offset) throws Exception {
	// The byte at offset is skipped, so the object ID starts one byte later.
	int i = offset + 1;

	// read the card object ID
	short cardID = readShort(data, i);
	// An ID of -1 (0xFFFF) stands for a null reference; nothing after it is parsed.
	if (cardID == -1) return null;  //if the object is null

	// read the card's given interface and the corresponding stub
	int interfaceNameLength = data[i + 2] + 1;
	String interfaceName = readString(data, i + 2);
	int packageLength = data[i + 2 + interfaceNameLength] + 1;
	String packageName = readString(data, i + 2 + interfaceNameLength);
	// The class name follows the interface name and the package name, read back to back from i +
	// 2.
	String className =readString(data, i + 2 + interfaceNameLength + packageLength);
	JCRemoteRefImpl ref = new JCRemoteRefImpl(cardID, interfaceName, cardAccessor, this);

	// request the required stub from the client's classpath
	String stubClassName = (new StringBuffer()).append(packageName).append("/").append(className).append("_Stub").toString().replace('/','.');  
	try {
	    Class stubClass = Class.forName(stubClassName);
	    
	    // build and return a new stub
	    return (RemoteStub)stubClass.getConstructor(new Class[] { RemoteRef.class }).newInstance(new Object[] { ref });
	} catch (Exception e) {
	    // Any failure to load or build the stub, including a missing constructor, is reported as a
	    // missing stub for that class name.
	    throw  new StubNotFoundException(stubClassName); 
	}
    }


    /*
     * Remote reference format.
     */
    
    public byte getRemoteRefFormat() {    return 1; }


    private String readString(byte[] data, int offset) {
	int length = data[offset];
	return new String(data, offset + 1, length);
    }


    private short readShort(byte[] data, int offset) {
	// The low byte is masked so its sign does not spill into the high byte; 0x12, 0x80 gives
	// 0x1280.
	return (short)(data[offset] << 8 | data[offset+1] & 0xff);
    }
    
}
