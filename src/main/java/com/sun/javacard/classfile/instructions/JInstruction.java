package com.sun.javacard.classfile.instructions;

import com.sun.javacard.classfile.constants.JConstant;
import com.sun.javacard.classfile.constants.JConstantPool;

import java.io.IOException;

/**
 * One JVM instruction of a method's code, linked to the next one. Branch targets are
 * instructions of the same list.
 */
public class JInstruction
{
    /** JVM mnemonics by opcode, 0x00 to 0xc9; "x_*" stands for x_0 to x_3 */
    private static final String[] MNEMONICS;

    /**
     * Instruction lengths by opcode, one row per high nibble; 0 marks the switches and wide.
     */
    private static final String LENGTHS =
        "1111111111111111" + "2323322222111111" + "1111111111111111" + "1111112222211111"
        + "1111111111111111" + "1111111111111111" + "1111111111111111" + "1111111111111111"
        + "1111311111111111" + "1111111113333333" + "3333333332001111" + "1133333335532311"
        + "3311043355";

    static {
        String names = "nop aconst_null iconst_m1 iconst_0 iconst_1 iconst_2 iconst_3 iconst_4"
            + " iconst_5 lconst_0 lconst_1 fconst_0 fconst_1 fconst_2 dconst_0 dconst_1 bipush"
            + " sipush ldc ldc_w ldc2_w iload lload fload dload aload iload_* lload_* fload_*"
            + " dload_* aload_* iaload laload faload daload aaload baload caload saload istore"
            + " lstore fstore dstore astore istore_* lstore_* fstore_* dstore_* astore_* iastore"
            + " lastore fastore dastore aastore bastore castore sastore pop pop2 dup dup_x1"
            + " dup_x2 dup2 dup2_x1 dup2_x2 swap iadd ladd fadd dadd isub lsub fsub dsub imul"
            + " lmul fmul dmul idiv ldiv fdiv ddiv irem lrem frem drem ineg lneg fneg dneg ishl"
            + " lshl ishr lshr iushr lushr iand land ior lor ixor lxor iinc i2l i2f i2d l2i l2f"
            + " l2d f2i f2l f2d d2i d2l d2f i2b i2c i2s lcmp fcmpl fcmpg dcmpl dcmpg ifeq ifne"
            + " iflt ifge ifgt ifle if_icmpeq if_icmpne if_icmplt if_icmpge if_icmpgt if_icmple"
            + " if_acmpeq if_acmpne goto jsr ret tableswitch lookupswitch ireturn lreturn"
            + " freturn dreturn areturn return getstatic putstatic getfield putfield"
            + " invokevirtual invokespecial invokestatic invokeinterface invokedynamic new"
            + " newarray anewarray arraylength athrow checkcast instanceof monitorenter"
            + " monitorexit wide multianewarray ifnull ifnonnull goto_w jsr_w";
        // Expands each x_* into its four names, so that each opcode indexes its own mnemonic. For
        // example, iload_* becomes iload_0 to iload_3.
        names = names.replaceAll("(\\w+)_\\*", "$1_0 $1_1 $1_2 $1_3");
        // This gives 202 names, so the constructor rejects opcodes from 0xca up.
        MNEMONICS = names.split(" ");
    }

    private int opcode;
    private int pc;
    private int length;
    private int operand;
    private int increment;
    private JConstant constant;
    private JInstruction next;
    private JInstruction target;
    private int[] matches;
    private JInstruction[] targets;
    // branch pcs, until they are turned into instructions
    private int target_pc = -1;
    private int[] target_pcs;

