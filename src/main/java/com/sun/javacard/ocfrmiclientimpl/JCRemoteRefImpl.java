package com.sun.javacard.ocfrmiclientimpl;

import com.sun.javacard.javax.smartcard.rmiclient.CardAccessor;
import com.sun.javacard.javax.smartcard.rmiclient.CardObjectFactory;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteObject;
import java.rmi.server.RemoteRef;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Java Card implementation of the client's stub interface.
 * In the invoke() method, it builds an APDU from the
 * parameters and it dispatches it to the card. The APDU's
 * response will be matched with the return type.
 */
    
public class JCRemoteRefImpl implements RemoteRef, InvocationHandler {
    static private ResourceBundle _messages = PropertyResourceBundle.getBundle("com/sun/javacard/ocfrmiclientimpl/MessagesBundle");


    // the target object on the card and its interface
    private short objID;
    private String interfaceName;


    // the chosen cardAccessor to dispatch the APDU
    private CardAccessor cardAccessor;


    //the corresponding card factory
    private CardObjectFactory factory;
    
    
    // constants to encapsulate the service and the version
    private final static byte RMI_CLA = (byte)0x80;
    /**
     * The version goes out as P1 and P2 of the command header.
     */
    private final static short RMI_VERSION = (short)0x0202;
    
    
    
    public JCRemoteRefImpl(short objID, String interfaceName, CardAccessor cardAccessor, CardObjectFactory factory) {
	this.objID = objID;
	this.interfaceName = interfaceName;
	this.cardAccessor = cardAccessor;
	this.factory = factory;
    }
    

    /*
     * The correct method and the given arguments are identified and packed up in an APDU.
     * The command APDU is exchanged with the card, and its return value is converted to the expected type.
     * @param proxy the remote object from which the invocation is expected - null value for plain RMI
     * @param method the method to be invoked on the card
     * @param args the parameters to be sent to the card
     * @param opnum the method's number in the array of operations for the remote object - ignored
     */
    
    
    public Object invoke(Remote proxy, Method method, Object[] args, long opnum) throws IOException, java.rmi.RemoteException, Exception {
	String methodName = method.getName();
	String descriptor = getDescriptor(method);
	// The method ID hashes interface name, method name and descriptor concatenated, so all three
	// must match the card's.
	String signature = (new StringBuffer()).append(interfaceName).append(methodName).append(descriptor).toString();
	short methodID = computeShortHash(signature);
	
	// the command APDU's length depends on data to be serialized
	int lc = computeLc(method, args);
	// Header of 5 bytes, Lc data bytes, then one Le byte.
	byte[] cmdAPDU = new byte[lc + 6];
	cmdAPDU[0] = RMI_CLA;
	cmdAPDU[1] = factory.getINSByte(); 
	writeShort(RMI_VERSION, cmdAPDU, 2);
	cmdAPDU[4] = (byte)lc;
	writeShort(objID, cmdAPDU, 5);
	writeShort(methodID, cmdAPDU, 7);
	writeParams(method, args, cmdAPDU, 9);
	// Le goes right after the data, at 5 + lc.
	cmdAPDU[lc + 5] = 127;  // Le
	
	byte[] resAPDU = cardAccessor.exchangeAPDU(cmdAPDU);
	return parseAPDU(resAPDU, method);
    }
    
    
    /*
     * Returns the hash code.
     */
    
    public int remoteHashCode() {    return 0;   }
    
    
    /*
     * Returns the string representation of the remote reference.
     */
    
    public String remoteToString() { return (new StringBuffer()).append("Card_object_").append(objID).toString(); }
    
    
    /*
     * No class name: references are not serialized.
     */
    
    public String getRefClass(ObjectOutput out) { return null; }
    
    
    /*
     * Not supported.
     */
    
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException { 
	throw new UnsupportedOperationException(); 
    }
    

    /*
     * Not supported.
     */
    
    public void writeExternal(ObjectOutput out) throws IOException { 
	throw new UnsupportedOperationException(); 
    }
    
    
    /*
     * Deprecated method, cannot be used in JCRMI.
     */
    
    public RemoteCall newCall(RemoteObject obj, Operation[] op, int opnum, long hash) throws java.rmi.RemoteException { 
	throw new java.rmi.RemoteException(_messages.getString("deprecated.1"));
    }
    
    
    /*
     * Deprecated method, cannot be used in JCRMI.
     */
    
    public void invoke(RemoteCall call) throws Exception { 
	throw new java.rmi.RemoteException(_messages.getString("deprecated.1"));
    }
    
    
    /*
     * Two references are equal when they address the same object on the same card.
     */
    
