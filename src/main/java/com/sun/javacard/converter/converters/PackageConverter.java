package com.sun.javacard.converter.converters;

import com.sun.javacard.basicstructure.MethodDefinition;
import com.sun.javacard.classfile.JClassFile;
import com.sun.javacard.classfile.JField;
import com.sun.javacard.classfile.JMethod;
import com.sun.javacard.classfile.JPackage;
import com.sun.javacard.classfile.attributes.JCodeAttr;
import com.sun.javacard.classfile.attributes.JLineNumberTableAttr;
import com.sun.javacard.classfile.constants.JConstant;
import com.sun.javacard.classfile.constants.JConstantClass;
import com.sun.javacard.classfile.constants.JConstantInteger;
import com.sun.javacard.classfile.constants.JConstantRef;
import com.sun.javacard.classfile.instructions.JInstruction;
import com.sun.javacard.converter.ConversionProfile;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.exportfile.EfClass;
import com.sun.javacard.exportfile.EfExportFile;
import com.sun.javacard.exportfile.EfField;
import com.sun.javacard.exportfile.EfMethod;
import com.sun.javacard.exportfile.ExportFileManager;
import com.sun.javacard.jcfile.JcClass;
import com.sun.javacard.jcfile.JcConstant;
import com.sun.javacard.jcfile.JcConstantPool;
import com.sun.javacard.jcfile.JcExceptionHandler;
import com.sun.javacard.jcfile.JcField;
import com.sun.javacard.jcfile.JcImplementedInterfaceInfo;
import com.sun.javacard.jcfile.JcMethod;
import com.sun.javacard.jcfile.JcMethodTable;
import com.sun.javacard.jcfile.JcPackage;
import com.sun.javacard.jcfile.instructions.JcInstruction;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Converts the classes of a Java package into a card package: class,
 * method and field tokens, method tables, instance layout, the card
 * constant pool, and each method's card bytecode.
 * <p>
 * The card has no int: int values on the Java stack are computed as
 * shorts, so iadd becomes sadd, i2s disappears and i2b becomes s2b. The
 * subset checker has refused what cannot be narrowed so (int types, long,
 * float, double, char), and narrowing() the int results that shorts change.
 * <p>
 * Tokens: public and protected items first, each kind numbered from 0 in
 * declaration order. A virtual method that overrides one of its superclass
 * keeps the superclass's token; a new one gets the next token after the
 * superclass's last. Instance fields are numbered per class: public and
 * protected primitive fields, public and protected references, the other
 * references, the other primitive fields, so that references are
 * consecutive.
 */
public class PackageConverter {
    static final int ACC_PUBLIC = 0x1, ACC_PROTECTED = 0x4, ACC_STATIC = 0x8, ACC_ABSTRACT = 0x400;

    private JPackage java_package;
    private ConversionProfile profile;
    private ExportFileManager export_file_manager;
    private JcPackage jc_package;
    private JcConstantPool cp;

    /** internal classes by name */
    private Hashtable classes = new Hashtable();
    /** JClassFile of each internal class */
    private Hashtable class_files = new Hashtable();
    /** full public and package method tables (Vector of MethodDefinition) of internal classes */
    private Hashtable public_tables = new Hashtable();
    private Hashtable package_tables = new Hashtable();
    /** classes whose tables are done */
    private Hashtable done = new Hashtable();

    private JcClass current;

    public PackageConverter(JPackage java_package, ConversionProfile profile,
                            ExportFileManager export_file_manager) {
        this.java_package = java_package;
        this.profile = profile;
        this.export_file_manager = export_file_manager;
    }

