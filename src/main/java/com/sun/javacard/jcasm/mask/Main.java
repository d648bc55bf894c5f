/*
 * Command-line entry of the mask generator. It reads options, chooses an output formatter from the
 * generator name, parses each input package file into a RomMask, links it, formats it and writes
 * the result. Errors are counted in Globals.errors, and each later stage runs only while that
 * count is zero. The process exits with the count as its status. Arguments are read in a fixed
 * order: options, then the generator name, then input files or @list files.
 */
package com.sun.javacard.jcasm.mask;

import com.sun.javacard.ToolsVersion;
import com.sun.javacard.jcasm.Globals;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;
import com.sun.javacard.jcasm.ParseException;
import com.sun.javacard.jcasm.Parser;
import com.sun.javacard.jcasm.mask.jrefmask.JrefOutputFormatter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipOutputStream;

public class Main {
    /**
     * Looked up in the same directory as each input file when -debuginfo is given.
     */
    static final String PKG_DEBUG_INFO_FILE_NAME = "debug.msk";
    static final String MASK_DEBUG_INFO_FILE_NAME = "maskdebuginfo.zip";

    /**
     * When true, suppresses both the start banner and the closing warning and error summary.
     */
    public static boolean noBanner = false;

    /**
     * This global flag specifies if emitted data structure should be optimized
     * for 32 bit addresses.
     */
    public static boolean FLAG_32_BIT = true;

    public static void main(String[] argv) {
        String outputFile = "a.out";
        Vector inputList = new Vector();
        String generator = null;
        String configFile = null;
        OutputFormatter backEnd = null;
        boolean debugInfo = false;
        Vector debugFiles = new Vector();
        // Shared by the option loop and the positional parsing after it, so it carries the
        // position where options ended.
        int i;

        Globals.mode = 2;

        // Stops at the first argument not starting with "-"; that argument is taken as the
        // generator name.
        for (i = 0; i < argv.length && argv[i].startsWith("-"); i++) {
            if (argv[i].equals("-debug")) {
                Globals.debug = true;
                try {
                    // The level comes from the next argument; Integer.decode also accepts forms
                    // such as "0x10". A missing or non-numeric value leads to usage, which exits
                    // with status 1.
                    i++;
                    Globals.debugLevel = Integer.decode(argv[i]).intValue();
                } catch (NumberFormatException e) {
                    usage(true);
                } catch (ArrayIndexOutOfBoundsException e) {
                    usage(true);
                }
            } else if (argv[i].equals("-help")) {
                usage(false);
                System.exit(0);
            } else if (argv[i].equals("-debuginfo")) {
                debugInfo = true;
            } else if (argv[i].equals("-16bit")) {
                // emit data structures using 16 bit addresses only
                FLAG_32_BIT = false;
            } else if (argv[i].equals("-32bit")) {
                FLAG_32_BIT = true;
            } else if (argv[i].equals("-c")) {
                i++;
                if (i < argv.length) {
                    configFile = argv[i];
                } else {
                    usage(true);
                }
            } else if (argv[i].startsWith("-c")) {
                configFile = argv[i].substring(2);
            } else if (argv[i].equals("-o")) {
                i++;
                if (i < argv.length) {
                    outputFile = argv[i];
                } else {
                    usage(true);
                }
            } else if (argv[i].startsWith("-o")) {
                outputFile = argv[i].substring(2);
            } else if (argv[i].equals("-version")) {
                banner();
                System.exit(0);
            } else if (argv[i].equals("--")) {
                // Steps past "--" here because break skips the loop increment; a generator name
                // starting with "-" can follow.
                i++;
                break;
            } else {
                // An unknown option prints an error and exits through usage.
                Object[] args = { argv[i] };
                Msg.error("maskMain.1", args);
                usage(true);
            }
        }

        if (!noBanner)
            banner();

        BufferedReader bufferedReader = null;
        // The reader is opened before the generator is chosen and passed to every formatter; it
        // stays null without -c.
        if (configFile != null) {
            try {
                bufferedReader = new BufferedReader(new FileReader(configFile));
            } catch (FileNotFoundException e) {
                System.err.println(e);
                System.exit(1);
            }
        }

        if (i < argv.length) {
            generator = argv[i++];
            try {
                if (generator.equals("cref")) {
                    Globals.target = 3;
                    backEnd = new CrefOutputFormatter(bufferedReader);
                } else if (generator.equals("a51")) {
                    backEnd = new A51OutputFormatter(bufferedReader);
                } else if (generator.equals("cref211")) {
                    Globals.target = 3;
                    backEnd = new Cref211OutputFormatter(bufferedReader);
                } else if (generator.equals("jref")) {
                    Globals.target = 4;
                    backEnd = new JrefOutputFormatter(bufferedReader);
                } else if (generator.equals("size")) {
                    backEnd = new SizeOutputFormatter(bufferedReader);
                } else {
                    Object[] args = { generator };
                    Msg.error("maskMain.20", args);
                    usage(true);
                }
                // Debug info is only allowed for jref, because it is written later by casting the
                // back end to JrefOutputFormatter.
                if (debugInfo && !generator.equals("jref")) {
                    Msg.error("maskMain.21", null);
                    usage(true);
                }
            } catch (IOException e) {
                e.printStackTrace();
                System.exit(1);
            }
        } else {
            usage(true);
        }

        while (i < argv.length) {
            String fName = argv[i++];
            // "@files.txt" adds the names listed in files.txt, while any other argument is added
            // as a file name.
            if (fName.startsWith("@")) {
                readListFromFile(inputList, fName.substring(1));
            } else {
                inputList.addElement(fName);
            }
        }

        // At least one input file is required.
        if (inputList.size() == 0) {
            usage(true);
        }

        RomMask mask = new RomMask();
        Parser parser = null;
        BufferedInputStream bis = null;
        String inSpec;
        for (Enumeration e = inputList.elements(); e.hasMoreElements();) {
            inSpec = (String) e.nextElement();
            try {
                // A missing input is counted as an error, but the loop goes on so every missing
                // file is reported.
                bis = new BufferedInputStream(new FileInputStream(inSpec));
            } catch (FileNotFoundException ex) {
                System.err.println(ex);
                Globals.errors++;
                continue;
            }
            if (debugInfo) {
                // Builds the path of the debug file beside the input, e.g. "pkg/a.jca" gives
                // "pkg/debug.msk". With no separator, lastSlash is -1 and the name is just
                // "debug.msk".
                int lastSlash = inSpec.lastIndexOf(File.separatorChar);
                if (lastSlash < 0) {
                    lastSlash = inSpec.lastIndexOf('/');
                }
                String debugFileName = inSpec.substring(0, lastSlash + 1)
                        + PKG_DEBUG_INFO_FILE_NAME;
                File debugFile = new File(debugFileName);
                debugFiles.add(debugFile);
            }
            parser = Parser.open(bis);
            Parser.inputSpec = inSpec; // for error messages
            try {
                JCPackage pack = parser.PackageDeclaration();
                if (Globals.debug)
                    System.out.println(pack);
                mask.addPackage(pack);
            } catch (ParseException ex) {
                System.err.println(inSpec + ": " + ex.getMessage());
                Globals.errors++;
            }
            try {
                bis.close();
            } catch (java.io.IOException ex) {
                ex.printStackTrace();
            }
        }

        if (Globals.errors == 0) {
            // Linking runs only when every file parsed, and formatting only when linking added no
            // errors.
            MaskLinker.link(mask);
            if (Globals.errors == 0) {
                backEnd.format(mask);
            }
        }
        // Debug info is written only after an error-free format.
        if (Globals.errors == 0 & debugInfo) {
            ((JrefOutputFormatter) backEnd).writeDebugInfo(debugFiles);
        }
        if (Globals.errors == 0) {
            try {
                OutputStream os;
                // Write zip file instead of plain uncompressed data
                if (generator.equals("jref")) {
                    // jref output goes into a zip stream; every other generator writes plain
                    // bytes.
                    os = new ZipOutputStream(
                            new FileOutputStream(outputFile));
                } else {
                    os = new BufferedOutputStream(new FileOutputStream(
                            outputFile));
                }
                backEnd.write(os);
                os.flush();
                os.close();
            } catch (java.io.IOException ex) {
                ex.printStackTrace();
                // A write failure is counted so the exit status becomes nonzero.
                Globals.errors++;
            }
        }
        printStatus();
    }

