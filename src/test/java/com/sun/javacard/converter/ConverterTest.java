/*
 * Runs the converter through ConverterHarness on compiled classes and checks its exit status, its
 * output files and its messages. Before each test the Notifier's static counts are reset and its
 * error writer is pointed at a fresh StringWriter. That way a test searches only its own messages
 * and counts do not carry over. convert puts the shared options before each test's own arguments
 * and sends output below the temporary folder. Results are read back from the package path there,
 * such as sample/javacard/sample.jca.
 */
package com.sun.javacard.converter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.exportfile.EfClass;
import com.sun.javacard.exportfile.EfExportFile;
import com.sun.javacard.exportfile.ExportFileManager;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The converter on the sample applet and the card's API packages, which the
 * build compiles to target/applet-classes and converts to target/api-export.
 */
public class ConverterTest {
    /**
     * Relative paths resolve against the working directory, so the tests run where the build's
     * target directory lies.
     */
    static final String API = "target/api-export";
    static final String APPLETS = "target/applet-classes";
    static final String PKG_AID = "0xA0:0x00:0x00:0x00:0x62:0x03:0x01:0x0C:0x06";
    /**
     * The package AID with one byte appended; its first five bytes, the RID, match the package's.
     */
    static final String APPLET_AID = "0xA0:0x00:0x00:0x00:0x62:0x03:0x01:0x0C:0x06:0x01";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Replaced before each test and passed as the assertion message, so a failure shows the
     * converter's messages.
     */
    StringWriter errors;

    /** The counts of the Notifier are static: each conversion starts from zero. */
    public static class Counts extends Notifier {
        /**
         * The subclass gives access to the Notifier's static counters, which would otherwise keep
         * counting across tests.
         */
        public static void reset() {
            error_count = 0;
            warning_count = 0;
        }
    }

    @Before
    public void resetNotifier() {
        Counts.reset();
        errors = new StringWriter();
        Notifier.setErrorWriter(new PrintWriter(errors, true));
    }

    /**
     * Shared options come first and the test's own follow in order. An extra -exportpath or -d
     * from a test comes after the ones given here.
     */
    int convert(String classdir, String... more) throws Exception {
        String[] head = { "-nobanner", "-classdir", classdir, "-exportpath", API,
                          "-d", tmp.getRoot().getPath() };
        String[] args = new String[head.length + more.length];
        System.arraycopy(head, 0, args, 0, head.length);
        System.arraycopy(more, 0, args, head.length, more.length);
        return ConverterHarness.run(args);
    }

