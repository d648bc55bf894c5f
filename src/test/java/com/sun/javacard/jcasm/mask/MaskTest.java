/*
 * Runs maskgen's Main in a child JVM on three API packages and the sample applet, and checks the
 * mask files each generator writes. convertSample runs once for the class and fills inputs, the
 * JCA files given to every run. maskgen launches the child with this JVM's java binary and class
 * path and collects its combined output and exit status. with puts options before the generator
 * name and the inputs after it. elements and define pull numbers out of the generated C source, so
 * they can be compared with what the size generator reports.
 */
package com.sun.javacard.jcasm.mask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.javacard.converter.ConverterHarness;
import com.sun.javacard.converter.ConverterTest;
import com.sun.javacard.jcasm.CapFileTest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * maskgen, in its own JVM as it exits, on the card's packages and the
 * sample applet.
 */
public class MaskTest {
    static final String CONFIG = "src/main/resources/com/sun/javacard/jcasm/mask/cref.cfg";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds the paths of the four JCA files, with the sample last. It is set once, before any test
     * runs.
     */
    static String[] inputs;

    @BeforeClass
    public static void convertSample() {
        assertEquals(0, CapFileTest.convertSample(tmp.getRoot(), "JCA"));
        inputs = new String[] { "target/api-export/java/lang/javacard/lang.jca",
                                "target/api-export/javacard/framework/javacard/framework.jca",
                                "target/api-export/com/sun/javacard/impl/javacard/impl.jca",
                                new File(tmp.getRoot(), "sample/javacard/sample.jca").getPath() };
    }

    /** @return exit status, then the output; the mask file is out */
    static Object[] maskgen(File out, String... args) throws Exception {
        // The child uses the running JVM's java binary and class path, so it finds the same
        // compiled classes.
        List cmd = new ArrayList(Arrays.asList(new String[] {
            new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            System.getProperty("java.class.path"), "com.sun.javacard.jcasm.mask.Main", "-o", out.getPath() }));
        cmd.addAll(Arrays.asList(args));
        // stderr is merged into stdout, and the output is read to the end before waitFor. This
        // keeps the child from blocking on a full pipe and keeps error text together with the
        // rest.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String text = new String(p.getInputStream().readAllBytes());
        return new Object[] { Integer.valueOf(p.waitFor()), text };
    }

    static String[] with(String generator, String... extra) {
        // For example, with("size", "-c", CONFIG) gives -c, CONFIG, size and then the four input
        // paths.
        List l = new ArrayList(Arrays.asList(extra));
        l.add(generator);
        l.addAll(Arrays.asList(inputs));
        return (String[]) l.toArray(new String[0]);
    }

    /** @return the elements of a ROM_ARRAY of the C source */
    static int elements(String c, String array) {
        int start = c.indexOf("{", c.indexOf("ROM_ARRAY(u8, " + array + ")"));
        String body = c.substring(start + 1, c.indexOf("};", start)).replaceAll("(?s)/\\*.*?\\*/", "");
        int n = 0;
        String[] items = body.split(",");
        for (int i = 0; i < items.length; i++) {
            if (items[i].trim().length() > 0) {
                n++;
            }
        }
        return n;
    }

    static int define(String c, String name) {
        Matcher m = Pattern.compile("#define " + name + " (\\S+)").matcher(c);
        assertTrue(name, m.find());
        // Integer.decode accepts both 0x-prefixed hex and decimal values.
        return Integer.decode(m.group(1)).intValue();
    }

    @Test
    public void crefAgreesWithSize() throws Exception {
        File size = new File(tmp.getRoot(), "mask.txt");
        // The size generator's ROM and EEPROM byte counts must equal the cref source's ROMSIZE and
        // EEPROM_IMAGE_SIZE defines and the element counts of its rommask and staticinit arrays.
        assertEquals(0, maskgen(size, with("size", "-c", CONFIG))[0]);
        String sizes = new String(Files.readAllBytes(size.toPath()));
        Matcher rom = Pattern.compile("ROM at \\S+: (\\d+) bytes").matcher(sizes);
        Matcher eeprom = Pattern.compile("EEPROM at \\S+: (\\d+) bytes").matcher(sizes);
        assertTrue(rom.find() && eeprom.find());
        File c = new File(tmp.getRoot(), "mask.c");
        assertEquals(0, maskgen(c, with("cref", "-c", CONFIG))[0]);
        String source = new String(Files.readAllBytes(c.toPath()));
        assertEquals(Integer.parseInt(rom.group(1)), define(source, "ROMSIZE"));
        assertEquals(Integer.parseInt(eeprom.group(1)), define(source, "EEPROM_IMAGE_SIZE"));
        assertEquals(Integer.parseInt(rom.group(1)), elements(source, "rommask"));
        assertEquals(Integer.parseInt(eeprom.group(1)), elements(source, "staticinit"));
    }

