package javacard.framework;

/**
 * Marks an interface whose objects may be shared across the firewall.
 */
public interface Shareable {
}
