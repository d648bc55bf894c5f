package com.sun.javacard.jcasm.mask.jrefmask;

import com.sun.javacard.jcasm.Globals;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;
import com.sun.javacard.jcasm.cap.CapFile;
import com.sun.javacard.jcasm.cap.CapLinker;
import com.sun.javacard.jcasm.mask.OutputFormatter;
import com.sun.javacard.jcasm.mask.RomMask;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The mask for the Java reference card: a zip with one entry per package, in mask order, named
 * pkg/javacard/name.ijc, that holds the package's CAP components one after the other in the
 * order of the CAP file. With -debuginfo, the entry maskdebuginfo.zip holds each package's
 * debug.msk as pkg/debug.msk.
 */
public class JrefOutputFormatter extends OutputFormatter {
    static final String DEBUG_INFO_ENTRY = "maskdebuginfo.zip";

    /**
     * names and entries run in parallel: entry i holds the components of package names[i].
     */
    protected Vector names = new Vector();
    protected Vector entries = new Vector();
    protected byte[] debugInfo;

    public JrefOutputFormatter(BufferedReader configFile) throws IOException {
        super(configFile);
    }

    public void format(RomMask r) {
        // the components keep tokens and constant pool indexes, as in a CAP file
        int mode = Globals.mode;
        // The mode is restored in finally, so a failing package still leaves the previous mode in
        // place.
        Globals.mode = 1;
        try {
            // The loop stops at the first error, so later packages are neither linked nor added.
            for (Enumeration e = r.packageElements(); e.hasMoreElements() && Globals.errors == 0;) {
                JCPackage p = (JCPackage) e.nextElement();
                CapLinker.link(p);
                if (Globals.errors > 0) {
                    break;
                }
                // The CAP file goes through a temporary file, which is deleted in finally even if
                // generating or reading it fails.
                File cap = File.createTempFile("mask", ".cap");
                try {
                    new CapFile(p).gen(cap);
                    names.addElement(p.getName());
                    entries.addElement(components(new FileInputStream(cap)));
                } finally {
                    cap.delete();
                }
            }
        } catch (IOException ex) {
            Object[] args = { ex.toString() };
            Msg.error("jref.1", args);
        } finally {
            Globals.mode = mode;
        }
    }

    /** @return the components of a CAP file, one after the other */
    static byte[] components(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ZipInputStream zis = new ZipInputStream(in);
        for (ZipEntry e; (e = zis.getNextEntry()) != null;) {
            // Only entries ending in .cap are copied, in the order the zip lists them. Closing the
            // ZipInputStream also closes the file stream.
            if (e.getName().endsWith(".cap")) {
                copy(zis, bos);
            }
        }
        zis.close();
        return bos.toByteArray();
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[4096];
        // read returns -1 at the end of the entry, which ends the loop.
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
    }

    /**
     * Gathers the debug information of the packages, a file per package in mask order, for
     * write.
     */
    public void writeDebugInfo(Vector files) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ZipOutputStream zos = new ZipOutputStream(bos);
            // Files pair with packages by position, and extras on either side are ignored.
            for (int i = 0; i < files.size() && i < names.size(); i++) {
                File f = (File) files.elementAt(i);
                // A missing file is reported and skipped, and the other packages still go in.
                if (!f.isFile()) {
                    Object[] args = { f.getPath() };
                    Msg.error("jref.2", args);
                    continue;
                }
                zos.putNextEntry(new ZipEntry(names.elementAt(i) + "/debug.msk"));
                InputStream in = new FileInputStream(f);
                copy(in, zos);
                in.close();
                zos.closeEntry();
            }
            zos.close();
            debugInfo = bos.toByteArray();
        } catch (IOException ex) {
            Object[] args = { ex.toString() };
            Msg.error("jref.1", args);
        }
    }

    /** @param os the ZipOutputStream of the mask */
    public void write(OutputStream os) throws IOException {
        // The caller must pass a ZipOutputStream and finish it. This method only adds entries.
        ZipOutputStream zos = (ZipOutputStream) os;
        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.elementAt(i);
            // For "a/b/c" the entry is "a/b/c/javacard/c.ijc". A name without '/' is used whole.
            String last = name.substring(name.lastIndexOf('/') + 1);
            zos.putNextEntry(new ZipEntry(name + "/javacard/" + last + ".ijc"));
            zos.write((byte[]) entries.elementAt(i));
            zos.closeEntry();
        }
        // debugInfo is null unless writeDebugInfo ran and succeeded.
        if (debugInfo != null) {
            zos.putNextEntry(new ZipEntry(DEBUG_INFO_ENTRY));
            zos.write(debugInfo);
            zos.closeEntry();
        }
    }
}
