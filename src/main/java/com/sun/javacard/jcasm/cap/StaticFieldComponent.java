package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.Field;
import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.StaticFieldInitializer;

import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

/**
 * The Static Field component: the static fields of the package (not the
 * final primitive constants) in four segments, the order of the static
 * field image: 1 arrays with initial values, 2 other references, 3
 * primitives of default value, 4 primitives of other values. Data: u2 image
 * size, u2 reference count, u2 array init count, per array u1 type
 * (2 boolean, 3 byte, 4 short, 5 int), u2 count of bytes, the values; u2
 * default value count, u2 non-default value count, the non-default values.
 */
public class StaticFieldComponent extends Component {
    /**
     * Indexed 0 to 3 here. The order is the order of the static field image.
     */
    protected Vector[] segments = { new Vector(), new Vector(), new Vector(), new Vector() };

    public StaticFieldComponent(JCPackage pkg) {
        super(8, "StaticField");
    }

    /** Adds the class's static fields to their segments. */
    public void add(JCClass c) {
        for (Enumeration e = c.fieldElements(); e.hasMoreElements(); ) {
            Field f = (Field) e.nextElement();
            int mod = f.getAttributes();
            boolean primitive = f.getDescriptor().isPrimitive();
            // && binds tighter than ||. This skips instance fields and final primitives, but keeps
            // final references.
            if (!Modifier.isStatic(mod) || Modifier.isFinal(mod) && primitive) {
                continue;
            }
            StaticFieldInitializer init = f.getFieldInitializer();
            if (!primitive) {
                // A reference with an array initializer goes to segment index 0; any other
                // reference goes to 1.
                segments[init != null && !init.isPrimitive() ? 0 : 1].addElement(f);
            } else {
                // A primitive with no initializer or an initial 0 counts as default value.
                segments[init == null || init.getPrimitiveData() == 0 ? 2 : 3].addElement(f);
            }
        }
    }

    /** @param i 1 to 4 */
    public Vector getSegment(int i) {
        return segments[i - 1];
    }

    public int getReferenceFieldCount() {
        return segments[0].size() + segments[1].size();
    }

    /** @return the bytes of the static field image */
    int getImageSize() {
        // 2 bytes per reference, then the primitive bytes. Three references, 4 bytes of default
        // primitives and one non-default short give 6 + 4 + 2 = 12.
        return 2 * getReferenceFieldCount() + valueCount(2) + valueCount(3);
    }

    /** @return the bytes of the primitive values of segment index 2 or 3 */
    int valueCount(int segment) {
        int count = 0;
        for (int i = 0; i < segments[segment].size(); i++) {
            count += ((Field) segments[segment].elementAt(i)).size();
        }
        return count;
    }

    /** @return the bytes of the values of the array initializers */
    int getArrayInitSize() {
        int size = 0;
        for (int i = 0; i < segments[0].size(); i++) {
            Field f = (Field) segments[0].elementAt(i);
            size += f.getFieldInitializer().getArrayData().length * elementSize(f);
        }
        return size;
    }

    static int elementSize(Field f) {
        // Character 1 follows the '[' of an array descriptor, e.g. 'S' in "[S". Boolean and byte
        // take 1 byte.
        char t = f.getDescriptor().getDescriptorString().charAt(1);
        return t == 'S' ? 2 : t == 'I' ? 4 : 1;
    }

    public int dataSize() {
        // 10 is the five u2 fields, and 3 per array is its u1 type and u2 count. One short array
        // of 4 values and one non-default int give 10 + 3 + 8 + 4 = 25.
        return 10 + 3 * segments[0].size() + getArrayInitSize() + valueCount(3);
    }

    public byte[] toByteArray() {
        CapBytes b = new CapBytes();
        b.u2(getImageSize());
        b.u2(getReferenceFieldCount());
        b.u2(segments[0].size());
        for (int i = 0; i < segments[0].size(); i++) {
            Field f = (Field) segments[0].elementAt(i);
            int[] values = f.getFieldInitializer().getArrayData();
            int size = elementSize(f);
            // The position in "ZBSI" plus 2 gives types 2 to 5.
            b.u1("ZBSI".indexOf(f.getDescriptor().getDescriptorString().charAt(1)) + 2);
            b.u2(values.length * size);
            for (int j = 0; j < values.length; j++) {
                value(b, values[j], size);
            }
        }
        b.u2(valueCount(2));
        b.u2(valueCount(3));
        for (int i = 0; i < segments[3].size(); i++) {
            Field f = (Field) segments[3].elementAt(i);
            value(b, f.getFieldInitializer().getPrimitiveData(), f.size());
        }
        return CapBytes.join(super.toByteArray(), b.toByteArray());
    }

    static void value(CapBytes b, int value, int size) {
        // Writes the low size bytes, high byte first: 0x1234 with size 2 gives 12 34.
        for (int k = size - 1; k >= 0; k--) {
            b.u1(value >> (8 * k));
        }
    }

    /** Puts each static field's offset under full class name/field name. */
    public void getDebugOffsets(Map offsets) {
        for (int i = 0; i < segments.length; i++) {
            for (Enumeration e = segments[i].elements(); e.hasMoreElements(); ) {
                Field f = (Field) e.nextElement();
                offsets.put(f.getParentClass().getName() + "/" + f.getName(), Integer.valueOf(f.getRelocAddr()));
            }
        }
    }
}
