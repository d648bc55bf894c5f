/*
 * Stand-in for the OpenCard Framework (a host framework that no registry
 * serves): only what the card terminal drivers call, and what one short
 * example needs to do the framework's part.
 */
package opencard.core.terminal;

import java.util.Vector;

/**
 *  The terminals known to the framework, and the thread that polls the
 *  pollable ones once a second.
 */
public class CardTerminalRegistry {
    static CardTerminalRegistry registry = new CardTerminalRegistry();

    protected Vector terminals = new Vector();
    protected Vector pollables = new Vector();
    protected Thread poller;

    public static CardTerminalRegistry getRegistry() {
	return registry;
    }

    public synchronized void add(CardTerminal terminal) throws CardTerminalException {
	if (cardTerminalForName(terminal.getName()) != null) {
	    throw new CardTerminalException("terminal " + terminal.getName() + " exists");
	}
	terminals.addElement(terminal);
    }

    public synchronized CardTerminal cardTerminalForName(String name) {
	for (int i = 0; i < terminals.size(); i++) {
	    CardTerminal t = (CardTerminal) terminals.elementAt(i);
	    if (t.getName().equals(name)) {
		return t;
	    }
	}
	return null;
    }

    public synchronized void addPollable(Pollable p) {
	pollables.addElement(p);
	if (poller == null) {
	    poller = new Thread() {
		    public void run() {
			while (true) {
			    pollAll();
			    try {
				Thread.sleep(1000);
			    } catch (InterruptedException e) {
				return;
			    }
			}
		    }
		};
	    poller.setDaemon(true);
	    poller.start();
	}
    }

    public synchronized void removePollable(Pollable p) {
	pollables.removeElement(p);
    }

    synchronized void pollAll() {
	for (int i = 0; i < pollables.size(); i++) {
	    try {
		((Pollable) pollables.elementAt(i)).poll();
	    } catch (CardTerminalException e) {
	    }
	}
    }
}
