package eps.use;

import eps.tok.Mix;

/**
 * Imports the static field s2 of eps.tok.
 */
public class User {

    public static Object get() {
        // Becomes a static field reference into eps/tok, token 1 of class 0.
        return Mix.s2;
    }
}
