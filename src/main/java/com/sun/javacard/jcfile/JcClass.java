/*
 * Holds the Java Card view of one class on top of its ClassDefinition: interface and shareable
 * flags, super class and interface name lists, fields, methods, public and package method tables,
 * instance size and reference data, implemented interface infos and the linked export-file class.
 * Other code fills nearly all of it through setters. The queries here (isApplet, inheritsRemote,
 * getMethod, hasVirtualMethod, isAPIElement, the has* checks and the print routines) read those
 * arrays directly, so the matching setter must have run first or the query throws
 * NullPointerException. Class names are compared in slash form, such as
 * "javacard/framework/Applet".
 */
package com.sun.javacard.jcfile;

import com.sun.javacard.basicstructure.ClassDefinition;
import com.sun.javacard.basicstructure.MethodDefinition;
import com.sun.javacard.exportfile.EfClass;

/**
 * Extends basic representation of a class with additional Java Card
 * specific information.
 *
 */
public class JcClass extends ClassDefinition {
    //////////////////////////////////////////////////////////////////////////
    // Private class data members
    //////////////////////////////////////////////////////////////////////////

    private boolean interface_type;
    /**
     * Set only through setShareableType; isAPIElement needs it together with interface_type for
     * classes in applet packages.
     */
    private boolean shareable_type;

    private String[] remote_interfaces;

    /**
     * Scanned by isApplet and inheritsRemote for exact name matches.
     */
    private String[] public_super_classes;
    /**
     * Kept apart from public_super_interfaces; the checks in this class read only the public list.
     */
    private String[] super_interfaces;
    private String[] public_super_interfaces;
    private JcField[] fields;
    private JcMethod[] methods;
    private JcMethodTable public_method_table;
    private JcMethodTable package_method_table;
    /**
     * Stored as given; nothing in this class computes it.
     */
    private int declared_instance_size;
    private int first_reference_token;
    private int reference_count = 0;
    private JcImplementedInterfaceInfo[] implemented_interface_infos;
    private JcImplementedInterfaceInfo[] implemented_remote_interface_infos;

    /**
     * Link to the export-file form of this class; null until setEfClass is called.
     */
    private EfClass efClass;

    /**
     * Sets the class's remote interfaces. Does not compute the remote
     * interfaces.
     */
    public void setRemoteInterfaces(String[] remote_interfaces) {
        // Stores the caller's array itself, so later changes to that array show through
        // getRemoteInterfaces.
        this.remote_interfaces = remote_interfaces;
    }
    
    /**
     * Gets the class's remote interfaces.
     */
     public String[] getRemoteInterfaces() {
         return remote_interfaces;
     }



    /**
     * Tests whether this class is an applet.
     */
    public boolean isApplet() {
        // Check the public super classes
        for (int i = 0; i < public_super_classes.length; i ++) {
            // Only an exact name in the stored super class list counts; the class's own name is
            // not checked.
            if (public_super_classes[i].equals("javacard/framework/Applet")) {
                return true;
            }
        }

        return false;

    }

    /**
     * Tests whether this class implements MultiSelectable.
     */
    public boolean isMultiSelectable() {
        // Check the public super interfaces
        for (int i = 0; i < public_super_interfaces.length; i ++) {
            // Only public_super_interfaces is searched; super_interfaces is not consulted.
            if (public_super_interfaces[i].equals("javacard/framework/MultiSelectable")) {
                return true;
            }
        }
        return false;

    }


    /**
     * Test a Class to see that it inherits from Remote.
     */
    public boolean inheritsRemote() {
        // remoteFlag is set only in this branch, where the class is Remote itself; matches in the
        // super lists return true without touching it.
        if(getClassName().equals("java/rmi/Remote")) {
            remoteFlag = true;
            return true;
        }
        for (int i = 0; i < public_super_classes.length; i ++) {
            if (public_super_classes[i].equals("java/rmi/Remote")) {
                return true;
            }
        }
        for (int i = 0; i < public_super_interfaces.length; i ++) {
            if (public_super_interfaces[i].equals("java/rmi/Remote")) {
                return true;
            }
        }
        return false;
    }


    /**
     * Constructs a JcClass by copying a ClassDefinition.
     *
     */
    public JcClass(ClassDefinition this_class) {
        // AND with the complement of 0x20 clears that single bit and keeps every other access flag
        // copied from the definition.
        super(this_class);
        // clear ACC_SUPER
        access_flags = access_flags & ~0x20;
    }

    
    /**
     * Returns true if this class is a shareable type.
     */
    public boolean isShareableType() {
        return shareable_type;
    }

    /**
     * Sets the shareable type flag to the value provided.
     */
    public void setShareableType(boolean flag) {
        this.shareable_type = flag;
    }



