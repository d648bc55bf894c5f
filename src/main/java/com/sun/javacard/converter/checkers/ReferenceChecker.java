package com.sun.javacard.converter.checkers;

import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.exportfile.ExportFileManager;
import com.sun.javacard.jcfile.JcConstant;
import com.sun.javacard.jcfile.JcConstantPool;
import com.sun.javacard.jcfile.JcPackage;

/**
 * Checks that every reference to another package names a class and member
 * that its export file holds. When only the export file is made, the code's
 * references do not matter.
 */
public class ReferenceChecker {
    private JcPackage jc_package;
    private boolean export_only;

    public ReferenceChecker(JcPackage jc_package, ExportFileManager efm, boolean export_only) {
        this.jc_package = jc_package;
        this.export_only = export_only;
    }

    public void check() {
        if (export_only) {
            return;
        }
        JcConstantPool cp = jc_package.getConstantPool();
        for (int i = 0; i < cp.size(); i++) {
            JcConstant c = cp.getConstant(i);
            if (!c.isResolved() && c.getPackageToken() >= 0) {
                String member = c.getName() == null ? "" : "." + c.getName()
                    + (c.getTag() == JcConstant.INSTANCE_FIELD_REF || c.getTag() == JcConstant.STATIC_FIELD_REF
                       ? "" : c.getDescriptor());
                Notifier.error("reference.1", c.getClassName().replace('/', '.') + member);
            }
        }
    }
}
