/*
 * Builds a text size report for the mask in the cref layout. format first runs the inherited
 * layout, then reads the resulting package table entries, romLength and the current EEPROM
 * address, so the layout must come first. It appends one row per laid-out package plus a total
 * row, then splits ROM and EEPROM into parts. write only prints the text format collected.
 */
package com.sun.javacard.jcasm.mask;

import com.sun.javacard.jcasm.ExceptionTable;
import com.sun.javacard.jcasm.Globals;
import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCMethod;
import com.sun.javacard.jcasm.Msg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;

/**
 * Prints the sizes of the mask in the cref layout, as text: per package the bytes of its
 * components, then the totals of ROM and EEPROM (ROMSIZE and EEPROM_IMAGE_SIZE of the cref
 * output).
 */
public class SizeOutputFormatter extends CrefOutputFormatter {
    protected StringBuffer report = new StringBuffer();

    public SizeOutputFormatter(BufferedReader configFile) throws IOException {
        super(configFile);
    }

    public void format(RomMask r) {
        super.format(r);
        // Slot 0 supplies the base addresses of ROM and EEPROM below, so without it there is
        // nothing to measure.
        if (Globals.errors > 0 || PackageTableManager.packages[0] == null) {
            return;
        }
        report.append("Sizes in bytes of the mask" + Msg.eol + Msg.eol);
        int[] total = new int[5];
        line("package", new String[] { "class", "method", "static", "export", "handlers" });
        for (int i = 0; i < PackageTableManager.PACKAGE_MAX; i++) {
            PackageTableEntry pe = PackageTableManager.packages[i];
            if (pe == null) {
                continue;
            }
            int[] size = new int[5];
            // componentInfoReference slots 0 to 3 follow the header order: class, method, static,
            // export.
            for (int c = 0; c < 4; c++) {
                size[c] = pe.componentInfoReference[c].compSize;
            }
            size[4] = exceptionTableSize(pe);
            String[] cols = new String[5];
            for (int c = 0; c < 5; c++) {
                total[c] += size[c];
                cols[c] = String.valueOf(size[c]);
            }
            line(pe.packageInfo.getName(), cols);
        }
        String[] cols = new String[5];
        for (int c = 0; c < 5; c++) {
            cols[c] = String.valueOf(total[c]);
        }
        line("total", cols);

        ComponentLocInfo[] first = PackageTableManager.packages[0].componentInfoReference;
        // EEPROM is measured from the first package's static field component. For example, statics
        // at 0x8000 and a current EEPROM address of 0x8340 give 832 bytes.
        int eepromSize = getCurrentEEPROMAddr() - first[2].compLocation;
        report.append(Msg.eol + "ROM at " + Msg.toAddressString(first[0].compLocation) + ": "
                + romLength + " bytes" + Msg.eol);
        total("class and method components", total[0] + total[1]);
        total("export components and handlers", total[3] + total[4]);
        // Whatever ROM the components and handlers do not use is counted as tables. For example,
        // 10000 bytes of ROM minus 7000 + 900 in those parts leaves 2100.
        total("package, applet and reference tables",
                romLength - total[0] - total[1] - total[3] - total[4]);
        report.append("EEPROM at " + Msg.toAddressString(first[2].compLocation) + ": "
                + eepromSize + " bytes" + Msg.eol);
        total("static fields", total[2]);
        // The remainder of EEPROM after the static fields holds tables and initialized arrays.
        total("tables and initialized arrays", eepromSize - total[2]);
    }

    void total(String what, int size) {
        line("  " + what, new String[] { String.valueOf(size) });
    }

    /** @return the bytes of the package's exception table in ROM, 0 when it has no handlers */
    static int exceptionTableSize(PackageTableEntry pe) {
        // Only concrete methods of non-interface classes with an exception table count. The result
        // is the header size, 1, and each handler's entry size, so 3 handlers give header + 1 + 3
        // * entry bytes.
        int count = 0;
        for (Enumeration e = pe.packageInfo.classElements(); e.hasMoreElements();) {
            JCClass c = (JCClass) e.nextElement();
            if (c.isInterface()) {
                continue;
            }
            for (Enumeration m = c.methodElements(); m.hasMoreElements();) {
                JCMethod method = (JCMethod) m.nextElement();
                ExceptionTable t = method.getExceptionTable();
                if (t == null || method.isAbstract() || method.isNative()) {
                    continue;
                }
                // The enumeration is only walked, to count handlers.
                for (Enumeration h = t.elements(); h.hasMoreElements(); h.nextElement()) {
                    count++;
                }
            }
        }
        return count == 0 ? 0 : exceptionTableHeaderSize + 1 + count * exceptionEntrySize;
    }

    void line(String name, String[] cols) {
        StringBuffer sb = new StringBuffer(name);
        // Names are padded to 38 characters and each value is right-aligned in 9. For example,
        // "1234" gets 5 leading spaces.
        while (sb.length() < 38) {
            sb.append(' ');
        }
        for (int i = 0; i < cols.length; i++) {
            for (int pad = cols[i].length(); pad < 9; pad++) {
                sb.append(' ');
            }
            sb.append(cols[i]);
        }
        report.append(sb.toString() + Msg.eol);
    }

    public void write(OutputStream os) {
        PrintWriter pw = new PrintWriter(os);
        pw.print(report.toString());
        pw.flush();
    }
}
