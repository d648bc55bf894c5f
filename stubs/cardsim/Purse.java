/*
 * Part of the card-side RMI stand-in: the remote interface of the one object
 * that PurseApplet serves.
 */
package cardsim;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface Purse extends Remote {
    short getBalance() throws RemoteException;

    /** @return the new balance */
    short credit(short amount) throws RemoteException;

    /** Throws an ISOException with reason 0x6A80 when the balance is too low. */
    short debit(short amount) throws RemoteException;

    /** @return the bytes in reverse order */
    byte[] reverse(byte[] data) throws RemoteException;

    int add(int a, int b) throws RemoteException;
}
