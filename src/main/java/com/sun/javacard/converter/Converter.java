/*
 * Converts a parsed set of class files into a Java Card package and writes its output files. The
 * constructor qualifies bare install class names and creates the export file manager. convert then
 * runs fixed stages in order: an optional compatibility check against an existing export file,
 * parsing and resolution, class file version and subset checks, conversion, AID consistency,
 * reference checking, a second subset check and optimization, and finally the export, JCA and
 * debug outputs chosen by the profile. Between stages, checkError ends the run with
 * ConverterException once Notifier counts any error. The jc_package field is set by conversion,
 * replaced by the optimizer and read by every output method.
 */
package com.sun.javacard.converter;

import com.sun.javacard.classfile.JClassFile;
import com.sun.javacard.classfile.JPackage;
import com.sun.javacard.converter.checkers.ReferenceChecker;
import com.sun.javacard.converter.checkers.SubsetChecker;
import com.sun.javacard.converter.converters.PackageConverter;
import com.sun.javacard.converter.efbuilder.ExportFileBuilder;
import com.sun.javacard.converter.jcawriter.JcaWriter;
import com.sun.javacard.converter.optimizers.Optimizer;
import com.sun.javacard.converter.util.Names;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.converter.util.Strings;
import com.sun.javacard.debugcomponent.DebugComponent;
import com.sun.javacard.exportfile.EfExportFile;
import com.sun.javacard.exportfile.ExportFileManager;
import com.sun.javacard.jcasm.Globals;
import com.sun.javacard.jcfile.JcClass;
import com.sun.javacard.jcfile.JcMethod;
import com.sun.javacard.jcfile.JcPackage;
import com.sun.javacard.jcfile.instructions.JcInstruction;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.ResourceBundle;

/**
 * Converter is a one-time class that converts a Java package into a
 * Java Card package and writes its export and JCA files.
 */
public class Converter {
   
    /**
     * Supplies the localized words "major" and "minor" that checkBinaryCompatibility passes as
     * error arguments.
     */
    protected static ResourceBundle messages = ResourceBundle.getBundle(
        "com/sun/javacard/converter/MessagesBundle");
   
    public static final byte CAP_MAJOR_VERSION = 2, CAP_MINOR_VERSION = 1;
   
    public static final byte EXP_MAJOR_VERSION = 2,
    MIN_EXP_MINOR_VERSION = 1, MAX_EXP_MINOR_VERSION = 2;
   
    public static final byte JCA_MAJOR_VERSION = 2, JCA_MINOR_VERSION = 1;
   
    /**
     * Accepted class file majors are 45 through 46; checkClassFileVersion also rejects a nonzero
     * minor with major 46, so 45.3 and 46.0 pass but 46.3 and 47.0 fail.
     */
    public static final int MIN_CLASSFILE_MAJOR_VERSION = 45;
    public static final int MAX_CLASSFILE_MAJOR_VERSION = 46;
    public static final int MIN_CLASSFILE_MINOR_VERSION = 0;
    /**
     * A class file minor version is an unsigned 16-bit field, so 0 to 65535 covers every value it
     * can hold.
     */
    public static final int MAX_CLASSFILE_MINOR_VERSION = 65535;
   
    /**
     * Shared and modified in place: the constructor rewrites install_class values and
     * checkBinaryCompatibility sets packageUpgrade.
     */
    private ConversionProfile conversion_profile;
    private JPackage java_package;
    private JcPackage jc_package;
    private ExportFileManager export_file_manager;
   
    /**
     * Null until convert reaches the conversion step; after a full run it holds the optimized
     * package.
     */
    public JcPackage getJcPackage() {
        return jc_package;
    }
    public ExportFileManager getExportFileManager() {
        return export_file_manager;
    }
   
    /**
     * Command-line handling is done entirely by ConverterHarness.
     */
    public static void main(String[] args) {
        ConverterHarness.main(args);    
    }
   
