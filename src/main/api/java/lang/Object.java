package java.lang;

/**
 * Root of the card's class hierarchy.
 */
public class Object {

    public Object() {
    }

    /**
     * Compares references.
     */
    public boolean equals(Object obj) {
        // This tests identity only. Subclasses that need equality by value override it.
        return this == obj;
    }
}
