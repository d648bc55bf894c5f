package com.sun.javacard.jcfile;

/**
 * An entry of the card constant pool. An internal entry names its class and
 * member; an external one also carries its tokens: package (the import's
 * index), class, and member.
 */
public class JcConstant {
    public static final int CLASS_REF = 1, INSTANCE_FIELD_REF = 2, VIRTUAL_METHOD_REF = 3,
        SUPER_METHOD_REF = 4, STATIC_FIELD_REF = 5, STATIC_METHOD_REF = 6;

    /**
     * Indexed by tag. Tag 0 has an empty name, and a tag above 6 throws.
     */
    static final String[] TAG_NAMES = { "", "classRef", "instanceFieldRef", "virtualMethodRef",
                                        "superMethodRef", "staticFieldRef", "staticMethodRef" };

    private int tag;
    private String class_name;
    private String name;
    private String descriptor;
    private boolean external;
    /**
     * The tokens stay -1 until setExternal, and always stay -1 for an internal entry.
     */
    private int package_token = -1;
    private int class_token = -1;
    private int member_token = -1;

    /**
     * @param class_name the class (slash form) holding the member
     * @param name the member's name; null for a class reference
     */
    public JcConstant(int tag, String class_name, String name, String descriptor) {
        this.tag = tag;
        this.class_name = class_name;
        this.name = name;
        this.descriptor = descriptor;
    }

    public int getTag() {
        return tag;
    }

    public String getTagName() {
        return TAG_NAMES[tag];
    }

    public String getClassName() {
        return class_name;
    }

    public String getName() {
        return name;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public boolean isExternal() {
        return external;
    }

    /**
     * Marks the entry external with its tokens; a token of -1 means the
     * member could not be found in the export file.
     */
    public void setExternal(int package_token, int class_token, int member_token) {
        external = true;
        this.package_token = package_token;
        this.class_token = class_token;
        this.member_token = member_token;
    }

    public int getPackageToken() {
        return package_token;
    }

    public int getClassToken() {
        return class_token;
    }

    public int getMemberToken() {
        return member_token;
    }

    /**
     * @return false for an external entry whose class or member is missing
     */
    public boolean isResolved() {
        // An internal entry always counts as resolved, and a class reference needs only its class
        // token. The package token is not checked.
        return !external || (class_token >= 0 && (tag == CLASS_REF || member_token >= 0));
    }

    public boolean equals(Object o) {
        // Equality goes by the readable key, so entries with the same tag, class, name and
        // descriptor are equal even if their tokens differ.
        return (o instanceof JcConstant) && toString().equals(o.toString());
    }

    public int hashCode() {
        return toString().hashCode();
    }

    /** tag class.name descriptor, as a readable key */
    public String toString() {
        // For example "staticMethodRef com/x/A.f()V". A class reference is just "classRef
        // com/x/A".
        return getTagName() + " " + class_name + (name == null ? "" : "." + name + descriptor);
    }
}
