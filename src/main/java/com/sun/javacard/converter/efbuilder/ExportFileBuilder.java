/*
 * Builds the export file model of a converted card package. For each class that counts as an API
 * element, it creates an EfClass in the export file's shared constant pool. Public and protected
 * fields are added, along with public or protected static methods and constructors. Then every
 * filled slot of the class's public method table is added, using the slot index as the method
 * token. build reads the package and returns the finished EfExportFile.
 */
package com.sun.javacard.converter.efbuilder;

import com.sun.javacard.basicstructure.MethodDefinition;
import com.sun.javacard.converter.ConversionProfile;
import com.sun.javacard.exportfile.EfClass;
import com.sun.javacard.exportfile.EfConstantPool;
import com.sun.javacard.exportfile.EfExportFile;
import com.sun.javacard.exportfile.EfField;
import com.sun.javacard.exportfile.EfMethod;
import com.sun.javacard.jcfile.JcClass;
import com.sun.javacard.jcfile.JcField;
import com.sun.javacard.jcfile.JcMethod;
import com.sun.javacard.jcfile.JcPackage;

/**
 * Builds the export file of a card package: its API elements (the public
 * classes of a library package, the public shareable interfaces of an
 * applet package) with their public and protected fields and methods. A
 * class lists its whole public method table, inherited methods included,
 * so that an importing package finds every virtual token in one class.
 */
public class ExportFileBuilder {
    /**
     * Added to a class's exported flags when the class is a shareable type; it does not overlap
     * the bits kept by the 0x0611 mask below.
     */
    static final int ACC_SHAREABLE = 0x0800;

    private JcPackage jc_package;

    public ExportFileBuilder(JcPackage jc_package, ConversionProfile profile) {
        this.jc_package = jc_package;
    }

    public EfExportFile build() {
        // The last argument marks a library package with 1 and any other package with 0.
        EfExportFile ef = new EfExportFile(jc_package.getPackageName(), jc_package.getAID(),
                                           jc_package.getMajorVersion(), jc_package.getMinorVersion(),
                                           jc_package.isLibraryPackage() ? 1 : 0);
        EfConstantPool cp = ef.getConstantPool();
        JcClass[] classes = jc_package.getClasses();
        for (int i = 0; i < classes.length; i++) {
            JcClass c = classes[i];
            if (!c.isAPIElement(jc_package)) {
                continue;
            }
            // 0x0611 keeps only the public, final, interface and abstract bits of the Java flags:
            // a public abstract class with flags 0x0421 exports 0x0401.
            EfClass efc = new EfClass(cp, c.getClassName(), c.getClassToken(),
                                      (c.getAccessFlags() & 0x0611) | (c.isShareableType() ? ACC_SHAREABLE : 0),
                                      c.getPublicSuperClasses(), c.getPublicSuperInterfaces());
            JcField[] fields = c.getFields();
            for (int j = 0; j < fields.length; j++) {
                JcField f = fields[j];
                if (f.isPublic() || f.isProtected()) {
                    // Only a constant field carries its value; other fields pass null.
                    efc.addField(new EfField(cp, f.getFieldName(), f.getFieldDescriptor(), f.getFieldToken(),
                                             f.getAccessFlags(), f.isConstant() ? f.getConstantValue() : null));
                }
            }
            JcMethod[] methods = c.getMethods();
            for (int j = 0; j < methods.length; j++) {
                JcMethod m = methods[j];
                // Instance methods are skipped here; the public method table loop below adds them
                // with their virtual tokens.
                if ((m.isPublic() || m.isProtected()) && (m.isStatic() || m.getMethodName().equals("<init>"))) {
                    efc.addMethod(new EfMethod(cp, m.getMethodName(), m.getMethodDescriptor(),
                                               m.getMethodToken(), m.getAccessFlags()));
                }
            }
            // The index j is the virtual token, so empty slots are skipped without shifting the
            // others: slots 0 and 2 filled with slot 1 null give tokens 0 and 2.
            MethodDefinition[] table = c.getPublicMethodTable().getMethods();
            for (int j = 0; j < table.length; j++) {
                if (table[j] != null) {
                    efc.addMethod(new EfMethod(cp, table[j].getMethodName(), table[j].getMethodDescriptor(),
                                               j, table[j].getAccessFlags()));
                }
            }
            ef.addClass(efc);
        }
        return ef;
    }
}