    /**
     * Decodes code into a list and returns its head (null for no code). by_pc, of length
     * code.length + 1, receives each instruction at its pc.
     */
    public static JInstruction decode(byte[] code, JConstantPool cp, JInstruction[] by_pc)
        throws IOException {
        JInstruction head = null;
        JInstruction last = null;
        // Steps by each instruction's length, which must be positive or pc would not advance.
        for (int pc = 0; pc < code.length; pc += last.length) {
            JInstruction ins;
            try {
                ins = new JInstruction(code, pc, cp);
            } catch (ArrayIndexOutOfBoundsException e) {
                // an operand past the end of the code or of the pool
                throw new IOException("bad instruction at pc " + pc);
            }
            if (last == null) {
                head = ins;
            } else {
                last.next = ins;
            }
            by_pc[pc] = ins;
            last = ins;
        }
        // The constructor does not read every operand byte, so this catches a last instruction
        // whose counted length runs past the code.
        if (last != null && last.pc + last.length != code.length) {
            throw new IOException("instruction runs past the end of the code");
        }
        // A second pass is needed, because a forward branch names a pc that the first pass had not
        // yet decoded.
        for (JInstruction ins = head; ins != null; ins = ins.next) {
            if (ins.target_pc != -1) {
                ins.target = at(by_pc, ins.target_pc);
            }
            if (ins.target_pcs != null) {
                ins.targets = new JInstruction[ins.target_pcs.length];
                for (int i = 0; i < ins.targets.length; i++) {
                    ins.targets[i] = at(by_pc, ins.target_pcs[i]);
                }
            }
        }
        return head;
    }

    private static JInstruction at(JInstruction[] by_pc, int pc) throws IOException {
        // by_pc holds only instruction starts, so a pc inside an instruction, or at the end of the
        // code (the null spare slot), is rejected.
        if (pc < 0 || pc >= by_pc.length || by_pc[pc] == null) {
            throw new IOException("branch target " + pc + " is not an instruction");
        }
        return by_pc[pc];
    }

