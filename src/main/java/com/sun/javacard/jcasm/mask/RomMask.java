package com.sun.javacard.jcasm.mask;

import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;
import com.sun.javacard.jcasm.PackageIdentifier;
import com.sun.javacard.jcasm.SymbolTable;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A RomMask object represents a collection of packages that are supposed to
 * be added to a particular "MaskedROM" image. 
 * 
 * The RomMask maintains a list of packages via an internal vector. 
 * The list of packages cannot be modified directly.<br><br>
 *  
 * The class implements three different symbol tables:
 * <ul>
 * <li>The first symbol table serves to identify classes/interfaces and their location in the ROM.
 * <li>The second symbol table reflects method/function addresses. 
 * <li>The third symbol table holds the fields of the classes.
 * </ul>
 * 
 */
public class RomMask {
	/** List of JCPackages */
	protected Vector packageVector = new Vector();
	/** Master SymbolTables */
	protected SymbolTable classSymbolTable = new SymbolTable();
	/**
	 * addPackage fills the method and field tables from each class's own tables.
	 */
	protected SymbolTable methodSymbolTable = new SymbolTable();
	protected SymbolTable fieldSymbolTable = new SymbolTable();

	//*********** Initializer *******************
	public RomMask() {
	}

	//*********** Public Methods of Interest ****

	/**
	 * Add a JCPackage to this RomMask. 
	 */
	public void addPackage(JCPackage p) {
		// A null package is ignored without a message.
		if (p == null) {
			return ;
		}
		// TODO: add AID-String method
		if (containsPackage(p.getIdentifier())) {
			// A duplicate by identifier or by name is reported as mask.1 and leaves the mask
			// unchanged.
			Object[] args = { p.getIdentifier().toString() };
			Msg.error("mask.1", args);
			return;
		}
		if (containsPackage(p.getName())) {
			Object[] args = { p.getName() };
			Msg.error("mask.1", args);
			return;
		}
		// Symbol tables are merged only after the package is accepted, so a rejected duplicate
		// adds no symbols.
		packageVector.addElement(p);
		classSymbolTable.merge(p.symbolTable);
		// Merge method and field tables, too.
		for (Enumeration classes = p.classElements(); classes.hasMoreElements();) {
			JCClass c = (JCClass) classes.nextElement();
			methodSymbolTable.merge(c.methodSymbolTable);
			fieldSymbolTable.merge(c.fieldSymbolTable);
		}
	}

	/** Returns true if JCPackage with identifier is already part of the Mask    */
	public boolean containsPackage(PackageIdentifier id) {
		for (Enumeration e = packageVector.elements(); e.hasMoreElements();) {
			JCPackage pkg = (JCPackage) e.nextElement();
			// Uses equals on identifiers. An empty mask gives false.
			if (pkg.getIdentifier().equals(id)) {
				return true;
			}
		}
		return false;
	}

	/** Returns true if JCPackage with name is already part of the Mask  */
	public boolean containsPackage(String name) {
		for (Enumeration e = packageVector.elements(); e.hasMoreElements();) {
			JCPackage pkg = (JCPackage) e.nextElement();
			if (pkg.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/** Returns an enumeration of all packages currently part of the Mask. */
	public Enumeration packageElements() {
		return packageVector.elements();
	}

	/** Returns the Master-SymbolTable for the ROM: Association of CLASSes to ROM-addresses. */
	public SymbolTable getClassSymbolTable() {
		return classSymbolTable;
	}

	/** Returns the method/function-SymbolTable for the ROM: */
	public SymbolTable getMethodSymbolTable() {
		return methodSymbolTable;
	}

	/** Returns the total number of items in the symbol table. */
	public int getSymbolCount() {
		// Counts the entries of all three tables, so a symbol present in two tables counts twice.
		return classSymbolTable.size()
			+fieldSymbolTable.size()
			+ methodSymbolTable.size()
		;
	}
}
