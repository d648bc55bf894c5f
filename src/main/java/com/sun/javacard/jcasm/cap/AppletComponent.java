package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.AppletDeclarator;
import com.sun.javacard.jcasm.JCPackage;

import java.util.Enumeration;

/**
 * The Applet component: u1 count, then per applet u1 AID length, AID and
 * u2 offset of its install method in the Method component.
 */
public class AppletComponent extends Component {
    protected JCPackage pkg;

    public AppletComponent(JCPackage pkg) {
        super(3, "Applet");
        this.pkg = pkg;
    }

    /**
     * The data is built again only to measure it, so the size always matches what toByteArray
     * writes.
     */
    public int dataSize() {
        return data().length;
    }

    public byte[] toByteArray() {
        return CapBytes.join(super.toByteArray(), data());
    }

    byte[] data() {
        CapBytes b = new CapBytes();
        // The count is one byte, so only its low 8 bits are kept.
        b.u1(pkg.appletCount());
        for (Enumeration e = pkg.appletElements(); e.hasMoreElements(); ) {
            AppletDeclarator a = (AppletDeclarator) e.nextElement();
            byte[] aid = a.getAid().toByteArray();
            b.u1(aid.length);
            b.writeBytes(aid);
            // The install method was set by CapLinker.link, so the package must be linked first.
            b.u2(a.resolve().getRelocAddr());
        }
        return b.toByteArray();
    }
}
