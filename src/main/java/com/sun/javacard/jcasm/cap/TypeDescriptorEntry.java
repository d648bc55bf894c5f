package com.sun.javacard.jcasm.cap;

/**
 * A type descriptor of the Descriptor component: u1 nibble count, then the
 * nibbles two a byte (a last odd one padded with 0): 1 void, 2 boolean,
 * 3 byte, 4 short, 5 int, 6 reference, 0xA-0xD arrays of boolean, byte,
 * short, int, 0xE array of references; a reference is followed by the 4
 * nibbles of its class_ref.
 */
public class TypeDescriptorEntry {
    protected byte[] data;

    /**
     * @param descriptor a field type or method descriptor
     * @param classes gives the class_ref of the classes named
     */
    public TypeDescriptorEntry(String descriptor, DescriptorComponent classes) {
        // Each nibble is held as one char until it is packed.
        StringBuffer nibbles = new StringBuffer();
        for (int i = 0; i < descriptor.length(); i++) {
            char c = descriptor.charAt(i);
            boolean array = c == '[';
            if (array) {
                // The element type follows '[', and arrays add 8: "[S" gives 4 + 8 = 0xC.
                c = descriptor.charAt(++i);
            }
            // The position in "VZBSIL" plus 1 gives 1 to 6. Parentheses give 0 and are skipped.
            int code = "VZBSIL".indexOf(c) + 1;
            if (code == 0) {
                continue; // ( and )
            }
            nibbles.append((char) (array ? code + 8 : code));
            if (c == 'L') {
                int end = descriptor.indexOf(';', i);
                int ref = classes.classRef(descriptor.substring(i + 1, end));
                // The four nibbles of the class_ref, high first.
                for (int k = 12; k >= 0; k -= 4) {
                    nibbles.append((char) (ref >> k & 0xF));
                }
                // The loop's i++ then moves past the ';'.
                i = end;
            }
        }
        // "(S)V" gives nibbles 4, 1 and data 02 41. Three nibbles would take 2 bytes, the last low
        // nibble left 0.
        data = new byte[1 + (nibbles.length() + 1) / 2];
        data[0] = (byte) nibbles.length();
        for (int i = 0; i < nibbles.length(); i++) {
            // An even nibble goes in the high half of its byte.
            data[1 + i / 2] |= (byte) (nibbles.charAt(i) << (i % 2 == 0 ? 4 : 0));
        }
    }

    public byte[] getData() {
        return data;
    }
}