    public Converter(ConversionProfile conversion_profile) {
        this.conversion_profile = conversion_profile;
        for (int i = 0; i < conversion_profile.applets_profile.length; i++) {
            String name = conversion_profile.applets_profile[i].install_class;
            // Only a name with no '.' and no '/' is qualified; for package "a.b" and install class
            // "Wallet" this yields "a/b/Wallet". A name that already has a dot keeps its dots
            // here.
            if (name.indexOf('.') < 0 && name.indexOf('/') < 0) //only simple name is given
            {
                name = new StringBuffer().append(
                        conversion_profile.package_profile.package_name)
                        .append('.').append(name).toString().replace('.', '/');
                // Stored back into the profile so that checkAidConsistency later finds the class
                // by this slash-form name.
                this.conversion_profile.applets_profile[i].install_class = 
                    name;
            }
        }
       
        // Created after the install names are rewritten, and shared with the package converter,
        // reference checker and JCA writer.
        export_file_manager = new ExportFileManager(conversion_profile);

    }
   
    public void convert() throws Exception {
       
        // When the profile says this package's own export file is supplied, it is loaded and
        // compared; otherwise a nonzero minor version only draws a warning.
        if (conversion_profile.this_exp_provided) {
            EfExportFile ex_file = export_file_manager
                .load(conversion_profile.package_profile.package_name);
            checkBinaryCompatibility(ex_file);          
        }
        else {
            if (conversion_profile.package_profile.minor_version > 0) {
                Notifier.warning("warning.9");
            }
        }
       
       
        // parse java classes
        java_package = new JPackage(
            conversion_profile.package_profile.package_name);
        // Classes must be parsed before resolve can link references among them.
        java_package.parse(conversion_profile.classes);
        // cross reference resolution 
        java_package.resolve();
       
        // An empty package is reported here; the checkError call that follows turns the report
        // into an exception.
        if (java_package.getClasses().length==0) {
            Notifier.error("conversion.0",
                java_package.getPackageName().replace('/', '.'));
        }
       
        checkError();
       
        // do version check
        checkClassFileVersion();
        checkError();
       
        // subset check
        SubsetChecker subset_checker = new SubsetChecker(conversion_profile);
        subset_checker.check(java_package);
       
        checkError();
       
        // convert Java packages to Javacard packages
        PackageConverter p_converter = new PackageConverter(java_package,
            conversion_profile, export_file_manager);
        // From here on jc_package is the converted form the remaining checks and outputs work on.
        jc_package = p_converter.convert();
       
        checkError();
       
        // Needs the converted package because it looks up each applet's install class in it.
        checkAidConsistency();
       
       
        checkError();
       
        // check external references; only exported ones when just the export file is produced
        boolean check_export_only = false;
        // OUTPUT_EXP alone means only the export file is produced, so only references that appear in
        // exports are checked.
        if (conversion_profile.output == ConversionProfile.OUTPUT_EXP) {
            // An exact match with OUTPUT_EXP means the export file is the only output, so only
            // references reachable from exports are checked.
            check_export_only = true;
        }
        ReferenceChecker reference_checker = new ReferenceChecker(jc_package,
            export_file_manager, check_export_only);
        reference_checker.check();
       
        checkError();
       
        // subset check again 
        subset_checker.check(jc_package);
       
        checkError();
       
        // optimize
        Optimizer optimizer = new Optimizer(jc_package);
        // The optimizer's result replaces jc_package, so every later output describes the
        // optimized package.
        jc_package = optimizer.optimize();
       
        checkError();
       
        // obtain the appropriate output path
        File output_path = determineOutputPath();   
       
        // output .exp
        if ((conversion_profile.output & ConversionProfile.OUTPUT_EXP) != 0) {
            // output is a bit mask; this runs whenever the OUTPUT_EXP bit is set, together with
            // other outputs or alone.
            ExportFileBuilder ef_generator =
                new ExportFileBuilder(jc_package, conversion_profile);
            EfExportFile ef_file = ef_generator.build();        
            outputExportFile(ef_file, output_path);
        }
       
        checkError();
       
        // output .jca
        if ((conversion_profile.output & ConversionProfile.OUTPUT_JCA) != 0) {
            outputJCAFile(output_path);
            // The debug component is produced only alongside JCA output and only when debugging is
            // requested.
            if (conversion_profile.debug) {
                outputDebugComponent(output_path);
            }
           
        }    
       
        checkError();
    }
   
