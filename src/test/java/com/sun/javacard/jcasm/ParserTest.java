/*
 * Feeds small JCA sources to the assembler's static Parser and checks the bytecode, sizes and
 * exception table it builds, and how it reports bad input. parse clears the static error count
 * before each run, because the tests read it afterwards. HEAD opens a package whose constant pool
 * has a static method ref at index 0 and a class ref at index 1, plus a class C with method m;
 * TAIL closes them.
 */
package com.sun.javacard.jcasm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class ParserTest {
    static final String HEAD = ".package p { .aid 0xA0:0x00:0x00:0x00:0x62:0x09; .version 1.0;"
        + " .constantPool { staticMethodRef 0.8.0()V; classRef 0.7; }"
        + " .class public C 0 extends 0.8 { .method public m()V 1 { .stack 1; .locals 1; ";
    static final String TAIL = " } } }";

    static JCPackage parse(String jca) throws ParseException {
        Globals.errors = 0;
        Parser.open(new ByteArrayInputStream(jca.getBytes()));
        Parser.inputSpec = "p.jca";
        return Parser.PackageDeclaration();
    }

    @Test
    public void assemblesLabelsOperandsAndHandlers() throws Exception {
        // Labels take the offsets of their instructions: sconst_0 0, sstore_1 1, goto 2 (two
        // bytes), sinc 4 (three bytes), sload_1 7, ifne 8, return 10, L11 11. Branches are
        // relative, so goto gives 7 - 2 = +5 and ifne gives 4 - 8 = -4, which is 0xfc.
        JCPackage p = parse(HEAD + "L0: sconst_0; sstore_1; goto L7; L4: sinc 1 -1; L7: sload_1; ifne L4; return;"
                            + " L11: .exceptionTable { L0 L7 L11 1; L4 L11 L11 0; }" + TAIL);
        JCClass c = (JCClass) p.symbolTable.get("p/C");
        JCMethod m = c.getMethod("m", "()V");
        // sconst_0 sstore_1 goto +5 sinc 1 -1 sload_1 ifne -4 return
        assertArrayEquals(new byte[] { 0x03, 0x30, 0x70, 0x05, 0x59, 0x01, (byte) 0xff, 0x1d, 0x61, (byte) 0xfc, 0x7a },
                          m.getBytecode());
        // The method takes a 2-byte header plus 11 bytecode bytes.
        assertEquals(2 + 11, m.size());
        ExceptionTableEntry e = (ExceptionTableEntry) m.getExceptionTable().elements().nextElement();
        // The first entry runs from L0 to L7, which is 7 bytes. Its handler L11 lies 2 + 11 bytes
        // in, past the header, and its catch index 1 resolves to classRef 0.7, class token 7.
        assertEquals(7, e.getActiveLength());
        assertEquals(2 + 11, e.getHandlerOffset());
        assertEquals(7, e.index.resolve().getClassToken());
        assertEquals(0, Globals.errors);
    }

    @Test
    public void reportsUnknownInstructionsLabelsAndOperands() throws Exception {
        String[] bad = { "frobnicate 1;", "goto L99;", "sload_1 1;" };
        for (int i = 0; i < bad.length; i++) {
            parse(HEAD + bad[i] + " return;" + TAIL);
            // Each bad line adds exactly one error and parsing goes on. A missing semicolon
            // instead throws ParseException.
            assertEquals(bad[i], 1, Globals.errors);
        }
        try {
            parse(HEAD + "return" + TAIL);
            fail();
        } catch (ParseException expected) {
        }
    }
}
