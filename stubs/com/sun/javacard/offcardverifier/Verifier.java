/*
 * Stand-in for the off-card verifier. It checks the structure of a CAP
 * file only: the components that every CAP file has are there for the
 * package, each starts with its tag, the size in its header is the number
 * of bytes after the header, the Header starts with the magic number, and
 * the Directory's component sizes, import count and applet count agree with
 * the components. It does not verify bytecode, types or the references to
 * other packages (the export files are not read), and passing it means no
 * more than that.
 */
package com.sun.javacard.offcardverifier;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Verifier {
    /** component names by tag */
    static final String[] NAMES = { null, "Header", "Directory", "Applet", "Import", "ConstantPool",
        "Class", "Method", "StaticField", "RefLocation", "Export", "Descriptor", "Debug" };

    /**
     * @param cap the CAP file (a JAR)
     * @param pkgName the package, in slash form
     * @param exportFiles the export files (java.io.File) of the imported packages and of this one;
     * not read by the stand-in
     * @throws VerifierError when the structure is wrong
     */
    public static void verifyCap(InputStream cap, String pkgName, Vector exportFiles)
        throws IOException, VerifierError {
        String prefix = pkgName + "/javacard/";
        Hashtable entries = new Hashtable();
        ZipInputStream zis = new ZipInputStream(cap);
        for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry()) {
            if (e.getName().startsWith(prefix)) {
                entries.put(e.getName().substring(prefix.length()), zis.readAllBytes());
            }
        }
        byte[][] c = new byte[NAMES.length][];
        for (int tag = 1; tag < NAMES.length; tag++) {
            byte[] b = (byte[]) entries.get(NAMES[tag] + ".cap");
            if (b == null || tag == 12 && b.length == 0) {
                if (tag <= 9 && tag != 3) {
                    throw new VerifierError(prefix + NAMES[tag] + ".cap is missing");
                }
                continue;
            }
            if (b.length < 3 || b[0] != tag) {
                throw new VerifierError(prefix + NAMES[tag] + ".cap does not start with tag " + tag);
            }
            if (u2(b, 1) != b.length - 3) {
                throw new VerifierError(prefix + NAMES[tag] + ".cap: size " + u2(b, 1) + " in the header, "
                                        + (b.length - 3) + " bytes after it");
            }
            c[tag] = b;
        }
        if (c[1].length < 9 || u2(c[1], 3) != 0xDECA || u2(c[1], 5) != 0xFFED) {
            throw new VerifierError(prefix + "Header.cap: no magic number");
        }
        // CAP format 2.2 adds the size of the Debug component
        int n = c[1][7] >= 2 ? 12 : 11;
        byte[] d = c[2];
        if (d.length < 3 + 2 * n + 9) {
            throw new VerifierError(prefix + "Directory.cap is too short");
        }
        for (int tag = 1; tag <= n; tag++) {
            int size = c[tag] == null ? 0 : c[tag].length - 3;
            if (u2(d, 1 + 2 * tag) != size) {
                throw new VerifierError(prefix + "Directory.cap: size " + u2(d, 1 + 2 * tag) + " for "
                                        + NAMES[tag] + ", which has " + size);
            }
        }
        int imports = d[3 + 2 * n + 6] & 0xFF;
        int applets = d[3 + 2 * n + 7] & 0xFF;
        if (c[4].length < 4 || (c[4][3] & 0xFF) != imports) {
            throw new VerifierError(prefix + "Directory.cap: " + imports + " imports, not as in Import.cap");
        }
        if ((c[3] == null || c[3].length < 4 ? 0 : c[3][3] & 0xFF) != applets) {
            throw new VerifierError(prefix + "Directory.cap: " + applets + " applets, not as in Applet.cap");
        }
    }

    static int u2(byte[] b, int at) {
        return (b[at] & 0xFF) << 8 | b[at + 1] & 0xFF;
    }
}