    /**
     * The major version must match exactly and the loaded minor may not exceed the new one. With
     * an existing 1.2 export file, version 1.3 sets packageUpgrade to true, 1.2 sets it to false,
     * and 1.1 or 2.0 fails.
     */
    private void checkBinaryCompatibility(EfExportFile ex_file) throws 
        Exception {
        if (ex_file.getPackageMajorVersion() != 
            conversion_profile.package_profile.major_version) {
            Object[] args = { Names.getExportFileName(ex_file.getPackageName()),
            messages.getString("major"), messages.getString("major") };
            Notifier.error("binary.2", args);
            throw new ConverterException();
        }
        if (ex_file.getPackageMinorVersion() > 
            conversion_profile.package_profile.minor_version) {
            Object[] args = { Names.getExportFileName(ex_file.getPackageName()),
            messages.getString("minor"), messages.getString("minor") };
            Notifier.error("binary.2", args);
            throw new ConverterException();
        }
        if (ex_file.getPackageMinorVersion() == 
            conversion_profile.package_profile.minor_version) {
            conversion_profile.packageUpgrade = false;
            Notifier.progress("progress.4");
        } else {
            conversion_profile.packageUpgrade = true;
            Notifier.progress("progress.5");
        }
    }
   

   
    /**
     * Reports every class with a bad version rather than stopping at the first, so all of them are
     * listed before convert's checkError stops the run.
     */
    private void checkClassFileVersion() {
        JClassFile[] java_classes = java_package.getClasses();
        for (int i = 0; i < java_classes.length; i++) {
            boolean validVersion = true;
            int major_version = java_classes[i].getMajorVersion();
            int minor_version = java_classes[i].getMinorVersion();
            // Built only for the message, for example "47.0".
            String version_string = new StringBuffer()
                .append(String.valueOf(major_version)).append(".")
                .append(String.valueOf(minor_version)).toString();
            /*
             *  If major version is out of range OR
             *     minor version is out of range OR
             *     (major version is max. version AND minor version nonzero)
             *  then the version was illegal.      
             */
            if (
                major_version < MIN_CLASSFILE_MAJOR_VERSION ||
                major_version > MAX_CLASSFILE_MAJOR_VERSION) {
                validVersion = false;
            } else if (
                minor_version < MIN_CLASSFILE_MINOR_VERSION ||
                minor_version > MAX_CLASSFILE_MINOR_VERSION) {
                validVersion = false;
            } else if (
                major_version == MAX_CLASSFILE_MAJOR_VERSION &&
                minor_version != 0) {
                validVersion = false;
            }
           
            if (!validVersion) {
                String[] args = { java_classes[i].getClassName().replace('/', 
                                                                         '.'), 
                                                                         version_string 
                };
                Notifier.error("conversion.3", args);
            }
        }
    }
   
    /**
     * Builds output_dir/<package path>/javacard with the platform separator; package "a/b" gives
     * a/b/javacard under the profile's output directory.
     */
    private File determineOutputPath() throws Exception {
        String package_name = conversion_profile.package_profile.package_name;
        final char c = File.separatorChar;
        String package_dir = new StringBuffer()
            .append(package_name.replace('/',c)).append(c)
            .append("javacard").toString();
        File output_dir = new File(conversion_profile.output_dir, package_dir);
       
        // An existing plain file at that path cannot serve as the directory, so the run stops.
        if (output_dir.isFile()) {
            Notifier.error("converter.2");
            throw new ConverterException();
        }       
       
        if (!output_dir.exists()) {
            // Creates any missing parent directories as well.
            output_dir.mkdirs();
        }       
        return output_dir;
    }
   
