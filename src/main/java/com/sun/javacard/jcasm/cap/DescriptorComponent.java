package com.sun.javacard.jcasm.cap;

import com.sun.javacard.exportfile.EfClass;
import com.sun.javacard.exportfile.EfExportFile;
import com.sun.javacard.exportfile.ExportFileManager;
import com.sun.javacard.jcasm.ExceptionTable;
import com.sun.javacard.jcasm.Field;
import com.sun.javacard.jcasm.Info;
import com.sun.javacard.jcasm.InterfaceTable;
import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCMethod;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;
import com.sun.javacard.jcasm.SuperInterface;

import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The Descriptor component (CAP 2.1): u1 class count; per class or
 * interface u1 token, u1 flags (0x01 public, 0x10 final, 0x40 interface,
 * 0x80 abstract), class_ref, u1 interface count, u2 field count, u2 method
 * count, class_ref interfaces[], fields (u1 token, u1 flags, 3 bytes of
 * field_ref, u2 type: 0x8000|2..5 for boolean, byte, short, int, else the
 * offset of its type descriptor) and methods (u1 token, u1 flags, with 0x40
 * abstract and 0x80 constructor, u2 offset in the Method component, u2
 * offset of the type descriptor, u2 bytecode count, u2 handler count, u2
 * index of the first handler); then the types: u2 constant pool count,
 * u2 type offset per entry (0xFFFF for a class), the type descriptors.
 * The final primitive constants are not described. A class of another
 * package is found in the export file of its package.
 */
public class DescriptorComponent extends Component {
    protected JCPackage pkg;
    protected MethodComponent methods;
    protected ExportFileManager exportFiles;
    /** descriptor String to Integer offset in the types */
    protected Hashtable typeOffsets = new Hashtable();
    protected CapBytes types = new CapBytes();
    /** the offset of the first type descriptor in the types */
    protected int typeBase;
    protected byte[] data;

    public DescriptorComponent(JCPackage pkg, MethodComponent methods, ExportFileManager exportFiles) {
        super(11, "Descriptor");
        this.pkg = pkg;
        this.methods = methods;
        this.exportFiles = exportFiles;
        int count = pkg.constantCount();
        // The type descriptors follow the u2 count and one u2 per entry: 10 entries put the first
        // at 22.
        typeBase = 2 + 2 * count;
        // The constants' types are added before the classes are described, so they take the first
        // type offsets.
        int[] cpTypes = new int[count];
        for (int i = 0; i < count; i++) {
            Info info = pkg.getConstant(i);
            cpTypes[i] = info.getType() == Info.CLASS_REF ? 0xFFFF : type(info.getDescriptor());
        }
        CapBytes b = new CapBytes();
        // The class count is one byte.
        b.u1(Collections.list(pkg.classElements()).size());
        for (Enumeration e = pkg.classElements(); e.hasMoreElements(); ) {
            describe(b, (JCClass) e.nextElement());
        }
        b.u2(count);
        for (int i = 0; i < count; i++) {
            b.u2(cpTypes[i]);
        }
        b.writeBytes(types.toByteArray());
        data = b.toByteArray();
    }

