/*
 * Stand-in for the OpenCard Framework (a host framework that no registry
 * serves): only what the card terminal drivers call, and what one short
 * example needs to do the framework's part.
 */
package opencard.opt.terminal;

import opencard.core.terminal.CardTerminalException;

public interface PowerManagementInterface {
    void powerUpCard(int slot, int timeout) throws CardTerminalException;

    void powerDownCard(int slot, int timeout) throws CardTerminalException;
}
