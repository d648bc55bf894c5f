package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.InterfaceTable;
import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCMethod;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.MethodTable;
import com.sun.javacard.jcasm.SuperInterface;

import java.util.Enumeration;
import java.util.Map;

/**
 * The Class component (CAP 2.1): the classes and interfaces in declaration
 * order, each at the offset CapLinker gave it (JCClass.size() bytes).
 * An interface: u1 flags (0x8 interface, 0x4 shareable) &lt;&lt; 4 | count,
 * class_ref superinterfaces[count]. A class: u1 flags &lt;&lt; 4 | interface
 * count, class_ref super (0xFFFF for the root), u1 declared instance size,
 * u1 first reference token, u1 reference count, u1 public table base,
 * u1 public table count, u1 package table base, u1 package table count,
 * u2 method offsets of the public table, then of the package table (0xFFFF
 * for a method of another package), then per interface class_ref, u1 count,
 * u1 index[count].
 */
public class ClassComponent extends Component {
    protected JCPackage pkg;

    public ClassComponent(JCPackage pkg) {
        super(6, "Class");
        this.pkg = pkg;
    }

    /**
     * Must equal the sum of the offsets CapLinker gave, since it relocated each class by c.size().
     */
    public int dataSize() {
        int size = 0;
        for (Enumeration e = pkg.classElements(); e.hasMoreElements(); ) {
            size += ((JCClass) e.nextElement()).size();
        }
        return size;
    }

    public byte[] toByteArray() {
        CapBytes b = new CapBytes();
        for (Enumeration e = pkg.classElements(); e.hasMoreElements(); ) {
            JCClass c = (JCClass) e.nextElement();
            // The flags take the high nibble and the count the low one: a shareable interface with
            // 2 superinterfaces gives (0x8 | 0x4) << 4 | 2 = 0xC2.
            int flags = (c.isInterface() ? 0x8 : 0) | (c.isShareable() ? 0x4 : 0);
            if (c.isInterface()) {
                b.u1(flags << 4 | c.superInterfaceVector.size());
                for (int i = 0; i < c.superInterfaceVector.size(); i++) {
                    b.u2(ConstantPoolComponent.classRef(((SuperInterface) c.superInterfaceVector.elementAt(i)).getInterface()));
                }
                continue;
            }
            b.u1(flags << 4 | c.interfaceVector.size());
            // 0xFFFF when the class has no superclass info.
            b.u2(c.getSuperClassInfo() == null ? 0xFFFF : ConstantPoolComponent.classRef(c.getSuperClassInfo()));
            b.u1(c.getInstanceSize());
            b.u1(c.getFirstReferenceToken());
            b.u1(c.getReferenceCount());
            b.u1(c.publicMethodTable.getBase());
            b.u1(c.publicMethodTable.getCount());
            b.u1(c.packageMethodTable.getBase());
            b.u1(c.packageMethodTable.getCount());
            // The public table first, then the package table, in the order of the bases and counts
            // above.
            table(b, c.publicMethodTable);
            table(b, c.packageMethodTable);
            for (int i = 0; i < c.interfaceVector.size(); i++) {
                InterfaceTable t = (InterfaceTable) c.interfaceVector.elementAt(i);
                // The first two bytes of the interface table are overwritten with the interface's
                // class_ref.
                byte[] info = t.toByteArray();
                ConstantPoolComponent.put2(info, 0, ConstantPoolComponent.classRef(t.getInterface()));
                b.writeBytes(info);
            }
        }
        return CapBytes.join(super.toByteArray(), b.toByteArray());
    }

    /**
     * Each null entry, a method of another package, is written as 0xFFFF.
     */
    static void table(CapBytes b, MethodTable table) {
        for (Enumeration e = table.elements(); e.hasMoreElements(); ) {
            JCMethod m = (JCMethod) e.nextElement();
            b.u2(m == null ? 0xFFFF : m.getRelocAddr());
        }
    }

    /** Puts each class's offset under its full name. */
    public void getDebugOffsets(Map offsets) {
        // The offsets are valid only after CapLinker.link.
        for (Enumeration e = pkg.classElements(); e.hasMoreElements(); ) {
            JCClass c = (JCClass) e.nextElement();
            offsets.put(c.getName(), Integer.valueOf(c.getRelocAddr()));
        }
    }
}
