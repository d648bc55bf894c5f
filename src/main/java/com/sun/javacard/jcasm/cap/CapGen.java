package com.sun.javacard.jcasm.cap;

import com.sun.javacard.exportfile.ExportFileManager;
import com.sun.javacard.jcasm.Globals;
import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCPackage;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

/**
 * Builds the components of a linked package and writes them as a CAP file.
 */
public class CapGen {
    /**
     * the export files of the imported packages, for the Descriptor
     * component; set by the converter. Without them the CAP file has no
     * Descriptor component.
     */
    public static ExportFileManager exportFiles;

    protected JCPackage pkg;
    protected ImportComponent imports;

    public CapGen(JCPackage pkg) {
        this.pkg = pkg;
        imports = new ImportComponent(pkg);
    }

    public ImportComponent getImportComponent() {
        return imports;
    }

    /**
     * Writes the CAP file unless making the components reported errors.
     */
    public void gen(File file) throws IOException {
        ConstantPoolComponent constantPool = new ConstantPoolComponent(pkg);
        ClassComponent classes = new ClassComponent(pkg);
        MethodComponent methods = new MethodComponent(pkg);
        StaticFieldComponent statics = new StaticFieldComponent(pkg);
        ExportComponent export = new ExportComponent(pkg);
        // The output mode is static and shared by all Export components; 0 makes the offsets
        // component offsets, not mask references.
        ExportComponent.setOutputMode(0);
        // Statics and export are filled before the Directory reads their sizes.
        for (Enumeration e = pkg.classElements(); e.hasMoreElements(); ) {
            JCClass c = (JCClass) e.nextElement();
            statics.add(c);
            export.add(c);
        }
        // With no exported class there is no Export component, and the header is told so.
        if (export.getClassCount() == 0) {
            export = null;
        }
        ReferenceLocationComponent refs = new ReferenceLocationComponent(methods);
        DescriptorComponent descriptor =
            exportFiles == null ? null : new DescriptorComponent(pkg, methods, exportFiles);
        AppletComponent applet = pkg.appletCount() == 0 ? null : new AppletComponent(pkg);
        HeaderComponent header = new HeaderComponent(pkg, export != null);
        // The index is tag - 1. Index 1, the Directory itself, stays null; DirectoryComponent
        // writes its own size there.
        Component[] all = { header, null, applet, imports, constantPool, classes, methods, statics,
                            refs, export, descriptor };
        DirectoryComponent directory = new DirectoryComponent(pkg, all, statics);
        // The components are built even after reported errors, but then nothing is written.
        if (Globals.errors == 0) {
            new CapWriter(file, pkg.getName()).publish(header, directory, applet, imports, constantPool,
                classes, methods, statics, refs, export, descriptor, Globals.debugComp);
        }
    }
}