    public boolean remoteEquals(RemoteRef obj) {
	try {
	    JCRemoteRefImpl jcRef = (JCRemoteRefImpl)obj;
	    if ((cardAccessor != jcRef.cardAccessor) || (objID != jcRef.objID)) return false;
	} catch (Exception e) {
	    return false;
	}
	return true;
    }
    
    /*
     * Deprecated method, cannot be used in JCRMI.
     */
    
    public void done(RemoteCall call) throws java.rmi.RemoteException { 
	throw new java.rmi.RemoteException(_messages.getString("deprecated.1")); 
    }
    

    /*
     * Build the method descriptor that is hashed into the method ID
     * used to match the required method on the card.
     */
    
    private String getDescriptor(Method method) {
	Class[] argTypes = method.getParameterTypes();
	Class returnType = method.getReturnType();
	String name;
	StringBuffer descr = new StringBuffer();
	descr.append('(');
	for (int i=0; i<argTypes.length; i++) {
	    name = argTypes[i].getName();
	    // Parameter types use short codes only for boolean, byte, short and int; other types
	    // append their raw class name.
	    if ("boolean".equals(name)) descr.append("Z");
	    else if ("byte".equals(name)) descr.append("B");
	    else if ("short".equals(name)) descr.append("S");
	    else if ("int".equals(name)) descr.append("I");
	    else descr.append(name);
	}
	descr.append(')');
	name = returnType.getName();
	if ("boolean".equals(name)) descr.append("Z");
	else if ("byte".equals(name)) descr.append("B");
	else if ("short".equals(name)) descr.append("S");
	else if ("int".equals(name)) descr.append("I");
	else if ("void".equals(name)) descr.append("V");
	else if ("[Z".equals(name)) descr.append("[Z");
	else if ("[B".equals(name)) descr.append("[B");
	else if ("[S".equals(name)) descr.append("[S");
	else if ("[I".equals(name)) descr.append("[I");
	else {  //it was an object
	    descr.append("L");
	    descr.append(name.replace('.','/'));
	    descr.append(";");
	}
	return descr.toString();
    }
    
    
    /*
     * Force a 2-byte long hash. 
     * @param signature the data to be hashed
     * @return short the corresponding 2-byte value - 0xFFFF on failure
     */
    
    private final static short computeShortHash(String signature) {
	short result;
	try {
	    MessageDigest md = MessageDigest.getInstance("SHA");
	    byte[] hashBytes = md.digest(signature.getBytes("UTF-8"));
	    // The ID is the first two bytes of the SHA-1 digest, high byte first.
	    if (hashBytes.length >= 2) result = (short)(hashBytes[0] << 8 | hashBytes[1] & 0xff);
	    else result = (short)0xFFFF;
	} catch (IOException e) {
	    // An encoding failure gives 0xFFFF, not an exception.
	    result = (short)0xFFFF;
	} catch (NoSuchAlgorithmException e) {
	    throw new SecurityException(e.getMessage());
	}
	return result;
    }
    
    
    /*
     * Compute the expected length of the parameters to be sent to the card.
     * @param method the reflective representation of the method
     * @param args the parameters related to the method type
     * @return int the number of bytes required to serialize all the inputs
     */
    
    private static int computeLc(Method method, Object[] args) {
	String type;
	int len = 0;
	Class[] argTypes = method.getParameterTypes();
	len += 4;  //object ID and method ID
	for (int i=0; i<method.getParameterTypes().length; i++) {
	    type = argTypes[i].getName();
	    if ("boolean".equals(type)) len += 1;
	    else if ("byte".equals(type)) len += 1;
	    else if ("short".equals(type)) len += 2; 
	    else if ("int".equals(type)) len += 4;
	    else if (args[i] == null)  len += 1;
	    else if ("[Z".equals(type)) len += 1 + (((boolean[])args[i]).length);
	    else if ("[B".equals(type)) len += 1 + ((byte[])args[i]).length;
	    else if ("[S".equals(type)) len += 1 + 2 * ((short[])args[i]).length;
	    else if ("[I".equals(type)) len += 1 + 4 * ((int[])args[i]).length;
	}
	return len;
    }
    
    
    /*
     * Methods to serialize each primitive type.
     */
    
    private static void writeBoolean(boolean val, byte[] dest, int offset) {
	if (val) dest[offset] = (byte)0x01;
	else dest[offset] = (byte)0x00;
    }
    
