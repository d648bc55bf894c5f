package com.sun.javacard.jcfile.instructions;

import com.sun.javacard.jcfile.JcConstant;

import java.util.Hashtable;

/**
 * One instruction of a method's card bytecode, in a linked list.
 * <p>
 * The opcode table here is the one definition of the card instruction set
 * (mnemonic, opcode, operand sizes) for the converter and the assembler.
 */
public class JcInstruction {

    /**
     * Mnemonic and operand bytes of each opcode; "" for an unused opcode.
     * Operand letters: b one byte, s two bytes, i four bytes; the switches
     * have variable operands.
     */
    static final String[][] TABLE = {
        {"nop", ""}, {"aconst_null", ""}, {"sconst_m1", ""}, {"sconst_0", ""},
        {"sconst_1", ""}, {"sconst_2", ""}, {"sconst_3", ""}, {"sconst_4", ""},
        {"sconst_5", ""}, {"iconst_m1", ""}, {"iconst_0", ""}, {"iconst_1", ""},
        {"iconst_2", ""}, {"iconst_3", ""}, {"iconst_4", ""}, {"iconst_5", ""},
        {"bspush", "b"}, {"sspush", "s"}, {"bipush", "b"}, {"sipush", "s"},
        {"iipush", "i"}, {"aload", "b"}, {"sload", "b"}, {"iload", "b"},
        {"aload_0", ""}, {"aload_1", ""}, {"aload_2", ""}, {"aload_3", ""},
        {"sload_0", ""}, {"sload_1", ""}, {"sload_2", ""}, {"sload_3", ""},
        {"iload_0", ""}, {"iload_1", ""}, {"iload_2", ""}, {"iload_3", ""},
        {"aaload", ""}, {"baload", ""}, {"saload", ""}, {"iaload", ""},
        {"astore", "b"}, {"sstore", "b"}, {"istore", "b"}, {"astore_0", ""},
        {"astore_1", ""}, {"astore_2", ""}, {"astore_3", ""}, {"sstore_0", ""},
        {"sstore_1", ""}, {"sstore_2", ""}, {"sstore_3", ""}, {"istore_0", ""},
        {"istore_1", ""}, {"istore_2", ""}, {"istore_3", ""}, {"aastore", ""},
        {"bastore", ""}, {"sastore", ""}, {"iastore", ""}, {"pop", ""},
        {"pop2", ""}, {"dup", ""}, {"dup2", ""}, {"dup_x", "b"},
        {"swap_x", "b"}, {"sadd", ""}, {"iadd", ""}, {"ssub", ""},
        {"isub", ""}, {"smul", ""}, {"imul", ""}, {"sdiv", ""},
        {"idiv", ""}, {"srem", ""}, {"irem", ""}, {"sneg", ""},
        {"ineg", ""}, {"sshl", ""}, {"ishl", ""}, {"sshr", ""},
        {"ishr", ""}, {"sushr", ""}, {"iushr", ""}, {"sand", ""},
        {"iand", ""}, {"sor", ""}, {"ior", ""}, {"sxor", ""},
        {"ixor", ""}, {"sinc", "bb"}, {"iinc", "bb"}, {"s2b", ""},
        {"s2i", ""}, {"i2b", ""}, {"i2s", ""}, {"icmp", ""},
        {"ifeq", "b"}, {"ifne", "b"}, {"iflt", "b"}, {"ifge", "b"},
        {"ifgt", "b"}, {"ifle", "b"}, {"ifnull", "b"}, {"ifnonnull", "b"},
        {"if_acmpeq", "b"}, {"if_acmpne", "b"}, {"if_scmpeq", "b"}, {"if_scmpne", "b"},
        {"if_scmplt", "b"}, {"if_scmpge", "b"}, {"if_scmpgt", "b"}, {"if_scmple", "b"},
        {"goto", "b"}, {"jsr", "s"}, {"ret", "b"}, {"stableswitch", "*"},
        {"itableswitch", "*"}, {"slookupswitch", "*"}, {"ilookupswitch", "*"}, {"areturn", ""},
        {"sreturn", ""}, {"ireturn", ""}, {"return", ""}, {"getstatic_a", "s"},
        {"getstatic_b", "s"}, {"getstatic_s", "s"}, {"getstatic_i", "s"}, {"putstatic_a", "s"},
        {"putstatic_b", "s"}, {"putstatic_s", "s"}, {"putstatic_i", "s"}, {"getfield_a", "b"},
        {"getfield_b", "b"}, {"getfield_s", "b"}, {"getfield_i", "b"}, {"putfield_a", "b"},
        {"putfield_b", "b"}, {"putfield_s", "b"}, {"putfield_i", "b"}, {"invokevirtual", "s"},
        {"invokespecial", "s"}, {"invokestatic", "s"}, {"invokeinterface", "bsb"}, {"new", "s"},
        {"newarray", "b"}, {"anewarray", "s"}, {"arraylength", ""}, {"athrow", ""},
        {"checkcast", "bs"}, {"instanceof", "bs"}, {"sinc_w", "bs"}, {"iinc_w", "bs"},
        {"ifeq_w", "s"}, {"ifne_w", "s"}, {"iflt_w", "s"}, {"ifge_w", "s"},
        {"ifgt_w", "s"}, {"ifle_w", "s"}, {"ifnull_w", "s"}, {"ifnonnull_w", "s"},
        {"if_acmpeq_w", "s"}, {"if_acmpne_w", "s"}, {"if_scmpeq_w", "s"}, {"if_scmpne_w", "s"},
        {"if_scmplt_w", "s"}, {"if_scmpge_w", "s"}, {"if_scmpgt_w", "s"}, {"if_scmple_w", "s"},
        {"goto_w", "s"}, {"getfield_a_w", "s"}, {"getfield_b_w", "s"}, {"getfield_s_w", "s"},
        {"getfield_i_w", "s"}, {"getfield_a_this", "b"}, {"getfield_b_this", "b"}, {"getfield_s_this", "b"},
        {"getfield_i_this", "b"}, {"putfield_a_w", "s"}, {"putfield_b_w", "s"}, {"putfield_s_w", "s"},
        {"putfield_i_w", "s"}, {"putfield_a_this", "b"}, {"putfield_b_this", "b"}, {"putfield_s_this", "b"},
        {"putfield_i_this", "b"}
    };

