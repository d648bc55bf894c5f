/*
 * Holds a method's access flags, name, descriptor and token for subclasses to fill in. Each is*
 * test reads a single JVM access flag bit, independently of the others.
 */
package com.sun.javacard.basicstructure;

/**
 * The parts of a method that the class-file and card models share.
 */
public class MethodDefinition {
    protected int access_flags;
    protected String method_name;
    protected String descriptor;
    protected int token;

    public String getMethodName() {
        return method_name;
    }

    public String getMethodDescriptor() {
        return descriptor;
    }

    public int getMethodToken() {
        return token;
    }

    public void setMethodToken(int token) {
        this.token = token;
    }

    public int getAccessFlags() {
        return access_flags;
    }

    public boolean isPublic() {
        return (access_flags & 0x0001) != 0;
    }

    public boolean isPrivate() {
        return (access_flags & 0x0002) != 0;
    }

    public boolean isProtected() {
        return (access_flags & 0x0004) != 0;
    }

    public boolean isStatic() {
        return (access_flags & 0x0008) != 0;
    }

    public boolean isFinal() {
        return (access_flags & 0x0010) != 0;
    }

    /**
     * In a method's flags 0x0020 means synchronized; the same bit has another meaning in a class's
     * flags, so these tests apply only to method flags.
     */
    public boolean isSynchronized() {
        return (access_flags & 0x0020) != 0;
    }

    public boolean isNative() {
        return (access_flags & 0x0100) != 0;
    }

    /**
     * Because each test reads its own bit, flags 0x0500 make both isNative and isAbstract true;
     * nothing here rejects such a mix.
     */
    public boolean isAbstract() {
        return (access_flags & 0x0400) != 0;
    }
}
