/*
 * Parses scripts from in-memory strings, one statement per getScriptCommand call, with null once
 * the input ends. It checks the numeric type and payload of each statement kind. Grammar errors
 * must raise ParseException on the first call. A bad character, an unclosed comment or an unclosed
 * string must raise TokenMgrError.
 */
package com.sun.javacard.apdutool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sun.javacard.apduio.Apdu;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class ScriptParserTest {
    static ScriptParser parser(String s) {
        return new ScriptParser(new ByteArrayInputStream(s.getBytes()));
    }

    @Test
    public void readsEachKindOfStatement() throws Exception {
        ScriptParser p = parser("POWERUP; /* c */ delay 2; // c\n echo \"hi there\";"
                + " Output On; output off; 0x80 1 0 0 2 0xAB 255 0x10; powerdown;");
        // Types in input order: powerup 1, delay 3, echo 5, output on 6, output off 7, APDU 4,
        // powerdown 2. Both comment styles are skipped, and keywords match in any letter case.
        int[] types = { 1, 3, 5, 6, 7, 4, 2 };
        ScriptCommand[] cmds = new ScriptCommand[types.length];
        for (int i = 0; i < types.length; i++) {
            cmds[i] = p.getScriptCommand();
            assertEquals(types[i], cmds[i].getType());
        }
        assertNull(p.getScriptCommand());
        assertEquals(Integer.valueOf(2), cmds[1].getData());
        assertEquals("hi there", cmds[2].getData());
        Apdu apdu = (Apdu) cmds[5].getData();
        // Decimal and hex values mix: 1 becomes INS 01, 2 the Lc, 255 the data byte ff and 0x10
        // the Le. The status words stay 00 00 because nothing was sent.
        assertEquals("CLA: 80, INS: 01, P1: 00, P2: 00, Lc: 02, ab, ff, Le: 10, SW1: 00, SW2: 00",
                apdu.toString());
    }

    @Test
    public void refusesBadScripts() throws Exception {
        // The cases are a byte value of 256, an APDU one value short, a missing semicolon, output
        // followed by a number, and echo without a quoted string.
        String[] bad = { "0x80 1 0 0 256 0;", "0x80 1 0 0 1 0;", "0x80 1 0 0 0 0", "output 1;",
                         "echo 5;" };
        for (int i = 0; i < bad.length; i++) {
            try {
                parser(bad[i]).getScriptCommand();
                fail(bad[i]);
            } catch (ParseException expected) {
            }
        }
        // Each script is parsed twice, so a leading powerup; is consumed and the lexical error
        // after it is reached.
        String[] lexical = { "powerup; %", "/* open", "echo \"open;" };
        for (int i = 0; i < lexical.length; i++) {
            try {
                ScriptParser p = parser(lexical[i]);
                p.getScriptCommand();
                p.getScriptCommand();
                fail(lexical[i]);
            } catch (TokenMgrError expected) {
            }
        }
    }
}