    /**
     * Writes the export file under the name Names derives from the package name.
     */
    private void outputExportFile(EfExportFile ef_file, File output_path) throws 
        Exception {
        String ef_file_name = Names.getExportFileName(
            ef_file.getPackageName());
        File file = new File(output_path, ef_file_name);
        // An existing read-only file is reported and the run stops before any stream is opened.
        if (file.isFile() && !file.canWrite()) {
            Notifier.error("converter.3", ef_file_name);
            throw new ConverterException();
        } else {
            try {
                Notifier.progress("progress.3", file.getCanonicalPath());
                FileOutputStream fos = new FileOutputStream(file);
                DataOutputStream dos = new DataOutputStream(
                    new BufferedOutputStream(fos));
                try {
                    ef_file.toBinary(dos);
                    dos.flush();
                } finally {
                    // Closed in finally so the file is released even if toBinary throws; any
                    // IOException becomes a converter.4 error and a ConverterException.
                    dos.close();
                }
            } catch (IOException io) {
                Notifier.error("converter.4", ef_file_name);
                throw new ConverterException();
            }
        }
    }
   
   
    /**
     * The writer is built first; an existing read-only target stops the run before any file is
     * opened.
     */
    private void outputJCAFile(File output_path) throws Exception {
        JcaWriter jca_writer = new JcaWriter(jc_package,
            conversion_profile, export_file_manager);
       
        String jca_file_name = Names.getJcaFileName(
            jc_package.getPackageName());
        File file = new File(output_path, jca_file_name);
        if (file.isFile() && !file.canWrite()) {
            Notifier.error("converter.3", jca_file_name);
            throw new ConverterException();
        }
        PrintWriter pw = null;
        try {
            Notifier.progress("progress.3", file.getCanonicalPath());
            pw = new PrintWriter(new BufferedOutputStream(
                new FileOutputStream(file)));
            jca_writer.write(pw);
        } catch (IOException ioe) {
            Notifier.error("converter.4", jca_file_name);
            throw new ConverterException();
        } finally {
            if (pw != null) {
                // pw stays null if opening the file fails, hence the guard before closing.
                pw.close();
            }
        }
    }
   
    /**
     * Offsets are assigned first because the debug component is built from the instruction PCs.
     */
    private void outputDebugComponent(File output_path) throws Exception {
        /* Assign the JC instruction pc's */
        JcClass[] jc_classes = jc_package.getClasses();
        for (int i=0; i < jc_classes.length; i++) {
            JcClass jc_class = jc_classes[i];
            JcMethod[] jc_methods = jc_class.getMethods();
            for (int j = 0; j < jc_methods.length; j++) {
                JcMethod jc_method = jc_methods[j];
                JcInstruction code = jc_method.getCode();
                int pc=0;
                while (code != null) {
                    // Each PC is the running total of earlier instruction sizes; sizes 1, 3 and 2
                    // give PCs 0, 1 and 4. Numbering restarts at 0 for each method.
                    code.setPC(pc); 
                    pc += code.getSizeInBytes();
                    code = code.getNextInstr();
                }
            }
        }
       
        Globals.debugComp = new DebugComponent(jc_package);
        String debug_comp_name = "debug.cap";
       
        try {
            // The bytes are kept in Globals whether or not a mask file is written.
            Globals.outputDebugData = Globals.debugComp.toByteArray();
           
            // debug.msk is written only in mask mode; the name debug.cap appears only in the error
            // message.
            if (conversion_profile.mask) {
                // output debug component mask
                File file = new File(output_path, "debug.msk");
                FileOutputStream fos = new FileOutputStream(file);
               
                DataOutputStream dosMsk = new DataOutputStream(
                    new BufferedOutputStream(fos));
               
                try {
                    dosMsk.write(Globals.outputDebugData, 0, 
                        Globals.outputDebugData.length);               
                    dosMsk.flush();
                } finally {
                    dosMsk.close();
                }
                fos.close();
            }
        } catch (IOException io) {
            Notifier.error("converter.4", debug_comp_name);
            throw new ConverterException();
        }
       
    }
   