    public JcPackage convert() {
        jc_package = new JcPackage(java_package.getPackageName(), profile.package_profile.aid,
                                   profile.package_profile.major_version,
                                   profile.package_profile.minor_version,
                                   profile.applets_profile);
        cp = jc_package.getConstantPool();
        JClassFile[] files = java_package.getClasses();
        JcClass[] jc_classes = new JcClass[files.length];
        int token = 0;
        // public classes take the first tokens
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isPublic() == (pass == 0)) {
                    JcClass c = new JcClass(files[i]);
                    c.setClassToken(token);
                    jc_classes[token++] = c;
                    classes.put(c.getClassName(), c);
                    class_files.put(c.getClassName(), files[i]);
                }
            }
        }
        jc_package.setClasses(jc_classes);
        for (int i = 0; i < jc_classes.length; i++) {
            layout(jc_classes[i]);
        }
        if (Notifier.getErrorCount() > 0) {
            return jc_package;
        }
        for (int i = 0; i < jc_classes.length; i++) {
            current = jc_classes[i];
            JcMethod[] methods = current.getMethods();
            for (int j = 0; j < methods.length; j++) {
                if (methods[j].getJMethod() != null && methods[j].getJMethod().getCode() != null) {
                    translate(methods[j]);
                }
            }
            interfaceInfos(current);
        }
        cp.sort();
        for (int i = 0; i < jc_classes.length; i++) {
            JcMethod[] methods = jc_classes[i].getMethods();
            for (int j = 0; j < methods.length; j++) {
                finish(methods[j]);
            }
        }
        return jc_package;
    }

    // ------------------------------------------------------------------
    // classes outside and inside the package

    JcClass internal(String name) {
        return (JcClass) classes.get(name);
    }

    static String packageOf(String class_name) {
        int i = class_name.lastIndexOf('/');
        return i < 0 ? "" : class_name.substring(0, i);
    }

    /**
     * @return the class of another package, or null (reported) when its
     * export file or the class in it is missing
     */
    EfClass external(String name) {
        EfExportFile ef = export_file_manager.getExportFile(packageOf(name));
        if (ef == null) {
            return null;
        }
        EfClass c = ef.getClass(name);
        if (c == null) {
            Notifier.error("conversion.5", new String[] { dotted(name), dotted(packageOf(name)) });
        }
        return c;
    }

    static String dotted(String name) {
        return name.replace('/', '.');
    }

    /** @return the superclasses, nearest first */
    String[] superClasses(String name) {
        JcClass c = internal(name);
        if (c != null) {
            layout(c);
            return c.getPublicSuperClasses();
        }
        EfClass ef = external(name);
        return ef == null ? new String[0] : ef.getSuperClasses();
    }

    /** @return every interface the class or interface implements or extends */
    String[] allInterfaces(String name) {
        JcClass c = internal(name);
        if (c != null) {
            layout(c);
            return c.getPublicSuperInterfaces();
        }
        EfClass ef = external(name);
        return ef == null ? new String[0] : ef.getInterfaces();
    }

    /** @return the public virtual methods by token */
    Vector publicTable(String name) {
        if (name == null) {
            return new Vector();
        }
        JcClass c = internal(name);
        if (c != null) {
            layout(c);
            return (Vector) public_tables.get(name);
        }
        Vector table = new Vector();
        EfClass ef = external(name);
        EfMethod[] methods = ef == null ? new EfMethod[0] : ef.getMethods();
        for (int i = 0; i < methods.length; i++) {
            if ((methods[i].getAccessFlags() & ACC_STATIC) == 0
                && !methods[i].getMethodName().equals("<init>")) {
                int t = methods[i].getToken();
                if (table.size() <= t) {
                    table.setSize(t + 1);
                }
                table.setElementAt(new JcMethod(methods[i].getMethodName(),
                                                methods[i].getMethodDescriptor(),
                                                methods[i].getAccessFlags(), t), t);
            }
        }
        return table;
    }

    /** @return the package-visible virtual methods by token; none outside the package */
    Vector packageTable(String name) {
        if (name == null || internal(name) == null) {
            return new Vector();
        }
        layout(internal(name));
        return (Vector) package_tables.get(name);
    }

    // ------------------------------------------------------------------
    // layout of a class: supers, fields, methods, tokens, tables

    void layout(JcClass c) {
        String name = c.getClassName();
        if (done.get(name) != null) {
            return;
        }
        done.put(name, c);
        JClassFile cf = (JClassFile) class_files.get(name);
        c.setInterfaceType(cf.isInterface());

        String super_name = cf.isInterface() ? null : cf.getSuperClassName();
        Vector supers = new Vector();
        if (super_name != null) {
            supers.addElement(super_name);
            String[] up = superClasses(super_name);
            for (int i = 0; i < up.length; i++) {
                supers.addElement(up[i]);
            }
        }
        c.setPublicSuperClasses(toStrings(supers));
        c.setSuperInterfaces(cf.getInterfaces());
        Vector interfaces = new Vector();
        for (int i = 0; i < cf.getInterfaces().length; i++) {
            addInterface(interfaces, cf.getInterfaces()[i]);
        }
        if (super_name != null) {
            String[] inherited = allInterfaces(super_name);
            for (int i = 0; i < inherited.length; i++) {
                addInterface(interfaces, inherited[i]);
            }
        }
        c.setPublicSuperInterfaces(toStrings(interfaces));
        c.setShareableType(interfaces.contains("javacard/framework/Shareable"));
        // the class refers to its superclass, or an interface to its superinterfaces
        if (super_name != null) {
            classRef(super_name);
        }
        for (int i = 0; cf.isInterface() && i < interfaces.size(); i++) {
            classRef((String) interfaces.elementAt(i));
        }

        layoutFields(c, cf);
        layoutMethods(c, cf, super_name);
        // the packages of the classes in the types of its fields and methods are imported too
        for (int i = 0; i < cf.getFields().length; i++) {
            importTypes(cf.getFields()[i].getFieldDescriptor());
        }
        for (int i = 0; i < cf.getMethods().length; i++) {
            importTypes(cf.getMethods()[i].getMethodDescriptor());
        }
    }

    void importTypes(String descriptor) {
        for (int i = 0; i < descriptor.length(); i++) {
            if (descriptor.charAt(i) == 'L') {
                int end = descriptor.indexOf(';', i);
                String name = descriptor.substring(i + 1, end);
                if (internal(name) == null) {
                    importToken(name);
                }
                i = end;
            }
        }
    }

    void addInterface(Vector interfaces, String name) {
        if (!interfaces.contains(name)) {
            interfaces.addElement(name);
            String[] up = allInterfaces(name);
            for (int i = 0; i < up.length; i++) {
                addInterface(interfaces, up[i]);
            }
        }
    }

    static String[] toStrings(Vector v) {
        String[] s = new String[v.size()];
        v.copyInto(s);
        return s;
    }

    static boolean exported(int access_flags) {
        return (access_flags & (ACC_PUBLIC | ACC_PROTECTED)) != 0;
    }

    void layoutFields(JcClass c, JClassFile cf) {
        JField[] jfields = cf.getFields();
        JcField[] fields = new JcField[jfields.length];
        for (int i = 0; i < jfields.length; i++) {
            fields[i] = new JcField(jfields[i]);
        }
        // statics: exported ones first; compile-time constants have no token
        int token = 0;
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < fields.length; i++) {
                if (fields[i].isStatic() && exported(fields[i].getAccessFlags()) == (pass == 0)) {
                    fields[i].setFieldToken(fields[i].isConstant() ? 0xFF : token++);
                }
            }
        }
        // instance fields: exported primitives, exported references, other references, other primitives
        token = 0;
        int first_reference = 0xFF;
        int references = 0;
        for (int pass = 0; pass < 4; pass++) {
            for (int i = 0; i < fields.length; i++) {
                JcField f = fields[i];
                if (!f.isStatic() && exported(f.getAccessFlags()) == (pass < 2)
                    && f.isReference() == (pass == 1 || pass == 2)) {
                    if (f.isReference()) {
                        if (first_reference == 0xFF) {
                            first_reference = token;
                        }
                        references++;
                    }
                    f.setFieldToken(token++);
                }
            }
        }
        c.setFields(fields);
        c.setDeclaredInstanceSize(token);
        c.setFirstReferenceToken(first_reference);
        c.setReferenceCount(references);
    }

    void layoutMethods(JcClass c, JClassFile cf, String super_name) {
        JMethod[] jmethods = cf.getMethods();
        Vector methods = new Vector();
        for (int i = 0; i < jmethods.length; i++) {
            if (!jmethods[i].getMethodName().equals("<clinit>")) {
                methods.addElement(new JcMethod(jmethods[i]));
            } else {
                staticInitializer(c, jmethods[i]);
            }
        }
        Vector table = (Vector) publicTable(super_name).clone();
        Vector package_table = (Vector) packageTable(super_name).clone();
        if (c.isInterfaceType()) {
            table = new Vector();
        }
        // an abstract class gets the methods of its interfaces that it does not declare
        if (cf.isAbstract() && !cf.isInterface()) {
            String[] interfaces = c.getPublicSuperInterfaces();
            for (int i = 0; i < interfaces.length; i++) {
                Vector im = publicTable(interfaces[i]);
                for (int j = 0; j < im.size(); j++) {
                    MethodDefinition m = (MethodDefinition) im.elementAt(j);
                    if (m != null && find(methods, m) < 0 && find(table, m) < 0) {
                        methods.addElement(new JcMethod(new JMethod(m)));
                    }
                }
            }
        }
        int static_token = 0;
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < methods.size(); i++) {
                JcMethod m = (JcMethod) methods.elementAt(i);
                if (!virtual(m)) {
                    if (exported(m.getAccessFlags()) == (pass == 0)) {
                        m.setMethodToken(static_token++);
                    }
                } else if (pass == 0) {
                    Vector t = exported(m.getAccessFlags()) ? table : package_table;
                    int token = find(t, m);
                    if (token < 0) {
                        token = t.size();
                        t.addElement(m);
                    } else {
                        t.setElementAt(m, token);
                    }
                    m.setMethodToken(token);
                }
            }
        }
        JcMethod[] array = new JcMethod[methods.size()];
        methods.copyInto(array);
        c.setMethods(array);
        public_tables.put(c.getClassName(), table);
        package_tables.put(c.getClassName(), package_table);
        c.setPublicMethodTable(methodTable(table));
        c.setPackageMethodTable(methodTable(package_table));
    }

    /** @return true for a method invoked through a method table */
    static boolean virtual(MethodDefinition m) {
        return !m.isStatic() && !m.isPrivate() && !m.getMethodName().equals("<init>");
    }

    /** @return the token of the method with m's name and descriptor, or -1 */
    static int find(Vector table, MethodDefinition m) {
        for (int i = 0; i < table.size(); i++) {
            MethodDefinition t = (MethodDefinition) table.elementAt(i);
            if (t != null && t.getMethodName().equals(m.getMethodName())
                && t.getMethodDescriptor().equals(m.getMethodDescriptor())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the table from its base: the first token implemented inside
     * this package
     */
    JcMethodTable methodTable(Vector table) {
        MethodDefinition[] methods = new MethodDefinition[table.size()];
        table.copyInto(methods);
        int base = 0;
        while (base < methods.length
               && (methods[base] == null || ((JcMethod) methods[base]).getJMethod() == null)) {
            base++;
        }
        return new JcMethodTable(base, methods);
    }

    void interfaceInfos(JcClass c) {
        if (c.isInterfaceType()) {
            c.setImplementedInterfaceInfos(new JcImplementedInterfaceInfo[0]);
            return;
        }
        String[] interfaces = c.getPublicSuperInterfaces();
        Vector table = (Vector) public_tables.get(c.getClassName());
        JcImplementedInterfaceInfo[] infos = new JcImplementedInterfaceInfo[interfaces.length];
        for (int i = 0; i < interfaces.length; i++) {
            Vector im = publicTable(interfaces[i]);
            int[] index = new int[im.size()];
            for (int j = 0; j < index.length; j++) {
                MethodDefinition m = (MethodDefinition) im.elementAt(j);
                index[j] = m == null ? 0 : find(table, m);
                if (index[j] < 0 && !c.isAbstract()) {
                    Notifier.error("conversion.6", new String[] { dotted(c.getClassName()),
                        m.getMethodName() + m.getMethodDescriptor(), dotted(interfaces[i]) });
                }
            }
            infos[i] = new JcImplementedInterfaceInfo(classRef(interfaces[i]), index);
        }
        c.setImplementedInterfaceInfos(infos);
    }

    // ------------------------------------------------------------------
    // static initializers: <clinit> may only give static fields their
    // initial values, which become the static field image

    void staticInitializer(JcClass c, JMethod clinit) {
        Vector stack = new Vector();
        JInstruction in = clinit.getCode();
        try {
            for (; in != null; in = in.getNext()) {
                if (!initializer(c, in, stack)) {
                    break;
                }
            }
        } catch (RuntimeException e) {
            // a value of the wrong kind on the stack
        }
        if (in != null) {
            Notifier.error("conversion.7", new String[] { dotted(c.getClassName()), in.getMnemonic() });
        }
    }

    /**
     * Runs one instruction of a static initializer on the stack of values.
     * @return false for an instruction that does more than initialize
     */
    boolean initializer(JcClass c, JInstruction in, Vector stack) {
        int op = in.getOpcode();
        if (op >= 0x02 && op <= 0x08) {           // iconst_m1 .. iconst_5
            stack.addElement(Integer.valueOf(op - 0x03));
        } else if (op == 0x10 || op == 0x11) {    // bipush, sipush
            stack.addElement(Integer.valueOf(in.getOperand()));
        } else if ((op == 0x12 || op == 0x13) && in.getConstant() instanceof JConstantInteger) {
            stack.addElement(Integer.valueOf(((JConstantInteger) in.getConstant()).getValue()));
        } else if (op == 0x01) {                  // aconst_null
            stack.addElement(new Object());
        } else if (op == 0xbc) {                  // newarray
            stack.addElement(new int[((Integer) pop(stack)).intValue()]);
        } else if (op == 0x59) {                  // dup
            stack.addElement(stack.lastElement());
        } else if (op == 0x54 || op == 0x56) {    // bastore, sastore
            int value = ((Integer) pop(stack)).intValue();
            int index = ((Integer) pop(stack)).intValue();
            ((int[]) pop(stack))[index] = op == 0x54 ? (byte) value : (short) value;
        } else if (op == 0x91 || op == 0x93) {    // i2b, i2s on a constant
            Integer v = (Integer) pop(stack);
            stack.addElement(Integer.valueOf(op == 0x91 ? (byte) v.intValue() : (short) v.intValue()));
        } else if (op == 0xb3
                   && ((JConstantRef) in.getConstant()).getClassName().equals(c.getClassName())) {
            JConstantRef ref = (JConstantRef) in.getConstant();
            JcField f = c.getField(ref.getName(), ref.getDescriptor());
            Object value = pop(stack);
            if (value instanceof Integer) {
                f.setInitialValue((Integer) value);
            } else if (value instanceof int[]) {
                f.setArrayValue((int[]) value);
            }
        } else if (op != 0xb1) {                  // return
            return false;
        }
        return true;
    }

    static Object pop(Vector stack) {
        Object o = stack.lastElement();
        stack.removeElementAt(stack.size() - 1);
        return o;
    }

    // ------------------------------------------------------------------
    // constant pool entries

    JcConstant classRef(String name) {
        JcConstant c = new JcConstant(JcConstant.CLASS_REF, name, null, null);
        if (internal(name) == null) {
            EfClass ef = external(name);
            c.setExternal(importToken(name), ef == null ? -1 : ef.getToken(), -1);
        }
        return cp.add(c);
    }

    int importToken(String class_name) {
        EfExportFile ef = export_file_manager.getExportFile(packageOf(class_name));
        return ef == null ? -1 : jc_package.getImportToken(ef);
    }

    /**
     * @return the class, starting at name and going up, that declares the
     * field or method; name itself when none does
     */
    String declaring(String name, String member, String descriptor, boolean field) {
        for (String c = name; c != null; ) {
            JcClass ic = internal(c);
            if (ic != null) {
                if (field ? ic.getField(member, descriptor) != null
                          : ic.getMethod(member, descriptor) != null) {
                    return c;
                }
                c = ic.getPublicSuperClasses().length > 0 ? ic.getPublicSuperClasses()[0] : null;
            } else {
                EfClass ef = external(c);
                if (ef == null) {
                    return name;
                }
                if (field ? ef.getField(member, descriptor) != null : true) {
                    return c;
                }
                c = ef.getSuperClasses().length > 0 ? ef.getSuperClasses()[0] : null;
            }
        }
        return name;
    }

    JcConstant fieldRef(JConstantRef ref, boolean is_static) {
        String owner = declaring(ref.getClassName(), ref.getName(), ref.getDescriptor(), true);
        JcConstant c = new JcConstant(is_static ? JcConstant.STATIC_FIELD_REF : JcConstant.INSTANCE_FIELD_REF,
                                      owner, ref.getName(), ref.getDescriptor());
        if (internal(owner) == null) {
            EfClass ef = external(owner);
            EfField f = ef == null ? null : ef.getField(ref.getName(), ref.getDescriptor());
            c.setExternal(importToken(owner), ef == null ? -1 : ef.getToken(), f == null ? -1 : f.getToken());
        }
        return cp.add(c);
    }

    JcConstant methodRef(int tag, String class_name, String name, String descriptor) {
        String owner = declaring(class_name, name, descriptor, false);
        JcConstant c = new JcConstant(tag, owner, name, descriptor);
        if (internal(owner) == null) {
            EfClass ef = external(owner);
            int token = -1;
            if (ef != null && (tag == JcConstant.STATIC_METHOD_REF)) {
                EfMethod m = ef.getMethod(name, descriptor);
                token = m == null ? -1 : m.getToken();
            } else if (ef != null) {
                token = find(publicTable(owner), new JcMethod(name, descriptor, 0, 0));
            }
            c.setExternal(importToken(owner), ef == null ? -1 : ef.getToken(), token);
        }
        return cp.add(c);
    }

    // ------------------------------------------------------------------
    // bytecode

    JcInstruction first;
    JcInstruction last;
    /** the card instruction each Java instruction became (or the next one) */
    Hashtable map;
    Vector pending;
    JcMethod method;

    JcInstruction emit(int opcode, JInstruction from) {
        JcInstruction in = new JcInstruction(opcode);
        if (first == null) {
            first = in;
        } else {
            last.setNextInstr(in);
        }
        last = in;
        for (int i = 0; i < pending.size(); i++) {
            map.put(pending.elementAt(i), in);
        }
        pending.removeAllElements();
        map.put(from, in);
        return in;
    }

    void error(String key, JInstruction in) {
        Notifier.error(key, new String[] { dotted(current.getClassName()),
            method.getMethodName() + method.getMethodDescriptor(), in.getMnemonic() });
    }

    /** 0 reference, 1 byte or boolean, 2 short, 3 int */
    static int typeIndex(String descriptor) {
        char c = descriptor.charAt(0);
        return c == 'B' || c == 'Z' ? 1 : c == 'S' ? 2 : c == 'I' ? 3 : 0;
    }

    static final int[] ARRAY_TYPES = { 4, 10, 8, 11, 9, 12 };  // Java atype, card atype

    static int arrayType(int java_atype) {
        for (int i = 0; i < ARRAY_TYPES.length; i += 2) {
            if (ARRAY_TYPES[i] == java_atype) {
                return ARRAY_TYPES[i + 1];
            }
        }
        return -1;
    }

    void push(int value, JInstruction in) {
        if (value >= -1 && value <= 5) {
            emit(0x03 + value, in);
        } else if (value >= -128 && value <= 127) {
            emit(0x10, in).setOperand(value);
        } else if (value >= -32768 && value <= 32767) {
            emit(0x11, in).setOperand(value);
        } else {
            error("conversion.8", in);
        }
    }

    void local(int short_op, int short_op_0, JInstruction in) {
        int n = in.getOperand();
        if (n <= 3) {
            emit(short_op_0 + n, in);
        } else if (n <= 255) {
            emit(short_op, in).setOperand(n);
        } else {
            error("conversion.9", in);
        }
    }

    void translate(JcMethod m) {
        method = m;
        first = null;
        last = null;
        map = new Hashtable();
        pending = new Vector();
        JCodeAttr code = m.getJMethod().getCodeAttr();
        narrowing(code);
        JLineNumberTableAttr lines = code.getLineNumberTable();
        for (JInstruction in = code.getCode(); in != null; in = in.getNext()) {
            JcInstruction prev = last;
            translate(in);
            if (lines != null && last != prev) {
                last.setLineNumber(lines.getLineNumber(in.getPC()));
            }
        }
        // branch targets
        for (JInstruction in = code.getCode(); in != null; in = in.getNext()) {
            JcInstruction jc = (JcInstruction) map.get(in);
            if (in.getTarget() != null && jc != null) {
                if (in.getTargets() != null) {
                    JInstruction[] t = in.getTargets();
                    JcInstruction[] targets = new JcInstruction[t.length];
                    for (int i = 0; i < t.length; i++) {
                        targets[i] = (JcInstruction) map.get(t[i]);
                    }
                    jc.setSwitch((JcInstruction) map.get(in.getTarget()), in.getMatches(), targets);
                } else {
                    jc.setTarget((JcInstruction) map.get(in.getTarget()));
                }
            }
        }
        JCodeAttr.Handler[] h = code.getHandlers();
        JcExceptionHandler[] handlers = new JcExceptionHandler[h.length];
        for (int i = 0; i < h.length; i++) {
            handlers[i] = new JcExceptionHandler((JcInstruction) map.get(h[i].getStart()),
                h[i].getEnd() == null ? null : (JcInstruction) map.get(h[i].getEnd()),
                (JcInstruction) map.get(h[i].getHandler()),
                h[i].getCatchType() == null ? null : classRef(h[i].getCatchType()));
        }
        m.setCode(first);
        m.setExceptionHandlers(handlers);
        m.setMaxStackAndLocals(code.getMaxStack(), code.getMaxLocals());
    }

    /**
     * Refuses the method when an int result of iadd, isub, imul, ineg or
     * ishl, which the card computes modulo 2^16, reaches before i2s or i2b
     * an instruction whose result depends on its high bits (idiv irem ishr
     * iushr, a compare, a switch key) or a local (istore, iinc). The stack
     * is followed as one flag a value, true for such a result.
     */
    void narrowing(JCodeAttr code) {
        Hashtable states = new Hashtable();
        JCodeAttr.Handler[] h = code.getHandlers();
        for (int i = 0; i < h.length; i++) {
            Vector caught = new Vector();
            caught.addElement(Boolean.FALSE);
            states.put(h[i].getHandler(), caught);
        }
        Vector stack = new Vector();
        try {
            for (JInstruction in = code.getCode(); in != null; in = in.getNext()) {
                Vector s = (Vector) states.get(in);
                if (stack == null) {
                    stack = s == null ? new Vector() : (Vector) s.clone();
                } else if (s != null) {
                    merge(stack, s);
                }
                int op = in.getOpcode();
                int a = arithmetic(op);
                boolean wide = false;
                if (op == 0x84) {                                           // iinc
                    wide = true;
                } else if (op >= 0x36 && op <= 0x4e) {                     // stores
                    wide = pop(stack) == Boolean.TRUE && (op == 0x36 || op >= 0x3b && op <= 0x3e);
                } else if (a >= 0) {                                        // iadd .. ixor
                    boolean x = pop(stack) == Boolean.TRUE;
                    boolean y = a != 5 && pop(stack) == Boolean.TRUE;
                    // idiv irem ishr iushr take the high bits; iadd isub imul ineg ishl give them
                    wide = (a == 3 || a == 4 || a == 7 || a == 8) && (x || y);
                    stack.addElement(Boolean.valueOf(a <= 2 || a == 5 || a == 6 || a >= 9 && (x || y)));
                } else if (op >= 0x99 && op <= 0xa4 || op == 0xaa || op == 0xab) {  // if, if_icmp, switches
                    wide = pop(stack) == Boolean.TRUE | (op >= 0x9f && op <= 0xa4 && pop(stack) == Boolean.TRUE);
                } else if (op >= 0x59 && op <= 0x5e) {                     // dup .. dup2_x2
                    int k = op < 0x5c ? 1 : 2;
                    Vector top = new Vector(stack.subList(stack.size() - k, stack.size()));
                    stack.addAll(stack.size() - k - (op - (k == 1 ? 0x59 : 0x5c)), top);
                } else if (op == 0x5f) {                                    // swap
                    stack.insertElementAt(pop(stack), stack.size() - 1);
                } else if (op >= 0xb6 && op <= 0xb9) {                     // invokes
                    JConstantRef ref = (JConstantRef) in.getConstant();
                    for (int i = new JcMethod(ref.getName(), ref.getDescriptor(), op == 0xb8 ? ACC_STATIC : 0, 0)
                             .getArgumentWords(); i > 0; i--) {
                        pop(stack);
                    }
                    if (!ref.getDescriptor().endsWith("V")) {
                        stack.addElement(Boolean.FALSE);
                    }
                } else {
                    // values taken and values given by the other instructions
                    int pops = op >= 0x2e && op <= 0x35 || op >= 0x94 && op <= 0x98 || op == 0xa5 || op == 0xa6
                        || op == 0xb5 || op == 0x58 ? 2 : op >= 0x4f && op <= 0x56 ? 3
                        : op == 0xc5 ? in.getOperand()
                        : op == 0x57 || op >= 0x85 && op <= 0x93 || op >= 0xac && op <= 0xb0 || op == 0xb3
                        || op == 0xb4 || op >= 0xbc && op <= 0xc3 || op == 0xc6 || op == 0xc7 ? 1 : 0;
                    for (int i = 0; i < pops; i++) {
                        pop(stack);
                    }
                    if (op >= 0x01 && op <= 0x35 || op >= 0x85 && op <= 0x98 || op == 0xb2 || op == 0xb4
                        || op >= 0xbb && op <= 0xbe || op == 0xc0 || op == 0xc1 || op == 0xc5) {
                        stack.addElement(Boolean.FALSE);
                    }
                }
                if (wide) {
                    error("conversion.11", in);
                    return;
                }
                JInstruction[] targets = in.getTargets() != null ? in.getTargets() : new JInstruction[0];
                for (int i = -1; in.getTarget() != null && i < targets.length; i++) {
                    Vector t = (Vector) stack.clone();
                    if (op == 0xa8 || op == 0xc9) {                          // jsr: the return address
                        t.addElement(Boolean.FALSE);
                    }
                    JInstruction target = i < 0 ? in.getTarget() : targets[i];
                    if (states.get(target) == null) {
                        states.put(target, t);
                    } else {
                        merge((Vector) states.get(target), t);
                    }
                }
                if (op == 0xa7 || op == 0xc8 || op >= 0xa9 && op <= 0xb1 || op == 0xbf) {
                    stack = null;                                            // no next instruction
                }
            }
        } catch (RuntimeException e) {
            // code the other checks refuse
        }
    }

    /** Marks in each value of a that is marked in b, for stacks of one size. */
    static void merge(Vector a, Vector b) {
        for (int i = 0; a.size() == b.size() && i < a.size(); i++) {
            if (b.elementAt(i) == Boolean.TRUE) {
                a.setElementAt(Boolean.TRUE, i);
            }
        }
    }

    void translate(JInstruction in) {
        int op = in.getOpcode();
        JConstant k = in.getConstant();
        if (op == 0x00 || op == 0x01) {                          // nop, aconst_null
            emit(op, in);
        } else if (op >= 0x02 && op <= 0x08) {                   // iconst_m1..5
            emit(op, in);
        } else if (op == 0x10 || op == 0x11) {                   // bipush, sipush
            push(in.getOperand(), in);
        } else if ((op == 0x12 || op == 0x13) && k instanceof JConstantInteger) {  // ldc int
            push(((JConstantInteger) k).getValue(), in);
        } else if (op == 0x15 || (op >= 0x1a && op <= 0x1d)) {   // iload
            local(0x16, 0x1c, in);
        } else if (op == 0x19 || (op >= 0x2a && op <= 0x2d)) {   // aload
            local(0x15, 0x18, in);
        } else if (op == 0x36 || (op >= 0x3b && op <= 0x3e)) {   // istore
            local(0x29, 0x2f, in);
        } else if (op == 0x3a || (op >= 0x4b && op <= 0x4e)) {   // astore
            local(0x28, 0x2b, in);
        } else if (op == 0x32 || op == 0x33 || op == 0x35) {    // aaload, baload, saload
            emit(op == 0x32 ? 0x24 : op == 0x33 ? 0x25 : 0x26, in);
        } else if (op == 0x53 || op == 0x54 || op == 0x56) {    // aastore, bastore, sastore
            emit(op == 0x53 ? 0x37 : op == 0x54 ? 0x38 : 0x39, in);
        } else if (op >= 0x57 && op <= 0x5f) {                  // pop .. swap
            int[] card = { 0x3b, 0x3c, 0x3d, 0x3f, 0x3f, 0x3e, 0x3f, 0x3f, 0x40 };
            int[] mn = { 0, 0, 0, 0x12, 0x13, 0, 0x23, 0x24, 0x11 };
            emit(card[op - 0x57], in).setOperand(mn[op - 0x57]);
        } else if (arithmetic(op) >= 0) {                       // iadd .. ixor
            emit(0x41 + 2 * arithmetic(op), in);
        } else if (op == 0x84) {                                 // iinc
            JcInstruction jc = emit(in.getIncrement() >= -128 && in.getIncrement() <= 127
                                    && in.getOperand() <= 255 ? 0x59 : 0x96, in);
            jc.setOperand(in.getOperand());
            jc.setOperand2(in.getIncrement());
        } else if (op == 0x91) {                                 // i2b
            emit(0x5b, in);
        } else if (op == 0x93) {                                 // i2s: shorts already
            pending.addElement(in);
        } else if (op >= 0x99 && op <= 0x9e) {                   // ifeq .. ifle
            emit(0x60 + op - 0x99, in);
        } else if (op >= 0x9f && op <= 0xa4) {                   // if_icmpeq .. if_icmple
            emit(0x6a + op - 0x9f, in);
        } else if (op == 0xa5 || op == 0xa6) {                   // if_acmpeq, if_acmpne
            emit(0x68 + op - 0xa5, in);
        } else if (op == 0xc6 || op == 0xc7) {                   // ifnull, ifnonnull
            emit(0x66 + op - 0xc6, in);
        } else if (op == 0xa7 || op == 0xc8) {                   // goto, goto_w
            emit(0x70, in);
        } else if (op == 0xa8 || op == 0xc9) {                   // jsr, jsr_w
            emit(0x71, in);
        } else if (op == 0xa9) {                                 // ret
            emit(0x72, in).setOperand(in.getOperand());
        } else if (op == 0xaa || op == 0xab) {                   // tableswitch, lookupswitch
            int[] matches = in.getMatches();
            for (int i = 0; i < matches.length; i++) {
                if (matches[i] < -32768 || matches[i] > 32767) {
                    error("conversion.8", in);
                }
            }
            emit(op == 0xaa ? 0x73 : 0x75, in);
        } else if (op == 0xac || op == 0xb0 || op == 0xb1) {     // ireturn, areturn, return
            emit(op == 0xac ? 0x78 : op == 0xb0 ? 0x77 : 0x7a, in);
        } else if (op >= 0xb2 && op <= 0xb5) {                   // get/putstatic, get/putfield
            JConstantRef ref = (JConstantRef) k;
            int[] base = { 0x7b, 0x7f, 0x83, 0x87 };
            emit(base[op - 0xb2] + typeIndex(ref.getDescriptor()), in)
                .setConstant(fieldRef(ref, op <= 0xb3));
        } else if (op >= 0xb6 && op <= 0xb9) {                   // invokes
            invoke(in, (JConstantRef) k);
        } else if (op == 0xbb || op == 0xbd) {                   // new, anewarray
            emit(op == 0xbb ? 0x8f : 0x91, in).setConstant(classRef(((JConstantClass) k).getClassName()));
        } else if (op == 0xbc && arrayType(in.getOperand()) > 0) {  // newarray
            emit(0x90, in).setOperand(arrayType(in.getOperand()));
        } else if (op == 0xbe || op == 0xbf) {                   // arraylength, athrow
            emit(op - 0xbe + 0x92, in);
        } else if (op == 0xc0 || op == 0xc1) {                   // checkcast, instanceof
            typeCheck(in, ((JConstantClass) k).getClassName());
        } else {
            error("conversion.10", in);
        }
    }

    /** iadd isub imul idiv irem ineg ishl ishr iushr iand ior ixor, as sadd (0x41) ... sxor (0x57) */
    static final int[] ARITHMETIC = { 0x60, 0x64, 0x68, 0x6c, 0x70, 0x74, 0x78, 0x7a, 0x7c, 0x7e, 0x80, 0x82 };

    static int arithmetic(int op) {
        for (int i = 0; i < ARITHMETIC.length; i++) {
            if (ARITHMETIC[i] == op) {
                return i;
            }
        }
        return -1;
    }

    void invoke(JInstruction in, JConstantRef ref) {
        int op = in.getOpcode();
        String name = ref.getName();
        String desc = ref.getDescriptor();
        if (op == 0xb9) {                                        // invokeinterface
            String owner = ref.getClassName();
            JcConstant iface = classRef(owner);
            int token = find(publicTable(owner), new JcMethod(name, desc, 0, 0));
            String[] up = allInterfaces(owner);
            for (int i = 0; token < 0 && i < up.length; i++) {
                token = find(publicTable(up[i]), new JcMethod(name, desc, 0, 0));
                iface = classRef(up[i]);
            }
            JcInstruction jc = emit(0x8e, in);
            jc.setConstant(iface);
            jc.setOperand(new JcMethod(name, desc, 0, 0).getArgumentWords());
            jc.setOperand2(token);
            return;
        }
        if (op == 0xb6) {                                        // invokevirtual
            emit(0x8b, in).setConstant(methodRef(JcConstant.VIRTUAL_METHOD_REF, ref.getClassName(), name, desc));
        } else if (op == 0xb8 || name.equals("<init>") || !isSuper(ref.getClassName())
                   || isPrivate(ref.getClassName(), name, desc)) {
            emit(op == 0xb8 ? 0x8d : 0x8c, in)
                .setConstant(methodRef(JcConstant.STATIC_METHOD_REF, ref.getClassName(), name, desc));
        } else {                                                 // super.m()
            emit(0x8c, in).setConstant(methodRef(JcConstant.SUPER_METHOD_REF, ref.getClassName(), name, desc));
        }
    }

    boolean isSuper(String name) {
        String[] supers = current.getPublicSuperClasses();
        for (int i = 0; i < supers.length; i++) {
            if (supers[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    boolean isPrivate(String class_name, String name, String desc) {
        JcClass c = internal(class_name);
        JcMethod m = c == null ? null : c.getMethod(name, desc);
        return m != null && m.isPrivate();
    }

    void typeCheck(JInstruction in, String type) {
        JcInstruction jc = emit(in.getOpcode() == 0xc0 ? 0x94 : 0x95, in);
        if (type.startsWith("[L")) {
            jc.setOperand(14);
            jc.setConstant(classRef(type.substring(2, type.length() - 1)));
        } else if (type.startsWith("[")) {
            String[] prims = { "[Z", "[B", "[S", "[I" };
            jc.setOperand(10 + java.util.Arrays.asList(prims).indexOf(type));
        } else {
            jc.setConstant(classRef(type));
        }
    }

    // ------------------------------------------------------------------
    // final forms: wide field access and branches that need a two-byte offset

    void finish(JcMethod m) {
        for (JcInstruction in = m.getCode(); in != null; in = in.getNextInstr()) {
            int op = in.getOpcode();
            if (op >= 0x83 && op <= 0x8a && cp.indexOf(in.getConstant()) > 255) {
                in.setOpcode(op < 0x87 ? op - 0x83 + 0xa9 : op - 0x87 + 0xb1);
            }
        }
        boolean changed = true;
        while (changed) {
            int pc = 0;
            for (JcInstruction in = m.getCode(); in != null; in = in.getNextInstr()) {
                in.setPC(pc);
                pc += in.getSizeInBytes();
            }
            changed = false;
            for (JcInstruction in = m.getCode(); in != null; in = in.getNextInstr()) {
                if (in.isShortBranch()) {
                    int offset = in.getTarget().getPC() - in.getPC();
                    if (offset < -128 || offset > 127) {
                        in.widen();
                        changed = true;
                    }
                }
            }
        }
    }
}
