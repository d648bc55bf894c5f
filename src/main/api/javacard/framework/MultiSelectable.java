package javacard.framework;

/**
 * Implemented by an applet that may be selected on several channels at once.
 */
public interface MultiSelectable {
}