    /**
     * Never returns: the exit status is the error count, e.g. 2 errors exit with 2.
     */
    static void printStatus() {
        if (!noBanner) {
            Object[] status = { new Integer(Globals.warnings),
                    new Integer(Globals.errors) };
            Msg.info("maskMain.2", status);
        }
        System.exit(Globals.errors);
    }

    /**
     * Prints message keys 10, 11, a blank line, 12 to 18, then 22. It exits with 1 when isError is
     * set and otherwise returns to the caller.
     */
    private static void usage(boolean isError) {
        Msg.info("maskMain.10", null);
        Msg.info("maskMain.11", null);
        Msg.info("");
        for (int i = 12; i <= 18; i++) {
            Msg.info("maskMain." + i, null);
        }
        Msg.info("maskMain.22", null);
        if (isError)
            System.exit(1);
    }

    private static void banner() {
        Msg.info(ToolsVersion.getProductName() + " "
                + ToolsVersion.getToolName(4) + ", "
                + ToolsVersion.getVersionString() + " "
                + ToolsVersion.getVersion(4));
        Msg.info(ToolsVersion.getCopyrightBanner());
    }

    /**
     * Reads a list of file names from a text file.
     */
    static void readListFromFile(Vector list, String fName) {
        // Trims each line and skips blank ones. A missing or unreadable list file is counted in
        // Globals.errors instead of being thrown.
        try {
            BufferedReader reader = new BufferedReader(
                    new FileReader(
                                    fName));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0) {
                    list.addElement(line);
                }
            }
            reader.close();
        } catch (FileNotFoundException e) {
            System.err.println(e);
            Globals.errors++;
        } catch (java.io.IOException e) {
            e.printStackTrace();
            Globals.errors++;
        }
    }
}
