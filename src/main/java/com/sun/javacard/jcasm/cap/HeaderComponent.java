package com.sun.javacard.jcasm.cap;

import com.sun.javacard.converter.Converter;
import com.sun.javacard.jcasm.JCPackage;

/**
 * The Header component: u4 magic 0xDECAFFED, u1 minor and u1 major version
 * of the CAP format, u1 flags (0x01 int, 0x02 export, 0x04 applet), then the
 * package: u1 minor, u1 major, u1 AID length, AID.
 */
public class HeaderComponent extends Component {
    protected JCPackage pkg;
    protected boolean export;

    /** @param export whether the CAP file has an Export component */
    public HeaderComponent(JCPackage pkg, boolean export) {
        super(1, "Header");
        this.pkg = pkg;
        this.export = export;
    }

    public JCPackage getParentPackage() {
        return pkg;
    }

    public int dataSize() {
        return data().length;
    }

    public byte[] toByteArray() {
        return CapBytes.join(super.toByteArray(), data());
    }

    /**
     * Builds the data just to measure it, so the size always matches what toByteArray writes.
     */
    byte[] data() {
        CapBytes b = new CapBytes();
        // The u4 magic goes out as two u2 halves, high half first, giving DE CA FF ED.
        b.u2(0xDECA);
        b.u2(0xFFED);
        b.u1(Converter.CAP_MINOR_VERSION);
        b.u1(Converter.CAP_MAJOR_VERSION);
        // The flags are ORed, so a package that uses integers, has an Export component and
        // declares applets gets 0x07.
        b.u1((pkg.usesIntegers() ? 0x01 : 0) | (export ? 0x02 : 0) | (pkg.appletCount() > 0 ? 0x04 : 0));
        ImportComponent.packageInfo(b, pkg.getIdentifier());
        return b.toByteArray();
    }
}