    void describe(CapBytes b, JCClass c) {
        int mod = c.getAttributes();
        Vector fields = new Vector();
        for (Enumeration e = c.fieldElements(); e.hasMoreElements(); ) {
            Field f = (Field) e.nextElement();
            // Static final primitive fields are left out, as the constants are not described.
            if (!(Modifier.isStatic(f.getAttributes()) && Modifier.isFinal(f.getAttributes())
                  && f.getDescriptor().isPrimitive())) {
                fields.addElement(f);
            }
        }
        Vector ms = new Vector(Collections.list(c.methodElements()));
        Vector ifs = c.isInterface() ? c.superInterfaceVector : c.interfaceVector;
        // A class that is not public has no token: 0xFF.
        b.u1(Modifier.isPublic(mod) ? c.getToken() : 0xFF);
        // mod & 0x11 keeps public (0x01) and final (0x10).
        b.u1(mod & 0x11 | (c.isInterface() ? 0x40 : 0) | (Modifier.isAbstract(mod) ? 0x80 : 0));
        b.u2(c.getRelocAddr());
        b.u1(ifs.size());
        b.u2(fields.size());
        b.u2(ms.size());
        for (int i = 0; i < ifs.size(); i++) {
            Object o = ifs.elementAt(i);
            b.u2(ConstantPoolComponent.classRef(c.isInterface() ? ((SuperInterface) o).getInterface()
                                                : ((InterfaceTable) o).getInterface()));
        }
        for (int i = 0; i < fields.size(); i++) {
            Field f = (Field) fields.elementAt(i);
            int fmod = f.getAttributes();
            int token = f.getFieldIdentifier().getFieldToken();
            String desc = f.getDescriptor().getDescriptorString();
            // A static field: a padding byte 0, then its offset. An instance field: its class's
            // offset, then its token.
            if (Modifier.isStatic(fmod)) {
                b.u1(Modifier.isPublic(fmod) || Modifier.isProtected(fmod) ? token : 0xFF);
                // 0x1F keeps public, private, protected, static and final.
                b.u1(fmod & 0x1F);
                b.u1(0);
                b.u2(f.getRelocAddr());
            } else {
                b.u1(token);
                b.u1(fmod & 0x1F);
                b.u2(c.getRelocAddr());
                b.u1(token);
            }
            // A primitive type is 0x8000 | its index in "ZBSI" + 2: "S" gives 0x8004.
            b.u2(f.getDescriptor().isPrimitive() ? 0x8000 | "ZBSI".indexOf(desc) + 2 : type(desc));
        }
        for (int i = 0; i < ms.size(); i++) {
            JCMethod m = (JCMethod) ms.elementAt(i);
            int mmod = m.getAttributes();
            boolean init = m.getName().equals("<init>");
            boolean exported = Modifier.isPublic(mmod) || Modifier.isProtected(mmod);
            // Static methods, constructors and private methods have a token only when public or
            // protected; other methods always have one.
            boolean hasToken = m.isStatic() || init || Modifier.isPrivate(mmod) ? exported : true;
            ExceptionTable t = m.getExceptionTable();
            b.u1(hasToken ? m.getToken() : 0xFF);
            b.u1(mmod & 0x1F | (m.isAbstract() ? 0x40 : 0) | (init ? 0x80 : 0));
            // Interface methods have no offset in the Method component: 0.
            b.u2(c.isInterface() ? 0 : m.getRelocAddr());
            b.u2(type(m.getDescriptor()));
            // The bytecode count is the method size less its header.
            b.u2(m.size() - m.getHeaderSize());
            b.u2(t == null ? 0 : Collections.list(t.elements()).size());
            b.u2(methods.getHandlerIndex(m));
        }
    }

    /** @return the offset of the type descriptor in the types, added when new */
    int type(String descriptor) {
        // The same descriptor always shares one entry.
        Integer offset = (Integer) typeOffsets.get(descriptor);
        if (offset == null) {
            // Offsets count from the start of the types part, so the base before the descriptors
            // is added.
            offset = Integer.valueOf(typeBase + types.size());
            typeOffsets.put(descriptor, offset);
            types.writeBytes(new TypeDescriptorEntry(descriptor, this).getData());
        }
        return offset.intValue();
    }

    /**
     * @return the class_ref of the class: its offset in the Class component,
     * or 0x80|package token, class token from the export file of its package
     */
    int classRef(String className) {
        JCClass c = (JCClass) pkg.symbolTable.get(className);
        if (c != null) {
            return c.getRelocAddr();
        }
        String pkgName = className.substring(0, Math.max(0, className.lastIndexOf('/')));
        // The index of the import is the package token.
        for (int i = 0; i < pkg.importCount(); i++) {
            if (pkg.getImport(i).getName().equals(pkgName)) {
                EfExportFile ef = exportFiles.getExportFile(pkgName);
                EfClass ec = ef == null ? null : ef.getClass(className);
                if (ec != null) {
                    return (0x80 | i) << 8 | ec.getToken();
                }
            }
        }
        // Reported; 0 is returned so the component can still be built.
        Msg.error("capGen.1", new Object[] { className });
        return 0;
    }

    public int dataSize() {
        return data.length;
    }

    public byte[] toByteArray() {
        return CapBytes.join(super.toByteArray(), data);
    }
}
