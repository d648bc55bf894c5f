/*
 * Holds a field's access flags, name, descriptor and token for subclasses to fill in. Each is*
 * test reads one bit of the class file access flags, so several can be true at once.
 */
package com.sun.javacard.basicstructure;

/**
 * The parts of a field that the class-file and card models share.
 */
public class FieldDefinition {
    protected int access_flags;
    protected String field_name;
    protected String descriptor;
    protected int token;

    public String getFieldName() {
        return field_name;
    }

    public String getFieldDescriptor() {
        return descriptor;
    }

    public int getFieldToken() {
        return token;
    }

    public void setFieldToken(int token) {
        this.token = token;
    }

    public int getAccessFlags() {
        return access_flags;
    }

    public boolean isPublic() {
        // The masks are the JVM access flag bits, so flags 0x0019 (public static final) make
        // isPublic, isStatic and isFinal all true.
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

    public boolean isVolatile() {
        return (access_flags & 0x0040) != 0;
    }
}
