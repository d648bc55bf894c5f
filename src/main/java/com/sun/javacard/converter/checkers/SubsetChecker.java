package com.sun.javacard.converter.checkers;

import com.sun.javacard.classfile.JClassFile;
import com.sun.javacard.classfile.JField;
import com.sun.javacard.classfile.JMethod;
import com.sun.javacard.classfile.JPackage;
import com.sun.javacard.classfile.attributes.JLineNumberTableAttr;
import com.sun.javacard.classfile.constants.JConstantInteger;
import com.sun.javacard.classfile.instructions.JInstruction;
import com.sun.javacard.converter.ConversionProfile;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.jcfile.JcPackage;

/**
 * Reports, through Notifier, what a card cannot run: int, long, float, double and char types,
 * arrays of more than one dimension, monitors, native (unless for a mask), synchronized and
 * volatile members, and more than 255 classes per package or methods per class. Int arithmetic
 * and int locals pass: the converter narrows them to short.
 */
public class SubsetChecker {
    private ConversionProfile profile;

    public SubsetChecker(ConversionProfile profile) {
        this.profile = profile;
    }

    public void check(JPackage java_package) {
        JClassFile[] classes = java_package.getClasses();
        if (classes.length > 255) {
            Notifier.error("subset.1", new String[] {
                java_package.getPackageName().replace('/', '.'), String.valueOf(classes.length) });
        }
        for (int i = 0; i < classes.length; i++) {
            checkClass(classes[i]);
        }
    }

    /**
     * Checks the card package against the limits of the card format: at most
     * 65535 constant pool entries.
     */
    public void check(JcPackage jc_package) {
        int n = jc_package.getConstantPool().size();
        if (n > 65535) {
            Notifier.error("subset.11", new String[] {
                jc_package.getPackageName().replace('/', '.'), String.valueOf(n) });
        }
    }

    private void checkClass(JClassFile c) {
        String class_name = c.getClassName().replace('/', '.');
        JField[] fields = c.getFields();
        for (int i = 0; i < fields.length; i++) {
            String[] args = { class_name, fields[i].getFieldName(), fields[i].getFieldDescriptor() };
            if (!isSupported(fields[i].getFieldDescriptor())) {
                Notifier.error("subset.2", args);
            }
            if (fields[i].isVolatile()) {
                Notifier.error("subset.3", args);
            }
        }
        JMethod[] methods = c.getMethods();
        if (methods.length > 255) {
            Notifier.error("subset.4", new String[] { class_name, String.valueOf(methods.length) });
        }
        for (int i = 0; i < methods.length; i++) {
            checkMethod(class_name, methods[i]);
        }
    }

    private void checkMethod(String class_name, JMethod m) {
        String[] args = { class_name, m.getMethodName(), m.getMethodDescriptor() };
        if (!isSupported(m.getMethodDescriptor())) {
            Notifier.error("subset.5", args);
        }
        if (m.isNative() && !profile.mask) {
            Notifier.error("subset.6", args);
        }
        if (m.isSynchronized()) {
            Notifier.error("subset.7", args);
        }
        JLineNumberTableAttr lines = m.getCodeAttr() == null ? null
            : m.getCodeAttr().getLineNumberTable();
        for (JInstruction ins = m.getCode(); ins != null; ins = ins.getNext()) {
            String mnemonic = ins.getMnemonic();
            String key = null;
            if (ins.getOpcode() == 0x12 || ins.getOpcode() == 0x13) {
                // ldc, ldc_w: only int constants
                if (!(ins.getConstant() instanceof JConstantInteger)) {
                    key = "subset.9";
                }
            } else if (ins.getOpcode() == 0xbc) {
                // newarray of char (5), float (6), double (7), int (10) or long (11)
                int t = ins.getOperand();
                if (t == 5 || t == 6 || t == 7 || t == 10 || t == 11) {
                    key = "subset.10";
                }
            } else if (isUnsupported(mnemonic)) {
                key = "subset.8";
            }
            if (key != null) {
                int line = lines == null ? -1 : lines.getLineNumber(ins.getPC());
                Notifier.error(line, key, new String[] { class_name, m.getMethodName(), mnemonic });
            }
        }
    }

    /**
     * False when a descriptor names int, long, float, double or char outside of class names, or an
     * array of more than one dimension.
     */
    private static boolean isSupported(String descriptor) {
        if (descriptor.indexOf("[[") >= 0) {
            return false;
        }
        for (int i = 0; i < descriptor.length(); i++) {
            char ch = descriptor.charAt(i);
            if (ch == 'L') {
                i = descriptor.indexOf(';', i);
                if (i < 0) {
                    break;
                }
            } else if ("JFDCI".indexOf(ch) >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * True for the long, float, double and char opcodes (their mnemonics start with l, f, d or
     * are the char array and conversion ones), the int array ones, the monitors and multianewarray.
     */
    private static boolean isUnsupported(String mnemonic) {
        switch (mnemonic.charAt(0)) {
        case 'l':
            return !mnemonic.equals("lookupswitch");
        case 'f':
            return true;
        case 'd':
            return !mnemonic.startsWith("dup");
        default:
            return mnemonic.equals("caload") || mnemonic.equals("castore")
                || mnemonic.equals("iaload") || mnemonic.equals("iastore")
                || mnemonic.equals("i2l") || mnemonic.equals("i2f") || mnemonic.equals("i2d")
                || mnemonic.equals("i2c") || mnemonic.startsWith("monitor")
                || mnemonic.equals("multianewarray");
        }
    }
}
