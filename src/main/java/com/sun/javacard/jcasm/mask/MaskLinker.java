/*
 * Resolves the cross references of every package in a mask, in a fixed order of passes. link
 * builds the static AID table, checks the imports against it, and returns early when
 * Globals.errors is non-zero after that check. Next it resolves superclasses and superinterfaces
 * of every class in every package, before any constant pool entry. Then, for each package, it
 * resolves the constant pool, sets instance bases, fills the public and package method tables, and
 * binds each applet to its static install method. resolve stores its result on the Info, so an
 * entry reached from several passes is looked up once.
 */
package com.sun.javacard.jcasm.mask;

import com.sun.javacard.jcasm.AppletDeclarator;
import com.sun.javacard.jcasm.Field;
import com.sun.javacard.jcasm.Globals;
import com.sun.javacard.jcasm.Info;
import com.sun.javacard.jcasm.InterfaceTable;
import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCMethod;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Member;
import com.sun.javacard.jcasm.MethodTable;
import com.sun.javacard.jcasm.Msg;
import com.sun.javacard.jcasm.PackageIdentifier;
import com.sun.javacard.jcasm.SuperInterface;

import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Links the packages of a mask with each other: imports by AID, every constant pool entry,
 * superclasses and superinterfaces, instance bases, method tables, interface tables and the
 * install methods of the applets. Errors go through Msg.error.
 */
public class MaskLinker {
    /** PackageIdentifier (by AID) to JCPackage */
    static Hashtable packages;

    public static void link(RomMask mask) {
        // Rebuilt on each call to link; linkImports and findClass look packages up here by
        // PackageIdentifier, so it must be complete before either of them runs.
        packages = new Hashtable();
        for (Enumeration e = mask.packageElements(); e.hasMoreElements();) {
            JCPackage p = (JCPackage) e.nextElement();
            packages.put(p.getIdentifier(), p);
        }
        for (Enumeration e = mask.packageElements(); e.hasMoreElements();) {
            linkImports((JCPackage) e.nextElement());
        }
        // With a missing import, findClass returns null for the external entries that use it, so
        // continuing would only repeat that failure as unresolved entries.
        if (Globals.errors > 0) {
            return;
        }
        // supers first: member lookups walk up the chain
        for (Enumeration e = mask.packageElements(); e.hasMoreElements();) {
            JCPackage p = (JCPackage) e.nextElement();
            for (Enumeration c = p.classElements(); c.hasMoreElements();) {
                linkSupers((JCClass) c.nextElement());
            }
        }
        for (Enumeration e = mask.packageElements(); e.hasMoreElements();) {
            JCPackage p = (JCPackage) e.nextElement();
            for (Enumeration c = p.constantElements(); c.hasMoreElements();) {
                // Entries that linkSupers already resolved return their stored result here.
                resolve((Info) c.nextElement());
            }
            for (Enumeration c = p.classElements(); c.hasMoreElements();) {
                JCClass cls = (JCClass) c.nextElement();
                // instanceBase walks the whole superclass chain, which the pass above has linked
                // across all packages, including superclasses in other packages.
                cls.setInstanceBase(instanceBase(cls));
                linkTable(cls, cls.publicMethodTable, true);
                linkTable(cls, cls.packageMethodTable, false);
            }
            for (Enumeration a = p.appletElements(); a.hasMoreElements();) {
                AppletDeclarator ad = (AppletDeclarator) a.nextElement();
                // The applet is found by its class name in the package's own symbol table; the
                // descriptor ([BSB)V is install(byte[], short, byte) returning void.
                JCClass cls = (JCClass) p.symbolTable.get(ad.getName());
                JCMethod install = cls == null ? null : cls.getMethod("install", "([BSB)V");
                // One error covers three cases: the class is not found, it has no such method, or
                // the method is not static.
                if (install == null || !install.isStatic()) {
                    error("maskLinker.5", ad.getName());
                } else {
                    ad.setResolved(install);
                }
            }
        }
    }

    /** Checks that every import is in the mask, in a version the importer can use. */
    static void linkImports(JCPackage p) {
        // Major versions must match exactly, and the mask's minor version must be at least the
        // requested one. For example, an import of 1.2 is met by 1.3 but fails against 1.1 or 2.0.
        for (Enumeration e = p.importElements(); e.hasMoreElements();) {
            PackageIdentifier id = (PackageIdentifier) e.nextElement();
            JCPackage imported = (JCPackage) packages.get(id);
            if (imported == null) {
                Object[] args = { p.getName(), id.toString() };
                Msg.error("maskLinker.1", args);
            } else if (imported.getIdentifier().getMajorVersion() != id.getMajorVersion()
                    || imported.getIdentifier().getMinorVersion() < id.getMinorVersion()) {
                Object[] args = { p.getName(), id.toString(), imported.getIdentifier().toString() };
                Msg.error("maskLinker.2", args);
            }
        }
    }