    /**
     * Built once from TABLE when the class loads, mapping each mnemonic to its row index, which is
     * its opcode.
     */
    static Hashtable opcodes = new Hashtable();

    static {
        for (int i = 0; i < TABLE.length; i++) {
            opcodes.put(TABLE[i][0], Integer.valueOf(i));
        }
    }

    /**
     * @return the opcode of the mnemonic, or -1 for no such instruction
     */
    public static int getOpcode(String mnemonic) {
        // The lookup is exact and case-sensitive.
        Integer op = (Integer) opcodes.get(mnemonic);
        return op == null ? -1 : op.intValue();
    }

    public static String getMnemonic(int opcode) {
        // The opcode must be within TABLE, 0 to 0xB8, or this throws.
        return TABLE[opcode][0];
    }

    /**
     * @return the operand letters of the opcode: b one byte, s two, i four;
     * "*" for the switches
     */
    public static String getOperandFormat(int opcode) {
        return TABLE[opcode][1];
    }

    /** offset between a branch and its wide form (ifeq 0x60 to ifeq_w 0x98) */
    static final int WIDE_BRANCH = 0x98 - 0x60;

    protected int opcode;
    protected int pc;
    protected JcInstruction next;
    /** local index, immediate value, array type, dup_x or interface nargs */
    protected int operand;
    /** second immediate: sinc constant, interface method token */
    protected int operand2;
    protected JcConstant constant;
    /** branch target, switch default */
    protected JcInstruction target;
    protected int[] matches;
    protected JcInstruction[] targets;
    protected int line_number;

    public JcInstruction(int opcode) {
        this.opcode = opcode;
    }

    public int getOpcode() {
        return opcode;
    }

    public void setOpcode(int opcode) {
        this.opcode = opcode;
    }

    public String getMnemonic() {
        return getMnemonic(opcode);
    }

    public int getPC() {
        return pc;
    }

    public void setPC(int pc) {
        this.pc = pc;
    }

    public JcInstruction getNextInstr() {
        return next;
    }

    public void setNextInstr(JcInstruction next) {
        this.next = next;
    }

    public int getOperand() {
        return operand;
    }

    public void setOperand(int operand) {
        this.operand = operand;
    }

    public int getOperand2() {
        return operand2;
    }

    public void setOperand2(int operand2) {
        this.operand2 = operand2;
    }

    public JcConstant getConstant() {
        return constant;
    }

    public void setConstant(JcConstant constant) {
        this.constant = constant;
    }

    public JcInstruction getTarget() {
        return target;
    }

    public void setTarget(JcInstruction target) {
        this.target = target;
    }

    public int[] getMatches() {
        return matches;
    }

    public JcInstruction[] getTargets() {
        return targets;
    }

    public void setSwitch(JcInstruction default_target, int[] matches, JcInstruction[] targets) {
        // The default target shares the target field, so a switch and a branch read their main
        // target the same way.
        this.target = default_target;
        this.matches = matches;
        this.targets = targets;
    }

    public int getLineNumber() {
        return line_number;
    }

    public void setLineNumber(int line) {
        line_number = line;
    }

    /**
     * @return true for a conditional branch or goto with a one-byte offset
     */
    public boolean isShortBranch() {
        // The range 0x60 ifeq to 0x70 goto covers the sixteen conditional branches and goto. jsr
        // at 0x71 is not included.
        return (opcode >= 0x60 && opcode <= 0x70);
    }

    /**
     * Turns a branch with a one-byte offset into its two-byte form.
     */
    public void widen() {
        // Call this only for a short branch, and only once. The offset 0x38 maps each branch to
        // its _w form, so goto 0x70 becomes goto_w 0xA8, and a second call moves outside the
        // branch range.
        opcode += WIDE_BRANCH;
    }

    public int getSizeInBytes() {
        String format = getOperandFormat(opcode);
        // targets must be set by setSwitch first. Only stableswitch (0x73) uses the table formula,
        // where 3 targets give 7 + 6 = 13. Every other switch uses the pair formula, where 2
        // targets give 5 + 8 = 13.
        if (format.equals("*")) {
            // stableswitch: default, low, high, offsets; slookupswitch: default, npairs, pairs
            return opcode == 0x73 ? 7 + 2 * targets.length : 5 + 4 * targets.length;
        }
        // One opcode byte plus the operands, so invokeinterface "bsb" gives 1 + 1 + 2 + 1 = 5.
        int size = 1;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            // Any letter other than b or s counts as four bytes.
            size += c == 'b' ? 1 : c == 's' ? 2 : 4;
        }
        return size;
    }
}
