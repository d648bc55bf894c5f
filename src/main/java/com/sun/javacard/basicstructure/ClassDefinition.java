package com.sun.javacard.basicstructure;

/**
 * The parts of a class that the class-file and card models share. Names are in slash form.
 */
public class ClassDefinition {
    /**
     * These are the raw class-file access flags, tested bit by bit below.
     */
    protected int access_flags;
    protected String class_name;
    /** null for java/lang/Object */
    protected String super_class_name;
    /**
     * The default is an empty array, so callers can loop over it without a null check.
     */
    protected String[] interfaces = new String[0];
    /** null when the class file has no SourceFile attribute */
    protected String source_file;
    protected boolean remoteFlag;
    /**
     * The token stays 0 until setClassToken is called.
     */
    protected int token;

    public ClassDefinition() {
    }

    /**
     * Copies every field of c (the arrays are shared).
     */
    public ClassDefinition(ClassDefinition c) {
        // The arrays are shared: changing an element of interfaces shows in both objects, while
        // replacing the array does not.
        access_flags = c.access_flags;
        class_name = c.class_name;
        super_class_name = c.super_class_name;
        interfaces = c.interfaces;
        source_file = c.source_file;
        remoteFlag = c.remoteFlag;
        token = c.token;
    }

    public String getClassName() {
        return class_name;
    }

    public String getSuperClassName() {
        return super_class_name;
    }

    public String[] getInterfaces() {
        return interfaces;
    }

    public String getSourceFile() {
        return source_file;
    }

    public int getClassToken() {
        return token;
    }

    public void setClassToken(int token) {
        this.token = token;
    }

    public int getAccessFlags() {
        return access_flags;
    }

    /**
     * Class-file flag bits: 0x0001 public, 0x0010 final, 0x0200 interface, 0x0400 abstract.
     */
    public boolean isPublic() {
        return (access_flags & 0x0001) != 0;
    }

    public boolean isFinal() {
        return (access_flags & 0x0010) != 0;
    }

    public boolean isInterface() {
        return (access_flags & 0x0200) != 0;
    }

    public boolean isAbstract() {
        return (access_flags & 0x0400) != 0;
    }

    /**
     * This comes from remoteFlag, not from the access flags.
     */
    public boolean isRemote() {
        return remoteFlag;
    }
}
