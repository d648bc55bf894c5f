package com.sun.javacard.jcasm.mask;

import com.sun.javacard.jcasm.Msg;
import com.sun.javacard.jcfile.instructions.JcInstruction;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * The cref mask as 8051 assembler source: an EQU for each #define, then the ROM image at
 * ROMBASE (label ROMMASK) and the initial EEPROM image (label STATICINIT) as DB lines, with the
 * comments of the C source after ';'.
 */
public class A51OutputFormatter extends CrefOutputFormatter {

    public A51OutputFormatter(BufferedReader configFile) throws IOException {
        super(configFile);
    }

    public void write(OutputStream os) {
        PrintWriter pw = new PrintWriter(os);
        pw.println("; " + Msg.getMessage("a51.1"));
        pw.println();
        Hashtable names = new Hashtable();
        // Only lines of at least three words that begin with "#define" become EQUs.
        StringTokenizer lines = new StringTokenizer(defineList.toString(), "\r\n");
        while (lines.hasMoreTokens()) {
            StringTokenizer words = new StringTokenizer(lines.nextToken(), " \t");
            if (words.countTokens() < 3 || !words.nextToken().equals("#define")) {
                continue;
            }
            String name = words.nextToken();
            String value = words.nextToken();
            // a name the C source defines twice (alike) is defined once
            if (names.put(name, value) != null) {
                continue;
            }
            if (value.startsWith("0x")) {
                // "0x1F" becomes "01FH". The leading 0 keeps a value that starts with a letter
                // read as a number.
                value = "0" + value.substring(2) + "H";
            }
            pw.println(name + "\tEQU\t" + value);
        }
        pw.println();
        int romBase = 0;
        if (getMapEntry("ROMBASE") != null) {
            // Integer.decode accepts decimal, 0x, # and octal with a leading 0. Without ROMBASE
            // the image starts at 0.
            romBase = Integer.decode(getMapEntry("ROMBASE")).intValue();
        }
        // ROMBASE 0x8000 gives "CSEG AT 08000H".
        pw.println("\tCSEG\tAT 0" + hex(romBase >> 8) + hex(romBase) + "H");
        pw.println("ROMMASK:");
        dataLines(rom.toString(), pw);
        pw.println("STATICINIT:");
        dataLines(staticInit.toString(), pw);
        pw.println("\tEND");
        pw.flush();
    }

    /** Writes C array text (values, HIGH/LOW, opcode names and comments) as DB lines. */
    void dataLines(String text, PrintWriter pw) {
        StringTokenizer lines = new StringTokenizer(text, "\r\n");
        while (lines.hasMoreTokens()) {
            String line = lines.nextToken();
            StringBuffer code = new StringBuffer();
            String comment = "";
            int start;
            while ((start = line.indexOf("/*")) >= 0) {
                int end = line.indexOf("*/", start);
                // The comma keeps values on both sides of a comment apart.
                code.append(line.substring(0, start)).append(',');
                comment = comment + " " + line.substring(start + 2, end).trim();
                line = line.substring(end + 2);
            }
            code.append(line);
            // a comment before the values heads them; one after them ends their line
            boolean trailing = !code.toString().trim().startsWith(",");
            if (comment.length() > 0 && !trailing) {
                pw.println(";" + comment);
            }
            // at most 16 bytes a line
            StringBuffer db = new StringBuffer();
            StringTokenizer values = new StringTokenizer(code.toString(), ", \t");
            for (int n = 0; values.hasMoreTokens();) {
                String v = values.nextToken();
                if (!v.equals("NULL")) {
                    // n counts bytes written, not tokens, so skipped NULLs take no place. Every
                    // 16th byte starts a new DB line.
                    db.append(n % 16 == 0 ? (n == 0 ? "" : Msg.eol) + "\tDB\t" : ", ");
                    db.append("0" + hex(value(v)) + "H");
                    n++;
                }
            }
            if (comment.length() > 0 && trailing) {
                db.append("\t;" + comment);
            }
            if (db.length() > 0) {
                pw.println(db.toString());
            }
        }
    }

    /** @return the byte a value of the C array stands for */
    static int value(String v) {
        if (v.startsWith("HIGH(")) {
            // HIGH takes bits 8 to 15. LOW returns the whole value, and hex keeps its low byte.
            return value(v.substring(5, v.length() - 1)) >> 8;
        } else if (v.startsWith("LOW(")) {
            return value(v.substring(4, v.length() - 1));
        } else if (v.startsWith("_")) {
            // A leading '_' names an opcode, looked up in lower case.
            return JcInstruction.getOpcode(v.substring(1).toLowerCase());
        }
        return Integer.decode(v).intValue();
    }

    static String hex(int b) {
        // Keeps the low byte as two upper-case digits: 0x1A3 gives "A3", 5 gives "05".
        String s = Integer.toHexString(b & 0xFF).toUpperCase();
        return s.length() == 1 ? "0" + s : s;
    }
}