    /**
     * Valid only after package sample was converted with JCA among the -out kinds.
     */
    String jca() throws Exception {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), "sample/javacard/sample.jca").toPath()));
    }

    @Test
    public void convertsTheSampleAppletToExportAndAssemblyFiles() throws Exception {
        assertEquals(errors.toString(), 0,
                     convert(APPLETS, "-applet", APPLET_AID, "SampleApplet", "-out", "EXP", "JCA",
                             "-debug", "-mask", "sample", PKG_AID, "1.0"));
        assertTrue(new File(tmp.getRoot(), "sample/javacard/sample.exp").isFile());
        byte[] debug = Files.readAllBytes(new File(tmp.getRoot(), "sample/javacard/debug.msk").toPath());
        // The first byte must be 12. Bytes 1 and 2 hold a big-endian length that counts every byte
        // after the first three.
        assertEquals(12, debug[0]);
        assertEquals(debug.length - 3, (debug[1] & 0xFF) << 8 | debug[2] & 0xFF);
        String jca = jca();
        assertTrue(jca.contains(".package sample {"));
        assertTrue(jca.contains(".aid 0xA0:0x00:0x00:0x00:0x62:0x03:0x01:0x0C:0x06;"));
        assertTrue(jca.contains(".version 1.0;"));
        // The import line gives the framework package's AID, version and path.
        assertTrue(jca.contains("0xA0:0x00:0x00:0x00:0x62:0x01:0x01 1.0 javacard/framework;"));
        assertTrue(jca.contains(APPLET_AID + " SampleApplet;"));
        assertTrue(jca.contains(".class public SampleApplet 0 extends "));
        assertTrue(jca.contains("private [B record "));
        assertTrue(jca.contains("private static S selectCount 0;"));
        assertTrue(jca.contains("private static final S MAX_DATA 255 = 32;"));
        assertTrue(jca.contains(".publicMethodTable "));
        assertTrue(jca.contains("stableswitch "));
        assertTrue(jca.contains("slookupswitch "));
        assertTrue(jca.contains("jsr L"));
        // A jump table line of three labels and a value, as the switch instructions above produce.
        assertTrue(jca.contains("L31 L34 L14 0;"));
    }

    /** SampleApplet.select(): selectCount = (short) (selectCount + 1); return true; */
    @Test
    public void translatesIntArithmeticOnShortsToShortBytecode() throws Exception {
        convert(APPLETS, "-applet", APPLET_AID, "SampleApplet", "-out", "JCA", "sample", PKG_AID, "1.0");
        String jca = jca();
        // The slice runs from the select header to the first closing brace at two tabs of indent.
        String select = jca.substring(jca.indexOf(".method public select()Z"));
        select = select.substring(0, select.indexOf("\t\t}"));
        String[] expected = { "getstatic_s", "sconst_1", "sadd", "putstatic_s", "sconst_1", "sreturn" };
        String[] lines = select.split("\n");
        int n = 0;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            // Blank lines, directives starting with '.' and label-only lines are skipped.
            if (line.length() > 0 && !line.startsWith(".") && !line.endsWith(":")) {
                // A leading label is stripped, then the text up to a space or semicolon is taken:
                // "L3: sadd;" gives "sadd".
                String mnemonic = line.replaceFirst("^L\\d+:\\s*", "").split("[ ;]")[0];
                assertEquals(expected[n++], mnemonic);
            }
        }
        // Checks that no expected instruction is missing.
        assertEquals(expected.length, n);
    }

    @Test
    public void libraryExportFileListsItsApiWithTokens() throws Exception {
        // Loading needs only export_path; the rest of the profile keeps its defaults.
        ConversionProfile profile = new ConversionProfile();
        profile.export_path = new String[] { API };
        EfExportFile ef = new ExportFileManager(profile).load("javacard/framework");
        assertEquals("javacard/framework", ef.getPackageName());
        assertArrayEquals(new byte[] { (byte) 0xA0, 0, 0, 0, 0x62, 1, 1 }, ef.getAID());
        EfClass applet = ef.getClass("javacard/framework/Applet");
        assertNotNull(applet);
        assertEquals("java/lang/Object", applet.getSuperClasses()[0]);
        // Object.equals is token 0 of every class's public method table
        assertEquals(0, applet.getMethod("equals", "(Ljava/lang/Object;)Z").getToken());
        assertNotNull(applet.getMethod("process", "(Ljavacard/framework/APDU;)V"));
        assertNotNull(applet.getMethod("install", "([BSB)V"));
        EfClass iso = ef.getClass("javacard/framework/ISO7816");
        // The constant is a negative short; masking with 0xFFFF gives 0x6A80 unsigned.
        assertEquals(Integer.valueOf(0x6A80), Integer.valueOf(iso.getField("SW_WRONG_DATA", "S").getConstantValue().shortValue() & 0xFFFF));
        assertNull(ef.getClass("javacard/framework/NoSuchClass"));
    }

    @Test
    public void refusesClassFilesOfVersion52() throws Exception {
        File dir = new File(tmp.getRoot(), "classes/sample");
        dir.mkdirs();
        File cls = new File(dir, "SampleApplet.class");
        Files.copy(new File(APPLETS, "sample/SampleApplet.class").toPath(), cls.toPath());
        RandomAccessFile raf = new RandomAccessFile(cls, "rw");
        // Class file bytes 4 to 7 hold the minor and major versions as two shorts. Writing the int
        // 52 makes them 0 and 52, which the message shows as 52.0.
        raf.seek(4);
        raf.writeInt(52);
        raf.close();
        assertEquals(1, convert(new File(tmp.getRoot(), "classes").getPath(), "sample", PKG_AID, "1.0"));
        assertTrue(errors.toString(), errors.toString().contains("class sample.SampleApplet has class file version 52.0"));
    }

    @Test
    public void refusesAnAppletAidWithAnotherRid() throws Exception {
        // 0x63 in the fifth byte gives an RID other than the package's.
        assertEquals(1, convert(APPLETS, "-applet", "0xA0:0x00:0x00:0x00:0x63:0x01", "SampleApplet",
                                "sample", PKG_AID, "1.0"));
        assertTrue(errors.toString().contains("an applet AID must have the RID"));
    }

    @Test
    public void refusesLongWithClassAndMethodNamed() throws Exception {
        assertEquals(1, convert(APPLETS, "badlong", "0xA0:0x00:0x00:0x00:0x62:0x03:0x01:0x0C:0x07", "1.0"));
        assertTrue(errors.toString(), errors.toString().contains("class badlong.LongUser, method twice"));
    }

    /** eps.tok.Mix: constant C1, static s1, constant C2, static s2 */
    @Test
    public void importerFindsAStaticFieldBehindConstants() throws Exception {
        // In an Export component, byte 3 is the class count and byte 6 is the first class's static
        // field count. Constants are not counted, so Mix shows two fields.
        assertEquals(errors.toString(), 0, convert(APPLETS, "-out", "CAP", "EXP", "eps.tok", PKG_AID + ":0x0A", "1.0"));
        ZipFile cap = new ZipFile(new File(tmp.getRoot(), "eps/tok/javacard/tok.cap"));
        byte[] export = cap.getInputStream(cap.getEntry("eps/tok/javacard/Export.cap")).readAllBytes();
        cap.close();
        // one class, two static fields: s1 and s2
        assertEquals(1, export[3]);
        assertEquals(2, export[6]);
        // The temporary folder joins the export path, so eps.use finds the export file of eps/tok
        // written just before.
        assertEquals(0, convert(APPLETS, "-exportpath", API + File.pathSeparator + tmp.getRoot(), "-out", "JCA",
                                "eps.use", PKG_AID + ":0x0B", "1.0"));
        String jca = new String(Files.readAllBytes(new File(tmp.getRoot(), "eps/use/javacard/use.jca").toPath()));
        // package 1 (eps/tok), class 0, field token 1: the second offset of the Export component
        assertTrue(jca, jca.contains("staticFieldRef Ljava/lang/Object; 1.0.1;"));
    }

    @Test
    public void refusesIntResultsTheCardWouldChange() throws Exception {
        assertEquals(1, convert(APPLETS, "narrow", PKG_AID + ":0x0C", "1.0"));
        // The failure names the method and instruction; sum in the same class draws no message.
        assertTrue(errors.toString(), errors.toString().contains("class narrow.Calc, method scaled(S)S: istore_1:"));
        assertEquals(-1, errors.toString().indexOf("method sum"));
        // A refused conversion leaves no output directory for the package.
        assertFalse(new File(tmp.getRoot(), "narrow").exists());
    }

    @Test
    public void thisExpAcceptsAnUpgradeAndRefusesALowerMinorVersion() throws Exception {
        String old = new File(tmp.getRoot(), "old").getPath();
        String path = API + File.pathSeparator + old;
        // Version 1.1 is written into a separate directory that the later export path includes.
        assertEquals(0, convert(APPLETS, "-out", "EXP", "-d", old, "eps.tok", PKG_AID + ":0x0A", "1.1"));
        assertEquals(errors.toString(), 0,
                     convert(APPLETS, "-this_exp", "-exportpath", path, "eps.tok", PKG_AID + ":0x0A", "1.2"));
        assertEquals(1, convert(APPLETS, "-this_exp", "-exportpath", path, "eps.tok", PKG_AID + ":0x0A", "1.0"));
        assertTrue(errors.toString(), errors.toString().contains("the minor version is incompatible"));
    }

    @Test
    public void refusesAnImportWithNoExportFile() throws Exception {
        // Built by hand because convert always supplies the working export path; here it points at
        // a directory name that is not there.
        String[] args = { "-nobanner", "-classdir", APPLETS, "-exportpath", API + "-missing",
                          "-d", tmp.getRoot().getPath(), "-applet", APPLET_AID, "SampleApplet",
                          "sample", PKG_AID, "1.0" };
        assertEquals(1, ConverterHarness.run(args));
        assertTrue(errors.toString(), errors.toString().contains("imported package javacard.framework"));
    }
}
