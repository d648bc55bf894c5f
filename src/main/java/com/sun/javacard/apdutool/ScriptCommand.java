package com.sun.javacard.apdutool;

/**
 *  One statement of an APDU script.
 *  Types: 1 powerup, 2 powerdown, 3 delay (Integer seconds), 4 APDU (Apdu),
 *  5 echo (String), 6 output on, 7 output off.
 */
public class ScriptCommand {
    protected int type;
    protected Object data;

    /**
     * data must have the Java type listed above for its type. Callers of getData cast by type.
     */
    public ScriptCommand(int type, Object data) {
	this.type = type;
	this.data = data;
    }

    public int getType() {
	return type;
    }

    public Object getData() {
	return data;
    }
}
