package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.Aid;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.PackageIdentifier;

import java.util.Enumeration;

/**
 * The Import component: u1 count, then per imported package (its index is
 * its package token) u1 minor, u1 major, u1 AID length, AID.
 */
public class ImportComponent extends Component {
    protected JCPackage pkg;

    public ImportComponent(JCPackage pkg) {
        super(4, "Import");
        this.pkg = pkg;
    }

    /** @return the AID of the package of this token */
    public Aid getImportedPackageAid(int packageToken) {
        return pkg.getImport(packageToken).getAid();
    }

    public int dataSize() {
        return data().length;
    }

    public byte[] toByteArray() {
        return CapBytes.join(super.toByteArray(), data());
    }

    byte[] data() {
        CapBytes b = new CapBytes();
        // The count is one byte. Entries must come out in token order, since an entry's index is
        // its package token.
        b.u1(pkg.importCount());
        for (Enumeration e = pkg.importElements(); e.hasMoreElements(); ) {
            packageInfo(b, (PackageIdentifier) e.nextElement());
        }
        return b.toByteArray();
    }

    /**
     * Also writes the package of the Header component. Minor comes before major; a 5-byte AID
     * takes 8 bytes in all.
     */
    static void packageInfo(CapBytes b, PackageIdentifier p) {
        byte[] aid = p.getAid().toByteArray();
        b.u1(p.getMinorVersion());
        b.u1(p.getMajorVersion());
        b.u1(aid.length);
        b.writeBytes(aid);
    }
}
