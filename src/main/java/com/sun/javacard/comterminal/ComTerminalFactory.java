package com.sun.javacard.comterminal;

import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalFactory;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.TerminalInitException;

/**
 * This class gets dynamically loaded by OpenCard Framework when it needs
 * to create a com terminal.
 * It parses the information from the opencard.properties file,
 * e.g.:  <pre>
 * opencard.terminal.list = DEFAULT </pre>
 * <pre>
 * terminal.DEFAULT.name      = DEFAULT
 * terminal.DEFAULT.type	= COM
 * terminal.DEFAULT.port	= COM1
 * </pre>
 * and creates the corresponding ComTerminal objects.
 */
public class ComTerminalFactory implements CardTerminalFactory {
  private static ResourceBundle _messages =
    PropertyResourceBundle.getBundle(
      "com/sun/javacard/comterminal/MessagesBundle");

  /**
   * Implements the
   * {@link opencard.core.terminal.CardTerminalFactory#createCardTerminals}
   * method. The port defaults to COM1 if it is not given.
   */
  public void createCardTerminals(
    CardTerminalRegistry ctr,
    String params[]
    ) throws CardTerminalException, TerminalInitException
  {
    // params[0] is the terminal name and params[1] the type; fewer than two entries cannot
    // describe a terminal.
    if (params.length < 2)
      throw new TerminalInitException(_messages.getString("msg.11"));

    String portName = null;

    // Only the type "COM" is accepted; the match is case-sensitive and any other type is rejected
    // with the terminal name.
    if (params[1].equals ("COM")) {
      // A port is taken only when exactly three entries are given; any other count above two falls
      // back to COM1.
      if (params.length != 3)
        portName = "COM1";
      else
        portName = params[2];
      ctr.add(new ComTerminal(params[0], params[1], portName));
    } else
      throw new TerminalInitException(_messages.getString("msg.12") + params[0]);
  }

  /**
   * This method does not need to do anything for this class.
   */
  public void open() throws CardTerminalException {}

  /**
   * This method does not need to do anything for this class.
   */
  public void close() throws CardTerminalException {}
}
