package com.sun.javacard.jcfile;

import com.sun.javacard.converter.AppletProfile;
import com.sun.javacard.exportfile.EfExportFile;

import java.util.Vector;

/**
 * A package converted for the card: its classes, imports, applets and
 * constant pool.
 */
public class JcPackage {
    private String package_name;
    private byte[] aid;
    private int major_version;
    private int minor_version;
    /**
     * Starts as an empty array rather than null, so getClass can search a package before
     * setClasses.
     */
    private JcClass[] classes = new JcClass[0];
    private AppletProfile[] applets;
    /** EfExportFile of each imported package; the index is the package token */
    private Vector imports = new Vector();
    private JcConstantPool constant_pool = new JcConstantPool();

    public JcPackage(String package_name, byte[] aid, int major_version, int minor_version,
                     AppletProfile[] applets) {
        this.package_name = package_name;
        this.aid = aid;
        this.major_version = major_version;
        this.minor_version = minor_version;
        // applets must not be null, because isAppletPackage and isLibraryPackage read its length.
        this.applets = applets;
    }

    /** @return the name in slash form */
    public String getPackageName() {
        return package_name;
    }

    public byte[] getAID() {
        return aid;
    }

    public int getMajorVersion() {
        return major_version;
    }

    public int getMinorVersion() {
        return minor_version;
    }

    public JcClass[] getClasses() {
        return classes;
    }

    public void setClasses(JcClass[] classes) {
        this.classes = classes;
    }

    /** @return the class of that slash name, or null */
    public JcClass getClass(String name) {
        // Linear search by exact slash name, and the first match wins.
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].getClassName().equals(name)) {
                return classes[i];
            }
        }
        return null;
    }

    public AppletProfile[] getApplets() {
        return applets;
    }

    public boolean isAppletPackage() {
        return applets.length > 0;
    }

    public boolean isLibraryPackage() {
        return applets.length == 0;
    }

    public Vector getImports() {
        return imports;
    }

    /**
     * @return the package token of the import, which is added if new
     */
    public int getImportToken(EfExportFile ef) {
        // Tokens follow first use: the first export file imported gets 0 and the next gets 1. A
        // repeat, found by equals, reuses its token.
        if (!imports.contains(ef)) {
            imports.addElement(ef);
        }
        return imports.indexOf(ef);
    }

    public JcConstantPool getConstantPool() {
        return constant_pool;
    }
}
