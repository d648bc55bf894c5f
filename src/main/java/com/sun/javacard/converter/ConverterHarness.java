package com.sun.javacard.converter;

import com.sun.javacard.ToolsVersion;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.jcasm.Globals;
import com.sun.javacard.jcasm.cap.CapGen;
import com.sun.javacard.jcasm.cap.CapGenWrapperException;
import com.sun.javacard.jcasm.cap.CapgenWrapper;

import java.io.File;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The converter's command line:
 * <pre>
 * converter [options] package_name package_aid major.minor
 *   -classdir dir       root of the class files (default: the current directory)
 *   -exportpath path    directories of the export files of imported packages
 *   -applet aid class   an applet of the package (repeatable)
 *   -out [CAP] [EXP] [JCA]   the files to write (default: CAP EXP); the CAP file is
 *                       assembled from the JCA file, which CAP therefore also writes
 *   -d dir              root of the output files (default: the current directory)
 *   -debug              with the JCA, make the debug component
 *   -mask               the package goes into a mask: native methods allowed; with -debug,
 *                       debug.msk written
 *   -this_exp           check the version against the package's own export file in the export path
 *   -noverify -nowarn -verbose -nobanner -help
 * </pre>
 * An AID is written 0xA0:0x00:0x00:0x00:0x62:0x01, 5 to 16 bytes; versions are 0 to 255.
 */
public class ConverterHarness {

    public static void main(String[] args) {
        System.exit(run(args));
    }

    /**
     * @return the exit status: 0 when the package converted without errors
     */
    public static int run(String[] args) {
        ConversionProfile profile = new ConversionProfile();
        profile.output = 0;
        String classdir = ".";
        Vector applets = new Vector();
        Vector positional = new Vector();
        try {
            for (int i = 0; i < args.length; i++) {
                String a = args[i];
                if (a.equals("-classdir")) {
                    classdir = args[++i];
                } else if (a.equals("-exportpath")) {
                    StringTokenizer st = new StringTokenizer(args[++i], File.pathSeparator);
                    profile.export_path = new String[st.countTokens()];
                    for (int j = 0; j < profile.export_path.length; j++) {
                        profile.export_path[j] = st.nextToken();
                    }
                } else if (a.equals("-applet")) {
                    AppletProfile applet = new AppletProfile();
                    applet.aid = aid(args[++i]);
                    applet.install_class = args[++i].replace('.', '/');
                    applets.addElement(applet);
                } else if (a.equals("-out")) {
                    while (i + 1 < args.length && Arrays.asList("CAP", "EXP", "JCA").contains(args[i + 1])) {
                        String o = args[++i];
                        profile.output |= o.equals("CAP") ? ConversionProfile.OUTPUT_CAP
                            : o.equals("EXP") ? ConversionProfile.OUTPUT_EXP : ConversionProfile.OUTPUT_JCA;
                        if (o.equals("CAP")) {
                            profile.output |= ConversionProfile.OUTPUT_JCA;
                        }
                    }
                } else if (a.equals("-d")) {
                    profile.output_dir = args[++i];
                } else if (a.equals("-debug")) {
                    profile.debug = true;
                } else if (a.equals("-mask")) {
                    profile.mask = true;
                } else if (a.equals("-this_exp")) {
                    profile.this_exp_provided = true;
                } else if (a.equals("-noverify")) {
                    profile.noVerify = true;
                } else if (a.equals("-nowarn")) {
                    Notifier.setNoWarningFlag(true);
                } else if (a.equals("-verbose")) {
                    Notifier.setVerboseFlag(true);
                } else if (a.equals("-nobanner")) {
                    Notifier.setNoBannerFlag(true);
                } else if (a.equals("-help")) {
                    Notifier.out("harness.usage");
                    return 0;
                } else if (a.startsWith("-")) {
                    throw new IllegalArgumentException(a);
                } else {
                    positional.addElement(a);
                }
            }
            if (positional.size() != 3) {
                throw new IllegalArgumentException();
            }
            profile.package_profile.package_name = ((String) positional.elementAt(0)).replace('.', '/');
            profile.package_profile.aid = aid((String) positional.elementAt(1));
            String version = (String) positional.elementAt(2);
            int dot = version.indexOf('.');
            profile.package_profile.major_version = Integer.parseInt(version.substring(0, dot));
            profile.package_profile.minor_version = Integer.parseInt(version.substring(dot + 1));
            if (((profile.package_profile.major_version | profile.package_profile.minor_version) & ~0xFF) != 0) {
                throw new IllegalArgumentException(version);
            }
        } catch (RuntimeException e) {
            Notifier.error("harness.1");
            Notifier.out("harness.usage");
            return 1;
        }
        if (profile.output == 0) {
            profile.output = ConversionProfile.OUTPUT_CAP | ConversionProfile.OUTPUT_EXP
                | ConversionProfile.OUTPUT_JCA;
        }
        profile.applets_profile = new AppletProfile[applets.size()];
        applets.copyInto(profile.applets_profile);
        if (!Notifier.getNoBannerFlag()) {
            Notifier.outPrintLn(ToolsVersion.getProductName() + " " + ToolsVersion.getToolName(1) + ", "
                                + ToolsVersion.getVersionString() + " " + ToolsVersion.getVersion(1));
            Notifier.outPrintLn(ToolsVersion.getCopyrightBanner());
        }
        File dir = new File(classdir, profile.package_profile.package_name.replace('/', File.separatorChar));
        String[] names = dir.list();
        Vector classes = new Vector();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].endsWith(".class")) {
                classes.addElement(new File(dir, names[i]).getPath());
            }
        }
        profile.classes = new String[classes.size()];
        classes.copyInto(profile.classes);
        Globals.errors = 0;
        Globals.warnings = 0;
        Globals.debugComp = null;
        Globals.outputDebugData = null;
        try {
            Converter converter = new Converter(profile);
            converter.convert();
            if ((profile.output & ConversionProfile.OUTPUT_CAP) != 0) {
                CapGen.exportFiles = converter.getExportFileManager();
                CapgenWrapper.generateCAPFile(profile, converter);
            }
        } catch (ConverterException e) {
            // reported by the Notifier
        } catch (CapGenWrapperException e) {
            // reported by the assembler
        } catch (Exception e) {
            Notifier.error("harness.2", e.toString());
        }
        int errors = Notifier.getErrorCount() + Globals.errors;
        Object[] counts = { Integer.valueOf(errors), Integer.valueOf(Notifier.getWarningCount() + Globals.warnings) };
        Notifier.out("harness.3", counts);
        return errors == 0 ? 0 : 1;
    }

    /**
     * @return the bytes of an AID written 0xA0:0x00:...
     */
    static byte[] aid(String s) {
        StringTokenizer st = new StringTokenizer(s, ":");
        byte[] aid = new byte[st.countTokens()];
        if (aid.length < 5 || aid.length > 16) {
            throw new IllegalArgumentException(s);
        }
        for (int i = 0; i < aid.length; i++) {
            int b = Integer.decode(st.nextToken()).intValue();
            if ((b & ~0xFF) != 0) {
                throw new IllegalArgumentException(s);
            }
            aid[i] = (byte) b;
        }
        return aid;
    }
}