    /**
     * resolve returns null after reporting an error, so a failed reference stores null as the
     * superclass or resolved interface.
     */
    static void linkSupers(JCClass c) {
        Info sup = c.getSuperClassInfo();
        if (sup != null) {
            c.setSuperClass((JCClass) resolve(sup));
        }
        for (Enumeration e = c.superInterfaceVector.elements(); e.hasMoreElements();) {
            SuperInterface si = (SuperInterface) e.nextElement();
            si.setResolved((JCClass) resolve(si.getInterface()));
        }
        for (Enumeration e = c.interfaceVector.elements(); e.hasMoreElements();) {
            InterfaceTable it = (InterfaceTable) e.nextElement();
            it.setResolved((JCClass) resolve(it.getInterface()));
        }
    }

    /** @return the instance field cells of the superclasses of c */
    static int instanceBase(JCClass c) {
        // Only the superclasses are summed, not c itself. For example, if A has 2 cells, B extends
        // A with 3, and C extends B, then C's base is 5 and B's is 2.
        int base = 0;
        for (JCClass s = c.getSuperClass(); s != null; s = s.getSuperClass()) {
            base += s.getInstanceSize();
        }
        return base;
    }

    /**
     * Finds the method of each entry of a method table: the class's own, or the one it inherits.
     * A package table takes methods of the class's own package only.
     */
    static void linkTable(JCClass c, MethodTable table, boolean isPublic) {
        // Each signature is name followed by descriptor. For example,
        // "equals(Ljava/lang/Object;)Z" splits at the '(' into "equals" and
        // "(Ljava/lang/Object;)Z".
        Vector methods = new Vector();
        for (Enumeration e = table.getSignatures().elements(); e.hasMoreElements();) {
            String sig = (String) e.nextElement();
            int paren = sig.indexOf('(');
            JCMethod m = null;
            for (JCClass s = c; m == null && s != null; s = s.getSuperClass()) {
                // A package table skips superclasses from other packages but keeps climbing past
                // them, so a same-package ancestor above a foreign one can still supply the
                // method.
                if (isPublic || s.getParentPackage() == c.getParentPackage()) {
                    m = virtualMethod(s, sig.substring(0, paren), sig.substring(paren), -1);
                }
            }
            // An unfound signature is reported and adds nothing to methods.
            if (m == null) {
                error("maskLinker.4", c.getName() + "." + sig);
            } else {
                methods.addElement(m);
            }
        }
        table.setMethods(methods);
    }

    /**
     * Resolves a constant pool entry (or a class reference) once and returns what it names, or
     * null after an error.
     */
    static Member resolve(Info info) {
        // A second call returns the stored result without searching again.
        if (info.isResolved()) {
            return info.resolve();
        }
        JCClass c = findClass(info);
        // For CLASS_REF the class itself is the result; a null class falls through to the error
        // below.
        Member m = c;
        if (c != null) {
            switch (info.getType()) {
            case Info.CLASS_REF:
                break;
            case Info.INSTANCE_FIELD_REF:
            case Info.STATIC_FIELD_REF:
                // tokens are the declaring class's; a name may be inherited
                m = findField(c, info, info.getType() == Info.STATIC_FIELD_REF);
                // External field references are matched by token in the named class only; the
                // superclass walk is for internal references by name.
                for (JCClass s = c.getSuperClass(); m == null && s != null && !info.isExternal();
                        s = s.getSuperClass()) {
                    m = findField(s, info, info.getType() == Info.STATIC_FIELD_REF);
                }
                break;
            case Info.VIRTUAL_METHOD_REF:
            case Info.SUPER_METHOD_REF:
                // a super call runs the implementation the named class has or inherits
                m = null;
                // A virtual reference takes the first declaration up the chain, even an abstract
                // one. A super reference skips abstract ones until a concrete body is found.
                for (JCClass s = c; m == null && s != null; s = s.getSuperClass()) {
                    JCMethod v = info.isExternal()
                        ? virtualMethod(s, null, info.getDescriptor(), info.getMemberToken())
                        : virtualMethod(s, info.getMemberName(), info.getDescriptor(), -1);
                    if (v != null
                            && (info.getType() == Info.VIRTUAL_METHOD_REF || !v.isAbstract())) {
                        m = v;
                    }
                }
                break;
            default:
                // The remaining kinds are static methods and constructors: by export token in the
                // named class when external, otherwise by name and descriptor up the chain.
                if (info.isExternal()) {
                    m = staticMethod(c, info.getMemberToken(), info.getDescriptor());
                    break;
                }
                m = null;
                for (JCClass s = c; m == null && s != null; s = s.getSuperClass()) {
                    m = s.getMethod(info.getMemberName(), info.getDescriptor());
                }
            }
        }
        if (m == null) {
            // The package name leads the message so the failing importer can be told apart.
            error("maskLinker.3", info.getPackage().getName() + ": " + info);
        } else {
            info.setResolved(m);
        }
        return m;
    }