    @Test
    public void eachBackEndWritesTheMask() throws Exception {
        File c211 = new File(tmp.getRoot(), "mask211.c");
        assertEquals(0, maskgen(c211, with("cref211", "-c", CONFIG))[0]);
        assertTrue(new String(Files.readAllBytes(c211.toPath())).contains("#define ROMSIZE "));
        File a51 = new File(tmp.getRoot(), "mask.a51");
        assertEquals(0, maskgen(a51, with("a51", "-c", CONFIG))[0]);
        String asm = new String(Files.readAllBytes(a51.toPath()));
        assertTrue(asm.contains("ROMMASK:") && asm.contains("STATICINIT:") && asm.trim().endsWith("END"));
        File jref = new File(tmp.getRoot(), "mask.zip");
        assertEquals(0, maskgen(jref, with("jref"))[0]);
        ZipFile zip = new ZipFile(jref);
        // The zip holds one entry per input, so four.
        assertEquals(4, zip.size());
        // each package's components, Header (tag 1) first
        assertEquals(1, zip.getInputStream(zip.getEntry("sample/javacard/sample.ijc")).read());
        zip.close();
    }

    @Test
    public void classNamedLoggerGoesThroughCapAndMask() throws Exception {
        ConverterTest.Counts.reset();
        // Converts the rl package with no -applet option, writing both CAP and JCA.
        assertEquals(0, ConverterHarness.run(new String[] {
            "-nobanner", "-classdir", "target/applet-classes", "-exportpath", "target/api-export",
            "-d", tmp.getRoot().getPath(), "-out", "CAP", "JCA", "rl", "0xA0:0x00:0x00:0x00:0x62:0x03:0x01:0x0C:0x08", "1.0" }));
        assertTrue(new File(tmp.getRoot(), "rl/javacard/rl.cap").isFile());
        String[] args = with("cref", "-c", CONFIG);
        // rl.jca takes the place of the sample's JCA, which is the last input.
        args[args.length - 1] = new File(tmp.getRoot(), "rl/javacard/rl.jca").getPath();
        Object[] r = maskgen(new File(tmp.getRoot(), "rl.c"), args);
        // The child's output serves as the failure message, so a non-zero status shows what
        // maskgen printed.
        assertEquals((String) r[1], 0, r[0]);
    }

    @Test
    public void addressesAboveFfffPrintInFull() throws Exception {
        File config = new File(tmp.getRoot(), "high.cfg");
        String cfg = new String(Files.readAllBytes(new File(CONFIG).toPath()));
        // Moving E2BASE to 0x20000 must put the package table at 0x20000 and the global reference
        // table above it, so addresses past 0xFFFF must reach the C source in full.
        Files.write(config.toPath(), cfg.replace("E2BASE=0x8000", "E2BASE=0x20000").getBytes());
        File c = new File(tmp.getRoot(), "high.c");
        assertEquals(0, maskgen(c, with("cref", "-c", config.getPath()))[0]);
        String source = new String(Files.readAllBytes(c.toPath()));
        assertEquals(0x20000, define(source, "PACKAGE_TABLE"));
        assertTrue(define(source, "GLOBAL_REFERENCE_TABLE_ADDRESS") > 0x20000);
    }

    @Test
    public void refusesUnknownGeneratorsMissingConfigAndInputs() throws Exception {
        File out = new File(tmp.getRoot(), "bad");
        // An unknown generator must exit with status 1 and print the usage text.
        Object[] r = maskgen(out, with("foo"));
        assertEquals(1, r[0]);
        assertTrue((String) r[1], ((String) r[1]).contains("unknown generator foo"));
        assertTrue(((String) r[1]).contains("usage: maskgen"));
        // Without -c the run must fail, and the message must name PACKAGE_TABLE and
        // PACKAGE_CONTEXT_TABLE.
        r = maskgen(out, with("cref"));
        assertTrue(((Integer) r[0]).intValue() != 0);
        assertTrue(((String) r[1]).contains("PACKAGE_TABLE and PACKAGE_CONTEXT_TABLE"));
        // An input path that does not exist must also make the run fail.
        r = maskgen(out, "-c", CONFIG, "cref", "no/such.jca");
        assertTrue(((Integer) r[0]).intValue() != 0);
        // the sample alone: its imports are not in the mask
        r = maskgen(out, "-c", CONFIG, "cref", inputs[3]);
        assertTrue(((Integer) r[0]).intValue() != 0);
        assertTrue(((String) r[1]).contains("which is not in the mask"));
        // an output file that cannot be written
        r = maskgen(new File(tmp.getRoot(), "no/such/mask.c"), with("cref", "-c", CONFIG));
        assertTrue(((Integer) r[0]).intValue() != 0);
    }
}
