/*
 * Stand-in for the OpenCard Framework (a host framework that no registry
 * serves): only what the card terminal drivers call, and what one short
 * example needs to do the framework's part.
 */
package opencard.core.util;

/**
 *  The framework's trace facility; this stand-in traces nothing.
 */
public class Tracer {
    public Tracer(Class c) {
    }

    public void info(String method, String message) {
    }

    public void debug(String method, String message) {
    }
}
