package com.sun.javacard.debugcomponent;

import com.sun.javacard.jcfile.JcClass;
import com.sun.javacard.jcfile.JcField;
import com.sun.javacard.jcfile.JcMethod;
import com.sun.javacard.jcfile.instructions.JcInstruction;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The debug record of a class:
 * <pre>
 * u2 name_index, u2 source_file_index, u2 class_offset (filled in the CAP file),
 * u2 access_flags, u2 superclass_name_index, u1 interface_count, u2 field_count,
 * u2 method_count, u2 interface_name_index[interface_count], field[], method[]
 * field:  u2 name_index, u2 descriptor_index, u2 access_flags, then
 *         u2 token, u2 static_field_offset (filled in the CAP file) for a static field
 *         that is not a primitive constant, else u4 (the token, or the constant's value)
 * method: u2 name_index, u2 descriptor_index, u2 access_flags, u2 method_offset (filled
 *         in the CAP file), u1 max_locals, u2 max_stack, u2 variable_count (0),
 *         u2 line_count, line (u2 start_pc, u2 end_pc, u2 source_line)[line_count]
 * </pre>
 * Strings are indexes into the component's string table.
 */
class ClassDebugInfo {
    private JcClass jc_class;
    private int name_index;
    private int source_index;
    private int super_index;
    private int[] interfaces;
    private int[][] fields;
    private int[][] methods;
    /** per method: start pc, end pc, line of each run of one source line */
    private Vector[] lines;

    ClassDebugInfo(JcClass jc_class, DebugComponent dc) {
        this.jc_class = jc_class;
        name_index = dc.addString(jc_class.getClassName());
        // A class with no source file still gets a string index, here that of "".
        source_index = dc.addString(jc_class.getSourceFile() == null ? "" : jc_class.getSourceFile());
        String[] supers = jc_class.getPublicSuperClasses();
        // Only the first public superclass is recorded. A class without one still gets a string
        // index.
        super_index = dc.addString(supers.length > 0 ? supers[0] : "");
        String[] ifs = jc_class.getSuperInterfaces();
        interfaces = new int[ifs.length];
        for (int i = 0; i < ifs.length; i++) {
            interfaces[i] = dc.addString(ifs[i]);
        }
        JcField[] f = jc_class.getFields();
        fields = new int[f.length][];
        for (int i = 0; i < f.length; i++) {
            // A field's fifth element marks a static field that is not a constant. toBinary writes
            // such a field as its token plus a zero offset instead of a u4 value.
            int value = f[i].isConstant() ? f[i].getConstantValue().intValue() : f[i].getFieldToken();
            fields[i] = new int[] { dc.addString(f[i].getFieldName()), dc.addString(f[i].getFieldDescriptor()),
                                    f[i].getAccessFlags(), value,
                                    f[i].isStatic() && !f[i].isConstant() ? 1 : 0 };
        }
        JcMethod[] m = jc_class.getMethods();
        methods = new int[m.length][];
        lines = new Vector[m.length];
        for (int i = 0; i < m.length; i++) {
            // A method without code gets max_locals 0. Any other gets max_locals minus the
            // argument words, as in the .jca .locals.
            int locals = m[i].getCode() == null ? 0
                : m[i].getJMethod().getCodeAttr().getMaxLocals() - m[i].getArgumentWords();
            methods[i] = new int[] { dc.addString(m[i].getMethodName()), dc.addString(m[i].getMethodDescriptor()),
                                     m[i].getAccessFlags(), locals, m[i].getMaxStack() };
            lines[i] = new Vector();
            // A new run starts whenever the line number changes. Returning to an earlier line
            // therefore starts another run rather than extending the old one.
            int[] run = null;
            for (JcInstruction in = m[i].getCode(); in != null; in = in.getNextInstr()) {
                if (run == null || run[2] != in.getLineNumber()) {
                    run = new int[] { in.getPC(), 0, in.getLineNumber() };
                    lines[i].addElement(run);
                }
                run[1] = in.getPC() + in.getSizeInBytes() - 1;
            }
        }
    }

    int getSize() {
        // The class header is 15 bytes: seven u2 and one u1. A field is 10 bytes either way, a
        // method header 15, and each line entry 6. Keep these in step with toBinary.
        int size = 15 + 2 * interfaces.length + 10 * fields.length;
        for (int i = 0; i < methods.length; i++) {
            size += 15 + 6 * lines[i].size();
        }
        return size;
    }

    void toBinary(DataOutputStream dos) throws IOException {
        dos.writeShort(name_index);
        dos.writeShort(source_index);
        // class_offset is left 0; it is filled in the CAP file.
        dos.writeShort(0);
        dos.writeShort(jc_class.getAccessFlags());
        dos.writeShort(super_index);
        // writeByte keeps only the low 8 bits, so the count goes into a single byte.
        dos.writeByte(interfaces.length);
        dos.writeShort(fields.length);
        dos.writeShort(methods.length);
        for (int i = 0; i < interfaces.length; i++) {
            dos.writeShort(interfaces[i]);
        }
        for (int i = 0; i < fields.length; i++) {
            dos.writeShort(fields[i][0]);
            dos.writeShort(fields[i][1]);
            dos.writeShort(fields[i][2]);
            // Only a static non-constant field takes the token-plus-offset form. Every other field
            // writes its value or token as a u4.
            if (fields[i][4] == 1) {
                dos.writeShort(fields[i][3]);
                dos.writeShort(0);
            } else {
                dos.writeInt(fields[i][3]);
            }
        }
        for (int i = 0; i < methods.length; i++) {
            dos.writeShort(methods[i][0]);
            dos.writeShort(methods[i][1]);
            dos.writeShort(methods[i][2]);
            // method_offset is left 0 for the CAP file to fill in. variable_count below is always
            // 0 as well.
            dos.writeShort(0);
            dos.writeByte(methods[i][3]);
            dos.writeShort(methods[i][4]);
            dos.writeShort(0);
            dos.writeShort(lines[i].size());
            for (int j = 0; j < lines[i].size(); j++) {
                int[] run = (int[]) lines[i].elementAt(j);
                dos.writeShort(run[0]);
                dos.writeShort(run[1]);
                dos.writeShort(run[2]);
            }
        }
    }

    /**
     * A summary for listings: method entries show only names, descriptors and line counts, and
     * fields are given only as a count.
     */
    String toString(int tab_level) {
        StringBuffer tabs = new StringBuffer();
        for (int i = 0; i < tab_level; i++) {
            tabs.append('\t');
        }
        StringBuffer sb = new StringBuffer();
        sb.append(tabs + "class_debug_info {\t// " + jc_class.getClassName() + "\n");
        sb.append(tabs + "\tname_index " + name_index + "\n");
        sb.append(tabs + "\tsource_file_index " + source_index + "\n");
        sb.append(tabs + "\tinterface_count " + interfaces.length + "\n");
        sb.append(tabs + "\tfield_count " + fields.length + "\n");
        sb.append(tabs + "\tmethod_count " + methods.length + "\n");
        for (int i = 0; i < methods.length; i++) {
            sb.append(tabs + "\tmethod_debug_info { name_index " + methods[i][0] + ", descriptor_index "
                      + methods[i][1] + ", line_count " + lines[i].size() + " }\n");
        }
        sb.append(tabs + "}");
        return sb.toString();
    }
}