    /**
     * Return true if this class is an interface type.
     */
    public boolean isInterfaceType() {
        
        return interface_type;
    }

    /**
     * Set the interface type flag to the value provided.
     */
    public void setInterfaceType(boolean flag) {
        this.interface_type = flag;
    }

    /**
     * Return array of public/protected super class names.
     */
    public String[] getPublicSuperClasses() {
        return public_super_classes;
    }

    public void setPublicSuperClasses(String[] super_classes) {
        public_super_classes = super_classes;
    }

    public String[] getSuperInterfaces() {
        return super_interfaces;
    }

    public void setSuperInterfaces(String[] interfaces) {
        super_interfaces = interfaces;
    }

    public String[] getPublicSuperInterfaces() {
        return public_super_interfaces;
    }

    public void setPublicSuperInterfaces(String[] interfaces) {
        public_super_interfaces = interfaces;
    }

    /**
     * Return method with specified signature. Returns null if not found.
     */
    public JcMethod getMethod(String method_name, String descriptor) {
        // Linear scan that returns the first method whose name and descriptor both match;
        // overloads with another descriptor are passed over.
        for (int i = 0; i < methods.length; i ++) {
            if (methods[i].getMethodName().equals(method_name)
                && methods[i].getMethodDescriptor().equals(descriptor)) {
                return methods[i];
            }
        }
        return null;
    }

