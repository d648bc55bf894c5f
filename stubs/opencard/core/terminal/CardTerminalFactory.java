/*
 * Stand-in for the OpenCard Framework (a host framework that no registry
 * serves): only what the card terminal drivers call, and what one short
 * example needs to do the framework's part.
 */
package opencard.core.terminal;

/**
 *  Makes the terminals of one type from their configuration: name, type, address.
 */
public interface CardTerminalFactory {
    void createCardTerminals(CardTerminalRegistry registry, String[] args)
	throws CardTerminalException, TerminalInitException;

    void open() throws CardTerminalException;

    void close() throws CardTerminalException;
}
