package com.sun.javacard.converter.jcawriter;

import com.sun.javacard.basicstructure.MethodDefinition;
import com.sun.javacard.converter.ConversionProfile;
import com.sun.javacard.converter.util.Strings;
import com.sun.javacard.exportfile.EfExportFile;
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

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Writes a card package as assembly text (a .jca file), which the
 * assembler reads.
 * <pre>
 * file       := .package name { .aid aid; .version major.minor;
 *               [.imports { (aid major.minor name;)* }]
 *               [.applet { (aid ClassName;)* }]
 *               .constantPool { entry* }  class* }
 * entry      := classRef classref; | instanceFieldRef type fieldref; | staticFieldRef type fieldref;
 *             | virtualMethodRef methodref; | superMethodRef methodref; | staticMethodRef methodref;
 * class      := .class modifier* Name token [extends classref] { fields tables method* }
 *             | .interface modifier* Name token [extends classref (, classref)*] { method* }
 * fields     := .fields { (modifier* type name token [= value | = { value (, value)* }];)* }
 * tables     := .publicMethodTable base count { (name(args)ret;)* }
 *               .packageMethodTable base count { (name(args)ret;)* }
 *               .implementedInterfaceInfoTable { (.interface classref { token* })* }
 * method     := .method modifier* name(args)ret token { [.stack n; .locals n; statement*
 *               [.exceptionTable { (label label label catch;)* }]] }
 * statement  := [label:] [mnemonic operand*;]
 * </pre>
 * Names are in slash form; a class of this package is named by its simple
 * name. A class of an imported package is packageToken.classToken, where
 * the package token is the import's index; a member of it adds its token
 * (packageToken.classToken.memberToken), and a method its descriptor.
 * Internal fields and methods are Class/field and Class/name(args)ret.
 * Types are Java descriptors (S, [B, Lpkg/C;). A constant pool entry's
 * index is its position. Modifiers: public protected private static final
 * abstract native, and shareable for a class. A method table lists the
 * methods of the tokens base ... count-1 by name and descriptor; each is
 * found in the class or its superclasses. .locals counts the locals beyond
 * the arguments. Labels are L and the instruction's offset; operands are
 * decimal: a constant pool index, a label, an immediate value. The
 * switches: stableswitch default low high label*, slookupswitch default
 * npairs (match label)*. invokeinterface nargs index token; checkcast and
 * instanceof atype index; sinc and sinc_w index value. An exception
 * handler's catch is a class's constant pool index, or 0 for any.
 */
public class JcaWriter {
    private JcPackage jc_package;
    private JcConstantPool cp;
    private PrintWriter out;

    /**
     * The profile and the export file manager are not kept.
     */
    public JcaWriter(JcPackage jc_package, ConversionProfile profile, ExportFileManager efm) {
        this.jc_package = jc_package;
        cp = jc_package.getConstantPool();
    }

    public void write(PrintWriter out) {
        this.out = out;
        // The header comment gives the package in dot form; every later name is in slash form.
        out.println("// converted from the class files of package "
                    + jc_package.getPackageName().replace('/', '.'));
        out.println(".package " + jc_package.getPackageName() + " {");
        out.println("\t.aid " + Strings.toHexString(jc_package.getAID(), ":") + ";");
        out.println("\t.version " + jc_package.getMajorVersion() + "." + jc_package.getMinorVersion() + ";");
        // An import's position in this list is its package token, which classRef prints for
        // external classes. The index is echoed as a comment for that reason.
        Vector imports = jc_package.getImports();
        out.println();
        out.println("\t.imports {");
        for (int i = 0; i < imports.size(); i++) {
            EfExportFile ef = (EfExportFile) imports.elementAt(i);
            out.println("\t\t" + Strings.toHexString(ef.getAID(), ":") + " " + ef.getPackageMajorVersion()
                        + "." + ef.getPackageMinorVersion() + " " + ef.getPackageName() + ";\t\t// " + i);
        }
        out.println("\t}");
        // The .applet block is written only for an applet package. Install classes are named by
        // their simple names.
        if (jc_package.isAppletPackage()) {
            out.println();
            out.println("\t.applet {");
            for (int i = 0; i < jc_package.getApplets().length; i++) {
                out.println("\t\t" + Strings.toHexString(jc_package.getApplets()[i].aid, ":") + " "
                            + simple(jc_package.getApplets()[i].install_class) + ";");
            }
            out.println("\t}");
        }
        out.println();
        out.println("\t.constantPool {");
        // Entries are written in index order because an entry's index is its position. Each
        // comment gives the index and the constant.
        for (int i = 0; i < cp.size(); i++) {
            JcConstant c = cp.getConstant(i);
            out.println("\t\t" + entry(c) + ";\t\t// " + i + ": " + c);
        }
        out.println("\t}");
        JcClass[] classes = jc_package.getClasses();
        for (int i = 0; i < classes.length; i++) {
            out.println();
            writeClass(classes[i]);
        }
        out.println("}");
        out.flush();
    }

    /**
     * Returns the text after the last '/', so "a/b/C" gives "C". A name with no '/' is returned
     * whole, because -1 + 1 is 0.
     */
    String simple(String name) {
        return name.substring(name.lastIndexOf('/') + 1);
    }

    /**
     * An external class prints as packageToken.classToken, for example "2.5". A class of this
     * package prints as its simple name.
     */
    String classRef(JcConstant c) {
        return c.isExternal() ? c.getPackageToken() + "." + c.getClassToken() : simple(c.getClassName());
    }

    /**
     * A field ref puts the descriptor before the class. A method ref (the default case) appends it
     * right after the name, as C/foo(S)V. An external member adds ".token", an internal one adds
     * "/name".
     */
    String entry(JcConstant c) {
        String s = c.getTagName() + " ";
        switch (c.getTag()) {
        case JcConstant.CLASS_REF:
            return s + classRef(c);
        case JcConstant.INSTANCE_FIELD_REF:
        case JcConstant.STATIC_FIELD_REF:
            return s + c.getDescriptor() + " " + classRef(c)
                + (c.isExternal() ? "." + c.getMemberToken() : "/" + c.getName());
        default:
            return s + classRef(c) + (c.isExternal() ? "." + c.getMemberToken() : "/" + c.getName())
                + c.getDescriptor();
        }
    }

    /**
     * Bits 0x1 to 0x10 map in order to the five names through 1 << i. Higher bits are ignored
     * except for native and abstract.
     */
    static String modifiers(int flags, boolean for_class) {
        String[] names = { "public", "private", "protected", "static", "final" };
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < names.length; i++) {
            if ((flags & (1 << i)) != 0) {
                sb.append(names[i]).append(' ');
            }
        }
        // The 0x100 bit prints as native only for a field or method, never for a class.
        if ((flags & 0x100) != 0 && !for_class) {
            sb.append("native ");
        }
        // abstract is written only when bit 0x200 is clear as well.
        if ((flags & 0x400) != 0 && (flags & 0x200) == 0) {
            sb.append("abstract ");
        }
        return sb.toString();
    }

    void writeClass(JcClass c) {
        String mods = modifiers(c.getAccessFlags(), true) + (c.isShareableType() ? "shareable " : "");
        // An interface gets no fields or method tables. Only its superinterfaces, as a comma list,
        // and its methods are written.
        if (c.isInterfaceType()) {
            String[] supers = c.getPublicSuperInterfaces();
            out.print("\t.interface " + mods + simple(c.getClassName()) + " " + c.getClassToken());
            for (int i = 0; i < supers.length; i++) {
                out.print((i == 0 ? " extends " : ", ") + classRef(find(supers[i])));
            }
            out.println(" {");
        } else {
            String[] supers = c.getPublicSuperClasses();
            out.println("\t.class " + mods + simple(c.getClassName()) + " " + c.getClassToken()
                        + (supers.length > 0 ? " extends " + classRef(find(supers[0])) : "") + " {");
            writeFields(c.getFields());
            writeTable(".publicMethodTable", c.getPublicMethodTable());
            writeTable(".packageMethodTable", c.getPackageMethodTable());
            out.println("\t\t.implementedInterfaceInfoTable {");
            JcImplementedInterfaceInfo[] infos = c.getImplementedInterfaceInfos();
            for (int i = 0; i < infos.length; i++) {
                // Each interface is followed by the index values of getIndex(), in order.
                out.print("\t\t\t.interface " + classRef(infos[i].getInterface()) + " {");
                for (int j = 0; j < infos[i].getIndex().length; j++) {
                    out.print(" " + infos[i].getIndex()[j]);
                }
                out.println(" }\t\t// " + infos[i].getInterface().getClassName());
            }
            out.println("\t\t}");
        }
        JcMethod[] methods = c.getMethods();
        for (int i = 0; i < methods.length; i++) {
            writeMethod(methods[i]);
        }
        out.println("\t}");
    }

    /** @return the class reference of a class, as in the constant pool */
    JcConstant find(String name) {
        for (int i = 0; i < cp.size(); i++) {
            JcConstant c = cp.getConstant(i);
            if (c.getTag() == JcConstant.CLASS_REF && c.getClassName().equals(name)) {
                return c;
            }
        }
        return new JcConstant(JcConstant.CLASS_REF, name, null, null);
    }

    void writeFields(JcField[] fields) {
        out.println("\t\t.fields {");
        for (int i = 0; i < fields.length; i++) {
            JcField f = fields[i];
            out.print("\t\t\t" + modifiers(f.getAccessFlags(), false) + f.getFieldDescriptor() + " "
                      + f.getFieldName() + " " + f.getFieldToken());
            // A constant field prints its constant value and any other field its initial value.
            // Without either, the array value is printed if present; otherwise there is no
            // initializer.
            Integer value = f.isConstant() ? f.getConstantValue() : f.getInitialValue();
            if (value != null) {
                out.print(" = " + value);
            } else if (f.getArrayValue() != null) {
                out.print(" = {");
                for (int j = 0; j < f.getArrayValue().length; j++) {
                    out.print((j == 0 ? " " : ", ") + f.getArrayValue()[j]);
                }
                out.print(" }");
            }
            out.println(";");
        }
        out.println("\t\t}");
    }

    /**
     * The count printed is methods.length, not the number of entries listed. For example, base 2
     * with length 5 prints "2 5" and lists tokens 2, 3 and 4. Every slot from base on is
     * dereferenced, so none may be null.
     */
    void writeTable(String name, JcMethodTable table) {
        MethodDefinition[] methods = table.getMethods();
        out.println("\t\t" + name + " " + table.getBase() + " " + methods.length + " {");
        for (int i = table.getBase(); i < methods.length; i++) {
            out.println("\t\t\t" + methods[i].getMethodName() + methods[i].getMethodDescriptor() + ";\t\t// " + i);
        }
        out.println("\t\t}");
    }

    /**
     * A null instruction stands for the offset just past the last instruction. With the last one
     * at pc 10 and 3 bytes long, this gives "L13".
     */
    static String label(JcInstruction in, JcInstruction end) {
        return "L" + (in == null ? end.getPC() + end.getSizeInBytes() : in.getPC());
    }

    void writeMethod(JcMethod m) {
        out.print("\t\t.method " + modifiers(m.getAccessFlags(), false) + m.getMethodName()
                  + m.getMethodDescriptor() + " " + m.getMethodToken() + " {");
        JcInstruction code = m.getCode();
        if (code == null) {
            out.println(" }");
            return;
        }
        out.println();
        out.println("\t\t\t.stack " + m.getMaxStack() + ";");
        // Only the locals beyond the arguments are counted; for example, max_locals 5 with 2
        // argument words gives 3.
        out.println("\t\t\t.locals " + (m.getJMethod().getCodeAttr().getMaxLocals() - m.getArgumentWords()) + ";");
        // the instructions that a branch or handler names get a label
        Hashtable labels = new Hashtable();
        // Holds the final instruction after the loop, for the past-the-end label.
        JcInstruction last = code;
        for (JcInstruction in = code; in != null; in = in.getNextInstr()) {
            last = in;
            if (in.getTarget() != null) {
                labels.put(in.getTarget(), in);
            }
            for (int i = 0; in.getTargets() != null && i < in.getTargets().length; i++) {
                labels.put(in.getTargets()[i], in);
            }
        }
        JcExceptionHandler[] handlers = m.getExceptionHandlers();
        for (int i = 0; i < handlers.length; i++) {
            labels.put(handlers[i].getStart(), handlers[i]);
            labels.put(handlers[i].getHandler(), handlers[i]);
            // A null end means the end of the code, which label() maps to the past-the-end label.
            // It is skipped here because Hashtable rejects null keys.
            if (handlers[i].getEnd() != null) {
                labels.put(handlers[i].getEnd(), handlers[i]);
            }
        }
        out.println();
        for (JcInstruction in = code; in != null; in = in.getNextInstr()) {
            out.print(labels.get(in) != null ? "\t\t" + label(in, last) + ":\t" : "\t\t\t");
            out.println(instruction(in, last));
        }
        // This label is always written, so a handler end or branch past the code has something to
        // name.
        out.println("\t\t" + label(null, last) + ":");
        if (handlers.length > 0) {
            out.println("\t\t\t.exceptionTable {");
            for (int i = 0; i < handlers.length; i++) {
                JcExceptionHandler h = handlers[i];
                out.println("\t\t\t\t" + label(h.getStart(), last) + " " + label(h.getEnd(), last) + " "
                            + label(h.getHandler(), last) + " "
                            + (h.getCatchType() == null ? 0 : cp.indexOf(h.getCatchType())) + ";");
            }
            out.println("\t\t\t}");
        }
        out.println("\t\t}");
    }

    String instruction(JcInstruction in, JcInstruction last) {
        StringBuffer sb = new StringBuffer(in.getMnemonic());
        String format = JcInstruction.getOperandFormat(in.getOpcode());
        int op = in.getOpcode();
        // The switches: opcode 0x73 is written in the stableswitch form, anything else as
        // slookupswitch with npairs and match-label pairs.
        if (format.equals("*")) {
            int[] matches = in.getMatches();
            JcInstruction[] targets = in.getTargets();
            sb.append(" " + label(in.getTarget(), last));
            if (op == 0x73) {
                // low and high are taken from the first and last entries of matches.
                sb.append(" " + matches[0] + " " + matches[matches.length - 1]);
                for (int i = 0; i < targets.length; i++) {
                    sb.append(" " + label(targets[i], last));
                }
            } else {
                sb.append(" " + matches.length);
                for (int i = 0; i < targets.length; i++) {
                    sb.append(" " + matches[i] + " " + label(targets[i], last));
                }
            }
        } else if (in.getTarget() != null) {
            sb.append(" " + label(in.getTarget(), last));
        } else if (op == 0x8e) {                      // invokeinterface
            sb.append(" " + in.getOperand() + " " + cp.indexOf(in.getConstant()) + " " + in.getOperand2());
        } else if (op == 0x94 || op == 0x95) {        // checkcast, instanceof
            sb.append(" " + in.getOperand() + " " + (in.getConstant() == null ? 0 : cp.indexOf(in.getConstant())));
        } else if (in.getConstant() != null) {
            sb.append(" " + cp.indexOf(in.getConstant()));
        } else if (format.length() == 2) {             // sinc, sinc_w
            sb.append(" " + in.getOperand() + " " + in.getOperand2());
        } else if (format.length() == 1) {
            sb.append(" " + in.getOperand());
        }
        sb.append(";");
        // The constant itself is echoed as a comment for reading.
        if (in.getConstant() != null) {
            sb.append("\t\t// " + in.getConstant());
        }
        return sb.toString();
    }
}