    /**
     * Check the public method table for a method with the given
     * name and descriptor.
     */
    public boolean hasVirtualMethod(String method_name, String descriptor) {
        // Only the public method table is searched, so a method present only in the package table
        // reports false.
        MethodDefinition[] methodDefs = public_method_table.getMethods();

        // A table with no methods array counts as having no virtual methods.
        if (methodDefs == null) return false;
        for (int i = 0; i < methodDefs.length; i ++) {
            if (methodDefs[i].getMethodName().equals(method_name)
                        && methodDefs[i].getMethodDescriptor().equals(descriptor)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return method given signature name(descriptor).
     */
    public JcMethod getMethod(String signature) {
        // Splits at the first parenthesis. For example, "process(Ljavacard/framework/APDU;)V"
        // gives name "process" and descriptor "(Ljavacard/framework/APDU;)V". A signature without
        // "(" returns null without searching.
        int index = signature.indexOf("(");
        String method_name;
        String descriptor;

        if (index == -1) {
            return null;
        } else {
            method_name = signature.substring(0, index);
            descriptor = signature.substring(index, signature.length());
        }
        return getMethod(method_name, descriptor);
    }

    public JcMethod[] getMethods() {
        return methods;
    }

    public void setMethods(JcMethod[] methods) {
        this.methods = methods;
    }

    public JcField[] getFields() {
        return fields;
    }

    public void setFields(JcField[] fields) {
        this.fields = fields;
    }

    public JcMethodTable getPublicMethodTable() {
        return public_method_table;
    }

    public void setPublicMethodTable(JcMethodTable public_method_table) {
        this.public_method_table = public_method_table;
    }

    public JcMethodTable getPackageMethodTable() {
        return package_method_table;
    }

    public void setPackageMethodTable(JcMethodTable package_method_table) {
        this.package_method_table = package_method_table;
    }

    public int getDeclaredInstanceSize() {
        return declared_instance_size;
    }

    public void setDeclaredInstanceSize(int size) {
        declared_instance_size = size;
    }

    public int getFirstReferenceToken() {
        return first_reference_token;
    }

    public void setFirstReferenceToken(int token) {
        first_reference_token = token;
    }

    public int getReferenceCount() {
        return reference_count;
    }

    public void setReferenceCount(int count) {
        reference_count = count;
    }

    public JcImplementedInterfaceInfo[] getImplementedInterfaceInfos() {
        return implemented_interface_infos;
    }

    public void setImplementedInterfaceInfos(JcImplementedInterfaceInfo[] interface_infos) {
        implemented_interface_infos = interface_infos;
    }

    public JcImplementedInterfaceInfo[] getImplementedRemoteInterfaceInfos() {
        return implemented_remote_interface_infos;
    }

    public void setImplementedRemoteInterfaceInfos(JcImplementedInterfaceInfo[] interface_infos) {
        implemented_remote_interface_infos = interface_infos;
    }


    /**
     * Is this class an API element?
     *
     */
    public boolean isAPIElement(JcPackage jc_package) {
        // Check access flags
            if (jc_package.isLibraryPackage() && isPublic()) {
                // Any public class in a library package is an API element.
                return true;
            }
            // In an applet package, only public shareable interfaces count; every other
            // combination, including a package of neither kind, gives false.
            if (jc_package.isAppletPackage() && isPublic()
                && isShareableType()
                && isInterfaceType())
                {
                return true;
            } else {
                return false;
            }
    }

    public void setEfClass(EfClass efc) {
        efClass = efc;
    }

    public EfClass getEfClass() {
        return efClass;
    }

    
    public JcField getField(String name, String descriptor) {
        // Same first-match lookup as getMethod, keyed by field name and descriptor.
        for (int i = 0; i < fields.length; i ++) {
            if (fields[i].getFieldName().equals(name)
                && fields[i].getFieldDescriptor().equals(descriptor)) {
                return fields[i];
            }
        }
        return null;
    }


    /**
     * Print fields.
     */
    public void printFields() {
        System.out.println("\n Fields of "+getClassName()
                + " (as read from *.class files)");
        for (int i = 0; i < fields.length; i ++) {
            JcField field = fields[i];
            // Absent modifiers become empty strings but keep their separating spaces, so rows show
            // runs of blanks instead of collapsing.
            String line = "" + i
                + " " + field.getFieldToken()
                + " " + (field.isPublic()?"public" : "")
                + " " + (field.isProtected()?"protected" : "")
                + " " + (field.isStatic()?"static" : "")
                + " " + (field.isFinal()?"final" : "")
                + " " + field.getFieldDescriptor()
                + " " + field.getFieldName();
            System.out.println(line);
        }
    }

    /**
     * Print methods.
     */
    public void printMethods() {
        System.out.println("\n Methods of " + getClassName()
                + " (as read from *.class files)");
        for (int i = 0; i < methods.length; i ++) {
            JcMethod method = methods[i];
            String line = "" + i
                + " " + method.getMethodToken()
                + " " + (method.isPublic()?"public" : "")
                + " " + (method.isProtected()?"protected" : "")
                + " " + (method.isStatic()?"static" : "")
                + " " + (method.isFinal()?"final" : "")
                + " " + (method.isAbstract()?"abstract" : "")
                + " " + method.getMethodDescriptor()
                + " " + method.getMethodName();
            System.out.println(line);
        }
        System.out.println("\n Methods of " + getClassName()
                + " (in its PUBLIC method table)");
        // The methods array is fetched again on each step; an empty table prints only the heading.
        for (int i = 0; i < public_method_table.getMethods().length; i ++) {
            MethodDefinition method = public_method_table.getMethods()[i];
            String line = "" + i
                + " " + method.getMethodToken()
                + " " + (method.isPublic()?"public" : "")
                + " " + (method.isProtected()?"protected" : "")
                + " " + (method.isStatic()?"static" : "")
                + " " + (method.isFinal()?"final" : "")
                + " " + (method.isAbstract()?"abstract" : "")
                + " " + method.getMethodDescriptor()
                + " " + method.getMethodName();
            System.out.println(line);
        }
        System.out.println("\n Methods of " + getClassName()
                + " (in its PACKAGE method table)");
        // Lists the package method table the same way, after the class's own methods and its
        // public table.
        for (int i = 0; i < package_method_table.getMethods().length; i ++) {
            MethodDefinition method = package_method_table.getMethods()[i];
            String line = "" + i
                + " " + method.getMethodToken()
                + " " + (method.isPublic()?"public" : "")
                + " " + (method.isProtected()?"protected" : "")
                + " " + (method.isStatic()?"static" : "")
                + " " + (method.isFinal()?"final" : "")
                + " " + (method.isAbstract()?"abstract" : "")
                + " " + method.getMethodDescriptor()
                + " " + method.getMethodName();
            System.out.println(line);
        }
    }

    /**
     * Return true of this class has public methods.
     */
    public boolean hasPublicMethods() {
        // Like the other has* checks, this stops at the first match and looks only at the array
        // set through setMethods.
        JcMethod[] methodList = getMethods();
        for (int i = 0; i < methodList.length; i ++) {
            if (methodList[i].isPublic()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return true of this class has protected methods.
     */
    public boolean hasProtectedMethods() {
        JcMethod[] methodList = getMethods();
        for (int i = 0; i < methodList.length; i ++) {
            if (methodList[i].isProtected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return true of this class has public fields.
     */
    public boolean hasPublicFields() {
        JcField[] fieldList = getFields();
        for (int i = 0; i < fieldList.length; i ++) {
            if (fieldList[i].isPublic()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return true of this class has protected fields.
     */
    public boolean hasProtectedFields() {
        // Reads the array from setFields; with no fields it returns false.
        JcField[] fieldList = getFields();
        for (int i = 0; i < fieldList.length; i ++) {
            if (fieldList[i].isProtected()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Return true if type is a Remote type.
     */
    public boolean isRemote() {
        // Interfaces defer to the superclass's isRemote; classes use inheritsRemote, which may
        // also set remoteFlag.
        if(isInterfaceType())
            return super.isRemote();
        else return inheritsRemote();
    }


}
