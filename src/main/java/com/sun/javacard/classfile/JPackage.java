package com.sun.javacard.classfile;

import com.sun.javacard.converter.util.Notifier;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The class files of the package being converted.
 */
public class JPackage
{
    private String package_name;
    /**
     * Holds JClassFile objects in read order until resolve replaces it with the filtered, sorted
     * list.
     */
    private Vector classes = new Vector();

    /**
     * package_name is in slash form, as a/b.
     */
    public JPackage(String package_name) {
        this.package_name = package_name;
    }

    /**
     * Reads each class file; names are not known until resolve runs.
     */
    public void parse(String[] class_files) throws IOException {
        // Each stream is closed even when parse throws. The first failing file stops the loop, and
        // classes read before it stay in the list.
        for (int i = 0; i < class_files.length; i++) {
            DataInputStream dis = new DataInputStream(
                new BufferedInputStream(new FileInputStream(class_files[i])));
            try {
                JClassFile class_file = new JClassFile();
                class_file.parse(dis);
                classes.addElement(class_file);
            } finally {
                dis.close();
            }
        }
    }

    /**
     * Resolves every class, reports (conversion.1) and drops those that are not directly in the
     * package, and sorts the rest by name.
     */
    public void resolve() {
        Vector sorted = new Vector();
        for (int i = 0; i < classes.size(); i++) {
            JClassFile class_file = (JClassFile) classes.elementAt(i);
            class_file.resolve();
            String name = class_file.getClassName();
            // The package part of the name: a/b/C gives a/b. A class with no slash gives the empty
            // string.
            String pkg = name.substring(0, Math.max(name.lastIndexOf('/'), 0));
            if (!pkg.equals(package_name)) {
                Notifier.error("conversion.1", new String[] {
                    name.replace('/', '.'), package_name.replace('/', '.') });
                continue;
            }
            // Insertion sort by String.compareTo. The loop stops at the first entry not below
            // name, so a duplicate name goes before the one already there.
            int at = 0;
            while (at < sorted.size()
                   && ((JClassFile) sorted.elementAt(at)).getClassName().compareTo(name) < 0) {
                at++;
            }
            sorted.insertElementAt(class_file, at);
        }
        classes = sorted;
    }

    /** sorted by class name once resolve has run */
    public JClassFile[] getClasses() {
        JClassFile[] result = new JClassFile[classes.size()];
        classes.copyInto(result);
        return result;
    }

    public String getPackageName() {
        return package_name;
    }
}
