package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.JCPackage;

/**
 * The Directory component (CAP 2.1): u2 size of each component of tags 1
 * to 11 (0 when absent), u2 static field image size, u2 array init count,
 * u2 array init size, u1 import count, u1 applet count, u1 custom
 * component count (0).
 */
public class DirectoryComponent extends Component {
    protected Component[] components;
    protected StaticFieldComponent statics;
    protected JCPackage pkg;

    /**
     * @param components the other components by tag (index tag - 1), null
     * when absent
     */
    public DirectoryComponent(JCPackage pkg, Component[] components, StaticFieldComponent statics) {
        super(2, "Directory");
        this.pkg = pkg;
        this.components = components;
        this.statics = statics;
    }

    public int dataSize() {
        // 11 u2 sizes, 3 u2 static values, 3 u1 counts: 22 + 6 + 3 = 31 bytes.
        return 2 * 11 + 6 + 3;
    }

    public byte[] toByteArray() {
        CapBytes b = new CapBytes();
        for (int i = 0; i < 11; i++) {
            // Index 1 is this component, which gives its own size.
            b.u2(i == 1 ? dataSize() : components[i] == null ? 0 : components[i].dataSize());
        }
        b.u2(statics.getImageSize());
        // The array init count is the number of entries in segment 1.
        b.u2(statics.getSegment(1).size());
        b.u2(statics.getArrayInitSize());
        b.u1(pkg.importCount());
        b.u1(pkg.appletCount());
        b.u1(0);
        return CapBytes.join(super.toByteArray(), b.toByteArray());
    }
}