    /** @return the class an entry names, in its own package or an imported one */
    static JCClass findClass(Info info) {
        // Internal entries name the class directly. External ones give a package token that
        // indexes the importer's import list and a class token to match in that package.
        JCPackage p = info.getPackage();
        if (!info.isExternal()) {
            return (JCClass) p.symbolTable.get(info.getClassName());
        }
        // A token past the end of the import list gives null and, through resolve, an error.
        if (info.getPackageToken() >= p.importCount()) {
            return null;
        }
        JCPackage imported = (JCPackage) packages.get(p.getImport(info.getPackageToken()));
        if (imported == null) {
            return null;
        }
        for (Enumeration e = imported.classElements(); e.hasMoreElements();) {
            JCClass c = (JCClass) e.nextElement();
            if (c.getToken() == info.getClassToken()) {
                return c;
            }
        }
        return null;
    }

    static Field findField(JCClass c, Info info, boolean isStatic) {
        if (!info.isExternal()) {
            // Found by name, but rejected when its static-ness does not match the reference kind,
            // for example a static field named by an instance field reference.
            Field f = (Field) c.fieldSymbolTable.get(info.getMemberName());
            return f != null && Modifier.isStatic(f.getAttributes()) == isStatic ? f : null;
        }
        for (Enumeration e = c.fieldElements(); e.hasMoreElements();) {
            Field f = (Field) e.nextElement();
            // Fields with no field identifier carry no token and are never matched externally.
            if (Modifier.isStatic(f.getAttributes()) == isStatic && f.getFieldIdentifier() != null
                    && f.getFieldIdentifier().getFieldToken() == info.getMemberToken()) {
                return f;
            }
        }
        return null;
    }

    /**
     * @return the virtual method of c by name and descriptor, or (name null) by public token and
     *         descriptor; null when c declares none
     */
    static JCMethod virtualMethod(JCClass c, String name, String descriptor, int token) {
        for (Enumeration e = c.methodElements(); e.hasMoreElements();) {
            JCMethod m = (JCMethod) e.nextElement();
            int mod = m.getAttributes();
            // Static methods, private methods and constructors never take part in virtual
            // dispatch.
            if (m.isStatic() || Modifier.isPrivate(mod) || m.getName().equals("<init>")) {
                continue;
            }
            // By token, only public or protected methods match, since package-private methods are
            // not exported. A null descriptor skips the descriptor check.
            if (name != null ? m.getName().equals(name) && m.getDescriptor().equals(descriptor)
                    : m.getToken() == token && (Modifier.isPublic(mod) || Modifier.isProtected(mod))
                            && (descriptor == null || m.getDescriptor().equals(descriptor))) {
                return m;
            }
        }
        return null;
    }

    /** @return the static method or constructor of c with an export token */
    static JCMethod staticMethod(JCClass c, int token, String descriptor) {
        for (Enumeration e = c.methodElements(); e.hasMoreElements();) {
            JCMethod m = (JCMethod) e.nextElement();
            // Constructors are included because they are matched by export token like static
            // methods; private ones are excluded.
            if ((m.isStatic() || m.getName().equals("<init>")) && m.getToken() == token
                    && !Modifier.isPrivate(m.getAttributes())
                    && (descriptor == null || m.getDescriptor().equals(descriptor))) {
                return m;
            }
        }
        return null;
    }

    static void error(String key, String what) {
        // Wraps the single argument in the array Msg.error expects.
        Object[] args = { what };
        Msg.error(key, args);
    }
}
