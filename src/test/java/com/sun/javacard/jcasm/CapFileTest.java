/*
 * Runs the converter on the sample applet and checks the CAP file it writes, reading each
 * component out of the zip and testing its fields at fixed byte offsets. convertSample is shared
 * with MaskTest: it builds the converter's command line, resets ConverterTest's counts and returns
 * the exit status. read checks each component's own size field, and u2 reads big-endian unsigned
 * 16-bit values. The last test edits the generated JCA text so that assembling it fails, then
 * checks that no CAP file is left behind.
 */
package com.sun.javacard.jcasm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.javacard.converter.ConversionProfile;
import com.sun.javacard.converter.ConverterHarness;
import com.sun.javacard.converter.ConverterTest;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.jcasm.cap.CapGenWrapperException;
import com.sun.javacard.jcasm.cap.CapgenWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The converter's CAP file for the sample applet, component by component.
 */
public class CapFileTest {
    static final String PKG_AID = "0xA0:0x00:0x00:0x00:0x62:0x03:0x01:0x0C:0x06";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Converts the sample applet into dir; returns the converter's exit status. */
    public static int convertSample(File dir, String... out) {
        // The caller's output formats go between -out and the package name, AID and version. For
        // example, convertSample(dir, "CAP", "JCA") ends in -out CAP JCA sample, then the AID and
        // 1.0.
        String[] head = { "-nobanner", "-classdir", "target/applet-classes", "-exportpath", "target/api-export",
                          "-d", dir.getPath(), "-applet", PKG_AID + ":0x01", "SampleApplet", "-out" };
        String[] tail = { "sample", PKG_AID, "1.0" };
        String[] args = new String[head.length + out.length + tail.length];
        System.arraycopy(head, 0, args, 0, head.length);
        System.arraycopy(out, 0, args, head.length, out.length);
        System.arraycopy(tail, 0, args, head.length + out.length, tail.length);
        ConverterTest.Counts.reset();
        return ConverterHarness.run(args);
    }

    static byte[] read(ZipFile zip, String component) throws Exception {
        ZipEntry e = zip.getEntry("sample/javacard/" + component + ".cap");
        byte[] b = zip.getInputStream(e).readAllBytes();
        // Each component starts with a tag byte and a 2-byte size that counts the bytes after
        // those three, so a 20-byte entry must hold 17 in bytes 1 and 2.
        assertEquals(component, b.length - 3, (b[1] & 0xFF) << 8 | b[2] & 0xFF);
        return b;
    }

    /**
     * Reads two bytes as an unsigned big-endian value: 0x12, 0xFF gives 0x12FF.
     */
    static int u2(byte[] b, int i) {
        return (b[i] & 0xFF) << 8 | b[i + 1] & 0xFF;
    }

