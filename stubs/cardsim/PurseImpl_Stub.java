/*
 * Part of the card-side RMI stand-in: the stub class for reference format 1,
 * written by hand as a stub compiler would generate it.
 */
package cardsim;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public class PurseImpl_Stub extends RemoteStub implements Purse {
    public PurseImpl_Stub(RemoteRef ref) {
	super(ref);
    }

    Object call(String name, Class[] types, Object[] args) throws RemoteException {
	try {
	    Method m = Purse.class.getMethod(name, types);
	    // This passes 0 as the last argument, the method hash, where a stub generated by the RMI
	    // stub compiler passes that method's hash.
	    return ref.invoke(this, m, args, 0);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new RemoteException(e.getMessage(), e);
	}
    }

    public short getBalance() throws RemoteException {
	return ((Short) call("getBalance", new Class[0], new Object[0])).shortValue();
    }

    public short credit(short amount) throws RemoteException {
	return ((Short) call("credit", new Class[] { Short.TYPE },
			     new Object[] { Short.valueOf(amount) })).shortValue();
    }

    public short debit(short amount) throws RemoteException {
	return ((Short) call("debit", new Class[] { Short.TYPE },
			     new Object[] { Short.valueOf(amount) })).shortValue();
    }

    public byte[] reverse(byte[] data) throws RemoteException {
	return (byte[]) call("reverse", new Class[] { byte[].class }, new Object[] { data });
    }

    public int add(int a, int b) throws RemoteException {
	return ((Integer) call("add", new Class[] { Integer.TYPE, Integer.TYPE },
			       new Object[] { Integer.valueOf(a), Integer.valueOf(b) })).intValue();
    }
}
