/*
 * Stand-in for the OpenCard Framework (a host framework that no registry
 * serves): only what the card terminal drivers call, and what one short
 * example needs to do the framework's part.
 */
package opencard.core.terminal;

public interface Pollable {
    void poll() throws CardTerminalException;
}
