package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.Field;
import com.sun.javacard.jcasm.Info;
import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCMethod;
import com.sun.javacard.jcasm.JCPackage;

import java.util.Enumeration;

/**
 * The Constant Pool component: u2 count, then 4 bytes an entry: u1 tag and
 * class_ref + u1 padding (class), class_ref + u1 token (instance field,
 * virtual and super method), u1 padding + u2 offset (static field or method
 * of the package), or u1 0x80|package token, u1 class token, u1 token
 * (static field or method of another package).
 */
public class ConstantPoolComponent extends Component {
    protected JCPackage pkg;

    public ConstantPoolComponent(JCPackage pkg) {
        super(5, "ConstantPool");
        this.pkg = pkg;
    }

    public int dataSize() {
        // A 2-byte count plus 4 bytes an entry: 10 entries give 42.
        return 2 + 4 * pkg.constantCount();
    }

    public byte[] toByteArray() {
        // The new array is zero, so padding bytes need no writes.
        byte[] b = new byte[size()];
        System.arraycopy(super.toByteArray(), 0, b, 0, 3);
        put2(b, 3, pkg.constantCount());
        // Entries start after the 3-byte header and the 2-byte count.
        int i = 5;
        for (Enumeration e = pkg.constantElements(); e.hasMoreElements(); i += 4) {
            Info info = (Info) e.nextElement();
            b[i] = (byte) info.getType();
            switch (info.getType()) {
            case Info.CLASS_REF:
                put2(b, i + 1, classRef(info));
                break;
            case Info.INSTANCE_FIELD_REF:
                if (info.isExternal()) {
                    put2(b, i + 1, classRef(info));
                    b[i + 3] = (byte) info.getMemberToken();
                } else {
                    // An instance field of the package: the offset of its declaring class, then
                    // its field token.
                    Field f = (Field) info.resolve();
                    put2(b, i + 1, f.getParentClass().getRelocAddr());
                    b[i + 3] = (byte) f.getFieldIdentifier().getFieldToken();
                }
                break;
            case Info.VIRTUAL_METHOD_REF:
            case Info.SUPER_METHOD_REF:
                put2(b, i + 1, classRef(info));
                b[i + 3] = (byte) (info.isExternal() ? info.getMemberToken()
                                   : ((JCMethod) info.resolve()).getToken());
                break;
            default: // static field or method
                if (info.isExternal()) {
                    put2(b, i + 1, classRef(info));
                    b[i + 3] = (byte) info.getMemberToken();
                } else {
                    // Byte i + 1 is the padding; the offset takes bytes i + 2 and i + 3.
                    put2(b, i + 2, info.resolve().getRelocAddr());
                }
            }
        }
        return b;
    }

    /**
     * @return the class_ref of the class an entry names: its offset in the
     * Class component, or 0x80|package token, class token
     */
    static int classRef(Info info) {
        if (info.isExternal()) {
            // Package token 2 and class token 5 give 0x8205.
            return (0x80 | info.getPackageToken()) << 8 | info.getClassToken();
        }
        // A class of the package must be in its symbol table.
        return ((JCClass) info.getPackage().symbolTable.get(info.getClassName())).getRelocAddr();
    }

    static void put2(byte[] b, int at, int value) {
        b[at] = (byte) (value >> 8);
        b[at + 1] = (byte) value;
    }
}