    /**
     * Called after each stage of convert to stop at the first stage that produced errors.
     */
    private void checkError() throws Exception {
        if (Notifier.getErrorCount() != 0) {
            throw new ConverterException();
        }
    }
   
   
    private void checkAidConsistency() throws Exception {
       
       
        // The first five AID bytes form the RID; an AID shorter than five bytes makes this line
        // throw ArrayIndexOutOfBoundsException.
        byte[] pAID = conversion_profile.package_profile.aid;
        byte[] pRID = {pAID[0], pAID[1], pAID[2], pAID[3], pAID[4]};
        // check for package aid in export files
        EfExportFile[] arr = export_file_manager.getExportFiles();
       
        for (int j=0; j < arr.length; j++) {
            byte[] expId = arr[j].getAID();
           
            // An export file with the package's own AID is allowed only when it is this package's
            // own earlier export file.
            if (Arrays.equals(expId, pAID)) {
                if (!arr[j].getPackageName().equals(
                    conversion_profile.package_profile.package_name)) {
                    //package aids cannot be same for 2 different packages
                    Notifier.error("binary.65");
                    throw new ConverterException();
                }
            }
        }

       
        // check for aid and install classes both
        // within package & in export files
        HashSet hs = new HashSet();
        // For each applet, in order: its AID must differ from the package AID and share its RID,
        // its install class must exist, be an applet and not be abstract, and its AID must be
        // unique within the package and absent from every loaded export file. The first failure
        // throws.
        for(int i = 0; i < conversion_profile.applets_profile.length ; i++) {
           
            byte[] aAID = conversion_profile.applets_profile[i].aid;        
            byte[] aRID = {aAID[0], aAID[1], aAID[2], aAID[3], aAID[4]};
           
            if (Arrays.equals(pAID, aAID)) {
                // Package aid and applet aid should be different
                Notifier.error("binary.53");
                throw new ConverterException();
            } else {
                if (!Arrays.equals(pRID, aRID)) {
                    // Package aid and applet aid should have same RID
                    Notifier.error("binary.52"); 
                    throw new ConverterException();
                }            
            }
           
            String aName = conversion_profile.applets_profile[i].install_class;
           
            // Looked up by the slash-form name the constructor produced.
            JcClass jcC = jc_package.getClass(aName);
           
            if (jcC == null) {
                Object[] args = { aName,
                jc_package.getPackageName().replace('/', '.') };
                Notifier.error("binary.54", args); 
                //Install class doesn't exist
                throw new ConverterException();
            } else {
                if (!jcC.isApplet()) {
                    // Not an applet
                    Object[] args = { aName };
                    Notifier.error("binary.55", args); 
                    throw new ConverterException();
                }
                else if(jcC.isAbstract()) {
                    //Abstract classes are not allowed as install_classes
                    Object[] args={aName};
                    Notifier.error("binary.67",args); 
                    throw new ConverterException();
                }
            }
           
            // check for dup aids within same package                
            String s = Strings.toHexString(aAID, ":");
            if (hs.contains(s)) { //duplicate aid in same package
                Object[] args = { s };
                Notifier.error("binary.56", args);
                throw new ConverterException();
            } else {
                hs.add(s);
            }               
           

                       
           
            // check for applet aids in Export files
            EfExportFile[] arr1 = export_file_manager.getExportFiles();
           
            // Any loaded export file, including the package's own, whose AID equals the applet AID
            // fails the run.
            for (int j=0; j < arr1.length; j++) {
                byte[] expId = arr1[j].getAID();
               
                if (Arrays.equals(expId, aAID)) {
                    // same aid as within an export file
                    Notifier.error("binary.61");
                    throw new ConverterException();
                }
            }
        }       
       
    }
   
   
}
