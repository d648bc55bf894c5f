package com.sun.javacard.converter;

import java.io.File;

/**
 * What one conversion is asked to do, as given on the command line.
 */
public class ConversionProfile {
    /** output bits */
    public static final int OUTPUT_CAP = 1, OUTPUT_EXP = 2, OUTPUT_JCA = 4;

    public PackageProfile package_profile = new PackageProfile();
    public AppletProfile[] applets_profile = new AppletProfile[0];
    /** the class files of the package */
    public String[] classes = new String[0];
    /** directories searched for the export files of imported packages */
    public String[] export_path = new String[0];
    public String output_dir = ".";
    public int output = OUTPUT_CAP;
    public boolean this_exp_provided;
    public boolean packageUpgrade;
    public boolean debug;
    public boolean mask;
    public boolean noVerify;

    /**
     * @return the directory the package's output files go to:
     * <code>output_dir/package/path/javacard</code>
     */
    public File getFullOutputPath() {
        return new File(output_dir, package_profile.package_name.replace('/', File.separatorChar)
                        + File.separatorChar + "javacard");
    }
}