    private JInstruction(byte[] code, int pc, JConstantPool cp) throws IOException {
        this.pc = pc;
        // Unsigned, 0 to 255.
        opcode = code[pc] & 0xFF;
        if (opcode >= MNEMONICS.length) {
            throw new IOException("bad opcode " + opcode + " at pc " + pc);
        }
        // The value is 0 for the switches and wide, which set length themselves below.
        length = LENGTHS.charAt(opcode) - '0';
        int op = opcode;
        if (op == 0xc4) {
            // wide
            opcode = code[pc + 1] & 0xFF;
            // The local index widens from a u1 to a u2.
            operand = u2(code, pc + 2);
            length = 4;
            if (opcode == 0x84) {
                // Signed 16-bit: the bytes FF FE give -2.
                increment = (short) u2(code, pc + 4);
                length = 6;
            } else if (!(opcode >= 0x15 && opcode <= 0x19 || opcode >= 0x36 && opcode <= 0x3a
                         || opcode == 0xa9)) {
                // Besides iinc, only the loads, the stores and ret may be widened.
                throw new IOException("bad wide opcode " + opcode + " at pc " + pc);
            }
        } else if (op == 0x10) {
            // Signed byte: 0xFF gives -1.
            operand = code[pc + 1];
        } else if (op == 0x11) {
            operand = (short) u2(code, pc + 1);
        } else if (op == 0x12) {
            // ldc's pool index is a single unsigned byte.
            constant = cp.getConstant(code[pc + 1] & 0xFF);
        } else if (op >= 0x15 && op <= 0x19 || op >= 0x36 && op <= 0x3a || op == 0xa9 || op == 0xbc) {
            operand = code[pc + 1] & 0xFF;
        } else if (op >= 0x1a && op <= 0x2d) {
            // xload_n
            operand = (op - 0x1a) % 4;
        } else if (op >= 0x3b && op <= 0x4e) {
            // xstore_n
            operand = (op - 0x3b) % 4;
        } else if (op == 0x84) {
            operand = code[pc + 1] & 0xFF;
            // Signed byte, so iinc can subtract.
            increment = code[pc + 2];
        } else if (op >= 0x99 && op <= 0xa8 || op == 0xc6 || op == 0xc7) {
            // The offset is signed 16-bit and relative to this instruction's pc. At pc 10, the
            // bytes FF FA give -6 and a target of 4.
            target_pc = pc + (short) u2(code, pc + 1);
        } else if (op == 0xc8 || op == 0xc9) {
            // A signed 32-bit offset, also relative to this pc.
            target_pc = pc + s4(code, pc + 1);
        } else if (op == 0x13 || op == 0x14 || op >= 0xb2 && op <= 0xbb || op == 0xbd
                   || op == 0xc0 || op == 0xc1 || op == 0xc5) {
            // A u2 pool index. Index 0 or a Long's second slot gives null here.
            constant = cp.getConstant(u2(code, pc + 1));
            if (op == 0xc5) {
                // multianewarray's dimensions byte follows the index.
                operand = code[pc + 3] & 0xFF;
            }
        } else if (op == 0xaa || op == 0xab) {
            // 0 to 3 padding bytes, so that the default offset starts at a multiple of 4
            int p = (pc + 4) & ~3;
            // Example: pc 5 gives p = 8, with padding at 6 and 7; pc 3 gives p = 4 and no padding.
            // The default offset, like every switch offset, is relative to the switch's pc.
            target_pc = pc + s4(code, p);
            boolean table = op == 0xaa;
            int low = s4(code, p + 4);
            // lookupswitch: npairs stands where tableswitch has low
            int n = table ? s4(code, p + 8) - low + 1 : low;
            int entry = table ? 4 : 8;
            p += table ? 12 : 8;
            // Bounds n by the bytes left before allocating, so a negative or huge count throws
            // IOException.
            if (n < 0 || n > (code.length - p) / entry) {
                throw new IOException("bad switch at pc " + pc);
            }
            matches = new int[n];
            target_pcs = new int[n];
            for (int i = 0; i < n; i++) {
                // lookupswitch pairs are a match, then an offset, 8 bytes in all. tableswitch
                // entries are offsets only.
                matches[i] = table ? low + i : s4(code, p + 8 * i);
                target_pcs[i] = pc + s4(code, p + entry * i + entry - 4);
            }
            // Example: a tableswitch at pc 0 with low 1 and high 3 has p = 16 after the header, n
            // = 3 and length 28.
            length = p + entry * n - pc;
        }
    }

    private static int u2(byte[] code, int i) {
        // Big-endian unsigned, 0 to 65535.
        return ((code[i] & 0xFF) << 8) | (code[i + 1] & 0xFF);
    }

    private static int s4(byte[] code, int i) {
        // The shift puts the high half's top bit into the sign bit, so FF FF FF FE gives -2.
        return (u2(code, i) << 16) | u2(code, i + 2);
    }

    /** for a wide instruction, the opcode it widens */
    public int getOpcode() {
        return opcode;
    }

    public int getPC() {
        return pc;
    }

    /** bytes in the class file, wide prefix and switch padding included */
    public int getLength() {
        return length;
    }

    public JInstruction getNext() {
        return next;
    }

    public String getMnemonic() {
        // For a wide instruction, this is the mnemonic of the widened opcode.
        return MNEMONICS[opcode];
    }

    /**
     * The local variable index of loads, stores (n of x_n forms too), iinc and ret; the value of
     * bipush and sipush; the atype of newarray; the dimensions of multianewarray.
     */
    public int getOperand() {
        return operand;
    }

    /** the constant of iinc */
    public int getIncrement() {
        return increment;
    }

    /** the pool entry of ldc*, field and method access, new, anewarray, checkcast, instanceof */
    public JConstant getConstant() {
        return constant;
    }

    /** the branch target; for a switch, its default */
    public JInstruction getTarget() {
        return target;
    }

    /** the switch keys (low to high for tableswitch) */
    public int[] getMatches() {
        return matches;
    }

    /** the switch targets, one per key */
    public JInstruction[] getTargets() {
        return targets;
    }
}
