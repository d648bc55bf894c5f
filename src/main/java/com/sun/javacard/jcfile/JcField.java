package com.sun.javacard.jcfile;

import com.sun.javacard.basicstructure.FieldDefinition;
import com.sun.javacard.classfile.JField;

/**
 * A field of a card class, with its token and, for a static field, its
 * initial value: a primitive value, or the elements of an array.
 */
public class JcField extends FieldDefinition {
    private Integer constant_value;
    private Integer initial_value;
    private int[] array_value;

    public JcField(JField field) {
        access_flags = field.getAccessFlags();
        field_name = field.getFieldName();
        descriptor = field.getFieldDescriptor();
        // The value may be null. A ConstantValue alone does not make the field constant; see
        // isConstant.
        constant_value = field.getConstantValue();
    }

    /**
     * @return true for a static final primitive with a ConstantValue: a
     * compile-time constant, which takes no room in the static image
     */
    public boolean isConstant() {
        // All three conditions are needed: a ConstantValue on a non-static or non-final field does
        // not count.
        return isStatic() && isFinal() && constant_value != null;
    }

    /** @return the ConstantValue, or null */
    public Integer getConstantValue() {
        return constant_value;
    }

    /** @return the primitive value <clinit> stores, or null */
    public Integer getInitialValue() {
        return initial_value;
    }

    public void setInitialValue(Integer value) {
        initial_value = value;
    }

    /** @return the elements of the array <clinit> stores, or null */
    public int[] getArrayValue() {
        return array_value;
    }

    public void setArrayValue(int[] values) {
        array_value = values;
    }

    /** @return true for a field of a class or array type */
    public boolean isReference() {
        // Reads the first character of the descriptor, so the descriptor must not be empty.
        // Primitives such as "S" give false.
        char c = descriptor.charAt(0);
        return c == 'L' || c == '[';
    }
}