    @Test
    public void samplesCapFileHoldsItsComponents() throws Exception {
        assertEquals(0, convertSample(tmp.getRoot(), "CAP", "EXP", "JCA", "-debug"));
        ZipFile zip = new ZipFile(new File(tmp.getRoot(), "sample/javacard/sample.cap"));
        Vector names = new Vector();
        for (Enumeration e = zip.entries(); e.hasMoreElements();) {
            names.addElement(((ZipEntry) e.nextElement()).getName().replace("sample/javacard/", ""));
        }
        // The entry order is checked as well as the names. Debug.cap is present because of -debug.
        assertEquals("[META-INF/MANIFEST.MF, Header.cap, Directory.cap, Applet.cap, Import.cap, ConstantPool.cap,"
                     + " Class.cap, Method.cap, StaticField.cap, RefLocation.cap, Descriptor.cap, Debug.cap]",
                     names.toString());
        byte[] header = read(zip, "Header");
        // The magic number fills bytes 3 to 6 and is read as two 16-bit halves.
        assertEquals(0xDECAFFEDL, ((long) u2(header, 3) << 16) | u2(header, 5));
        // Byte 12 is compared with 9, the number of bytes in PKG_AID.
        assertEquals(9, header[12]);
        byte[] directory = read(zip, "Directory");
        String[] order = { "Header", "Directory", "Applet", "Import", "ConstantPool", "Class", "Method",
                           "StaticField", "RefLocation" };
        // The Directory lists component sizes as 2-byte values from byte 3, in this order, and
        // each must match that component's own size field.
        for (int i = 0; i < order.length; i++) {
            assertEquals(order[i], read(zip, order[i]).length - 3, u2(directory, 3 + 2 * i));
        }
        // one applet, whose install method lies in the Method component
        byte[] applet = read(zip, "Applet");
        assertEquals(1, applet[3]);
        // The applet AID is PKG_AID plus one byte, 10 bytes in all. With the count at byte 3, the
        // length at byte 4 and the AID at bytes 5 to 14, the 2-byte install offset lands at byte
        // 15.
        assertEquals(10, applet[4]);
        int install = u2(applet, 15);
        // javacard/framework and java/lang
        byte[] imports = read(zip, "Import");
        // Byte 3 counts the imported packages. Bytes 7 to 13 are the first package's 7 AID bytes,
        // which follow its two version bytes and its length byte.
        assertEquals(2, imports[3]);
        assertArrayEquals(new byte[] { (byte) 0xA0, 0, 0, 0, 0x62, 1, 1 }, java.util.Arrays.copyOfRange(imports, 7, 14));
        assertEquals(17, u2(read(zip, "ConstantPool"), 3));
        // SampleApplet extends javacard/framework/Applet (import 0, class 2); fields: record, commandCount
        byte[] cls = read(zip, "Class");
        // 0x8002 has its high bit set, then package token 0 and class token 2, matching the
        // comment above.
        assertEquals(0x8002, u2(cls, 4));
        assertEquals(2, cls[6]);
        assertEquals(1, cls[8]);
        // three handlers: two of process's finally, one of dispatch's catch
        byte[] method = read(zip, "Method");
        // Byte 3 counts the exception handlers. Offsets taken from the Applet component count from
        // this byte, so the install method's first bytecode sits at 3 + install + 2.
        assertEquals(3, method[3]);
        // install: new SampleApplet, invokespecial <init>, return, after its 2-byte header
        assertEquals(0x8f, method[3 + install + 2] & 0xFF);
        // selectCount, one short
        assertEquals(2, u2(read(zip, "StaticField"), 3));
        // The debug component only has to hold something beyond its three-byte head.
        assertTrue(read(zip, "Debug").length > 3);
        zip.close();
    }

    /** dispatch's handler, the third, catches ISOException: its catch type is at Method offset 23 */
    @Test
    public void refLocationListsTheCatchTypesOfHandlers() throws Exception {
        assertEquals(0, convertSample(tmp.getRoot(), "CAP"));
        ZipFile zip = new ZipFile(new File(tmp.getRoot(), "sample/javacard/sample.cap"));
        byte[] refs = read(zip, "RefLocation");
        zip.close();
        // RefLocation starts with the 1-byte offset list, whose length sits in bytes 3 and 4. The
        // 2-byte list's count therefore sits at 5 + bytes and its first offset at 7 + bytes.
        int bytes = u2(refs, 3);
        // the 2-byte list: its count, then the distance to its first offset
        assertTrue(u2(refs, 5 + bytes) > 0);
        assertEquals(23, refs[7 + bytes]);
    }

    @Test
    public void assemblerErrorsLeaveNoCapFile() throws Exception {
        assertEquals(0, convertSample(tmp.getRoot(), "JCA"));
        // A profile with the same package name and output directory locates the JCA file the
        // converter just wrote.
        ConversionProfile profile = new ConversionProfile();
        profile.package_profile.package_name = "sample";
        profile.output_dir = tmp.getRoot().getPath();
        File jca = new File(profile.getFullOutputPath(), "sample.jca");
        String text = new String(Files.readAllBytes(jca.toPath()));
        StringWriter out = new StringWriter();
        // Notifier's output is captured so the failure message can be checked. It is pointed back
        // at System.out at the end.
        Notifier.setOutputWriter(new PrintWriter(out, true));
        Notifier.setNoBannerFlag(false);
        // a line that does not parse, then a reference to a method the package lacks
        String[] broken = { text.replace(".version 1.0;", ".version 1.0"),
                            text.replace("SampleApplet/dispatch(", "SampleApplet/missing(") };
        for (int i = 0; i < broken.length; i++) {
            Files.write(jca.toPath(), broken[i].getBytes());
            // Errors are counted in a static field, so it is cleared before each variant.
            Globals.errors = 0;
            try {
                CapgenWrapper.generateCAPFile(profile, null);
                fail();
            } catch (CapGenWrapperException expected) {
            }
            // Each variant must throw and leave no sample.cap behind.
            assertFalse(new File(profile.getFullOutputPath(), "sample.cap").exists());
            assertTrue(out.toString().contains("CAP file generation failed."));
        }
        Notifier.setOutputWriter(new PrintWriter(System.out, true));
    }
}