    private static void writeByte(byte val, byte[] dest, int offset) {
	dest[offset] = val;
    }
    
    private static void writeShort(short val, byte[] dest, int offset) {
	dest[offset] = (byte)(val >> 8);
	dest[(short)(offset + 1)] = (byte)val;
    }
    
    private static void writeInt(int val, byte[] dest, int offset) {
	dest[offset] = (byte)(val >> 24);
	dest[(short)(offset + 1)] = (byte)(val >> 16);
	dest[(short)(offset + 2)] = (byte)(val >> 8);
	dest[(short)(offset + 3)] = (byte)val;
    }
    
    
    /*
     * Serialize the parameters according to the method type.
     */
    
    private static void writeParams(Method method, Object[] args, byte[] dest, int offset) {
	String type;
	Class[] argTypes = method.getParameterTypes();
	int length = 0;
	for (int i=0; i<method.getParameterTypes().length; i++) {
	    type = argTypes[i].getName();
	    if ("boolean".equals(type)) {writeBoolean(((Boolean)args[i]).booleanValue(), dest, offset); offset++;}
	    else if ("byte".equals(type)) {writeByte(((Byte)args[i]).byteValue(), dest, offset); offset++;}
	    else if ("short".equals(type)) {writeShort(((Short)args[i]).shortValue(), dest, offset); offset+=2;}
	    else if ("int".equals(type)) {writeInt(((Integer)args[i]).intValue(), dest, offset); offset+=4;}
	    else {
		if (args[i] == null) {
		    // 0xFF as the length byte marks a null array, matching one byte in computeLc.
		    dest[offset] = (byte)0xFF;
		    offset++;
		}
		else if ("[Z".equals(type)) {
		    boolean[] data = (boolean[])args[i];
		    length = data.length;
		    // The length is sent as one byte, so only the low 8 bits of the array length are kept.
		    dest[offset] = (byte)length;
		    offset++;
		    for (int k=0; k<length; k++) {
			writeBoolean(data[k], dest, offset);
			offset++;
		    }
		} else if ("[B".equals(type)) {
		    byte[] data = (byte[])args[i];
		    length = data.length;
		    dest[offset] = (byte)length;
		    offset++;
		    for (int k=0; k<length; k++) {
			writeByte(data[k], dest, offset);
			offset++;
		    }
		} else if ("[S".equals(type)) {
		    short[] data = (short[])args[i];
		    length = data.length;
		    dest[offset] = (byte)length;
		    offset++;
		    for (int k=0; k<length; k++) {
			writeShort(data[k], dest, offset);
			offset+=2;
		    }
		} else if ("[I".equals(type)) {
		    int[] data = (int[])args[i];
		    length = data.length;
		    dest[offset] = (byte)length;
		    offset++;
		    for (int k=0; k<length; k++) {
			writeInt(data[k], dest, offset);
			offset+=4;
		    }
		}
	    }
	}
    }
    
    
    /*
     * Parse the response APDU and return the result to the client-side stub.
     * @param the response APDU, status word first
     * @param method to test the different return types
     * @return return value to the client
     */
    
    private Object parseAPDU(byte[] resAPDU, Method method) throws Exception {
	// The accessor puts the status word first, so bytes 0 and 1 are SW1 and SW2.
	int sw = (resAPDU[0] & 0xFF) << 8;
	sw |= (resAPDU[1] & 0xFF);
	// Any status other than 0x9000 is raised with the status word in hex.
	if (sw != 0x9000) {
	    throw new RemoteException((new StringBuffer()).append(_messages.getString("fail.1")).append(Integer.toHexString(0xffff & sw)).toString());
	}
	Class returnType = method.getReturnType();
	// The return value starts just after the status word.
	return factory.getObject(resAPDU, 2, returnType);
    }


    public Object invoke(Object proxy, Method method, Object[] args) throws IOException, java.rmi.RemoteException, Throwable {
	// hashCode, equals and toString are answered by this reference, not by the card.
	if (method.getDeclaringClass() == Object.class) {
	    if (method.getName().equals("hashCode")) return Integer.valueOf(remoteHashCode());
	    if (method.getName().equals("toString")) return remoteToString();
	    return Boolean.valueOf(args[0] instanceof Proxy && Proxy.getInvocationHandler(args[0]) instanceof RemoteRef
				   && remoteEquals((RemoteRef)Proxy.getInvocationHandler(args[0])));
	}
	// Proxy calls go through the RMI form with no proxy and an operation number that is ignored.
	return invoke(null, method, args, 0);
    }   
}
