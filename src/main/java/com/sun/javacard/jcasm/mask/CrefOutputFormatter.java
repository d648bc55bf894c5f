/*
 * Turns a set of Java Card packages into one C source text for a ROM mask image. pass1 walks the
 * packages and gives each class, method and static field an offset relative to its component. It
 * records where each package's class, method and static field components sit, in the package table
 * manager, and registers exported references. pass2 walks the packages again in the same order and
 * writes component bytes, exception tables, export components, static field initial values and
 * #define lines into the shared buffers. format must run before write; write prints the defines
 * under __MASK_HEADER__ and the ROM and staticinit arrays otherwise.
 */
package com.sun.javacard.jcasm.mask;

import com.sun.javacard.jcasm.ExceptionTable;
import com.sun.javacard.jcasm.ExceptionTableEntry;
import com.sun.javacard.jcasm.Field;
import com.sun.javacard.jcasm.FieldDescriptor;
import com.sun.javacard.jcasm.Globals;
import com.sun.javacard.jcasm.Info;
import com.sun.javacard.jcasm.Instruction;
import com.sun.javacard.jcasm.InterfaceTable;
import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCMethod;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.MethodIdentifier;
import com.sun.javacard.jcasm.Msg;
import com.sun.javacard.jcasm.Operand;
import com.sun.javacard.jcasm.RemoteMethodInfo;
import com.sun.javacard.jcasm.SignaturePool;
import com.sun.javacard.jcasm.Statement;
import com.sun.javacard.jcasm.StaticFieldInitializer;
import com.sun.javacard.jcasm.SuperInterface;
import com.sun.javacard.jcasm.cap.ExportComponent;
import com.sun.javacard.jcasm.cap.StaticFieldComponent;
import com.sun.javacard.jcasm.cap.TypeDescriptorEntry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Configuration comes through the superclass's getMapEntry, which is keyed by config names,
 * package names, class names, method names and field names alike.
 */
public class CrefOutputFormatter extends OutputFormatter
{
    /**
     * Relocated method offsets above this value are not written directly; package method tables
     * and same-package static method references replace them with the method's exported reference.
     */
    public static final int METHOD_LIMIT = 0x7FFF;

  /** Singleton instance variable for global reference to class. */
    public static CrefOutputFormatter cof;

    /**
     * Three #include lines that write prints ahead of the rommask array.
     */
    protected StringBuffer preamble;
    /**
     * pass2 fills it with each package's class and method components in package order, then
     * appends rom_AidAndPkgTblEntries, exceptionsAndExports and rom_GrtObjectPkgFilledTable in
     * that order.
     */
    protected StringBuffer rom;     // raw ROM content
    /**
     * Appended to rom after every package's class and method components and before the exception
     * and export data.
     */
    protected StringBuffer rom_AidAndPkgTblEntries;
    /**
     * Appended last to rom, after the exception and export data.
     */
    protected StringBuffer rom_GrtObjectPkgFilledTable;
    /**
     * Holds each package's exception table, if it has entries, followed by its export component;
     * romAddrForExceptionsAndExports tracks the ROM address of the next byte written here.
     */
    protected StringBuffer exceptionsAndExports;
    protected StringBuffer exceptionTableLinkedList;
    /**
     * Set near the end of pass2 to the ROM bytes used from m_romBase, then checked against
     * m_e2Base and written out as ROMSIZE.
     */
    protected int romLength = 0; 
    protected StringBuffer staticFields;
    /**
     * Name of the static field whose initial value becomes
     * PackageTableManager.packageTableReference instead of zeros; read from the PACKAGE_TABLE
     * config key.
     */
    protected String packageTableField;
    /**
     * Same role as packageTableField for PackageTableManager.packageContextTableReference, from
     * the PACKAGE_CONTEXT_TABLE key.
     */
    protected String packageContextTableField;
    /**
     * Initial bytes of every package's static field component, one line per field in relocation
     * order; initializedArrays is appended to it at the end of pass2, and write prints it as the
     * staticinit array.
     */
    protected StringBuffer staticInit;
    /**
     * Running count of the bytes added for static field values, initialized array objects and the
     * tables that the managers add to initializedArrays.
     */
    protected int staticInitSize = 0;
    /**
     * Counts packages seen in pass2; a package name mapped in the config is defined as the count
     * before its own increment, so the first package is 0, and the final count is NPACKAGES.
     */
    protected int npackages = 0;
    /**
     * Each exception entry is four 16-bit values, start, active length, handler offset and catch
     * index, as written in outputMethods.
     */
    static final int exceptionEntrySize = 8;
    /**
     * Bytes of an exception table header before its entry count byte: a 2-byte link, a 2-byte
     * address and a package index give 5; with FLAG_32_BIT both addresses take 4 bytes, giving 9.
     */
    static int exceptionTableHeaderSize = 5;
    /**
     * Descriptor of byte arrays, also used as the key for the byte array class in the mask's class
     * symbol table.
     */
    static final String BYTE_CLASS_NAME = "[B";

    /**
     * Sum of the export component lengths written, each without the three leading bytes that pass2
     * skips.
     */
    protected int exportComponentLength;
    /**
     * Reset for each package in pass2 and raised by outputMethods for every exception entry
     * written.
     */
    protected int nExceptionEntries = 0;
    /**
     * Address of the most recently written exception table header, 0 before the first; each new
     * header stores the previous value as its link, so the final value heads a list running from
     * the last package with entries back to the first.
     */
    protected int nextExceptionTable = 0;

    /**
     * Lines printed inside the __MASK_HEADER__ branch of write.
     */
    protected StringBuffer defineList;
    /* API package count, -1 when not configured */
    protected int m_apiPkgCount = -1;


    // Static field components per package.
    protected Hashtable packageFields;

    /**
     * The index of a package identifier in this directory serves as the package id in exception
     * headers, MAIN_METHOD_PKGID and package context lookups.
     */
    PackageDirectory packageDirectory;
    /**
     * Package names from the comma-separated NOEXPORTCOMPONENT key; classes of these packages are
     * not added to their export component.
     */
    protected Vector suppressionVector;

    /**
     * Gets one entry per initialized static array, at the EEPROM address where the array object is
     * placed; the returned reference becomes the field's initial value.
     */
    static TableManager objectManager;  // object table
    /**
     * Maps classes, methods and fields to exported references; used whenever a reference crosses a
     * package or a method offset exceeds METHOD_LIMIT.
     */
    static TableManager exportedRefManager;  // global reference table
    static PackageTableManager ptm; // package location table   

    /**
     * Starts with a header line from pass1, then gets array objects from outputStaticFields and
     * the global reference, object and package location tables from pass2, in that order.
     */
    static StringBuffer initializedArrays;
    /**
     * Set to the package being written at each step of pass2 and read by the output helpers to
     * decide between local offsets and exported references.
     */
    private JCPackage currentPackage;  
 
    /**
     * Starts at m_e2Base; pass1 advances it by each package's static field component size, then
     * outputStaticFields advances it by each array object's size, so array objects lie after all
     * static field components.
     */
    private int currentEEPROMAddr;
    
    
    /**
     * From the ROMBASE key; the class component of the first package starts here.
     */
    private int m_romBase = 0;
    /**
     * From the E2BASE key; the ROM image must end below this address.
     */
    private int m_e2Base = 0x8000;  // Default values...

    /**
     * Set at the end of pass1 to the ROM address just past every class and method component; pass2
     * advances it past each exception table and export component.
     */
    private int romAddrForExceptionsAndExports = 0;


    /**
     * Header bytes of an initialized array object: type, context, class address high and low,
     * implementation package, and element count high and low.
     */
    public static final int ARRAY_HEADER_SIZE = 7;

    /**
     * Type values stored in byte 0 of an array object header, chosen by the field descriptor.
     */
    static final byte OBJECT_TYPE_BYTE_ARRAY = (byte) 0x80;
    static final byte OBJECT_TYPE_BOOLEAN_ARRAY = (byte) 0x60;
    static final byte OBJECT_TYPE_SHORT_ARRAY = (byte) 0xA0;
    static final byte OBJECT_TYPE_INT_ARRAY = (byte) 0xC0;

    /**
     * In pass1 it starts at m_romBase and moves past each package's class and then method
     * component; pass2 reuses it to compute romLength.
     */
    int currentRomAddr;

    /**
     * Reads the configuration through the superclass, then parses the numeric keys and the package
     * table field names; a malformed number reports an error and leaves the default in place.
     */
    public CrefOutputFormatter(BufferedReader configFile)
	throws IOException
    {
	super(configFile);

        // The static getters read state through this reference, so they see the most recently
        // constructed instance.
        cof = this;

	preamble = new StringBuffer();
	preamble.append("#include \"profile.h\"" + com.sun.javacard.jcasm.Msg.eol);
	preamble.append("#include \"opcode.h\"" + com.sun.javacard.jcasm.Msg.eol);
	preamble.append("#include \"mask.h\"" + com.sun.javacard.jcasm.Msg.eol);

	rom = new StringBuffer();
	rom_AidAndPkgTblEntries = new StringBuffer();
	rom_GrtObjectPkgFilledTable = new StringBuffer();
	exceptionsAndExports = new StringBuffer();
	staticFields = new StringBuffer();
	staticInit = new StringBuffer();
	defineList = new StringBuffer();
	packageDirectory = new PackageDirectory();
	suppressionVector = new Vector();
	packageFields = new Hashtable();
	objectManager = new TableManager( TableManager.OBJECT_TABLE );
	exportedRefManager = new TableManager( TableManager.GLOBAL_REFERENCE_TABLE );
	    
	ptm = new PackageTableManager();
	
	initializedArrays = new StringBuffer();

        try {
            // Integer.decode accepts decimal, 0x or # hexadecimal and octal with a leading zero,
            // so "0x8000" and "32768" give the same base.
            String str = getMapEntry("ROMBASE");
            if ( str != null ) {
                m_romBase = Integer.decode(str).intValue();
            }
        } catch ( NumberFormatException nfe ) {
            Msg.error("cref.0", null);
        }

        try {
            String str = getMapEntry("E2BASE");
            if ( str != null ) {
                m_e2Base = Integer.decode(str).intValue();
            }
        } catch ( NumberFormatException nfe ) {
            Msg.error("cref.1", null);

        }
        
        // API_PACKAGES_COUNT is optional.
        try {
            String apiPkgCountStr = getMapEntry("API_PACKAGES_COUNT");
            if(apiPkgCountStr != null ){
	        m_apiPkgCount = Integer.decode(apiPkgCountStr).intValue();    
            }
        } catch (NumberFormatException nfe) {
            Msg.error("cref.0", null);
        }
        
	String noExportComponent = getMapEntry("NOEXPORTCOMPONENT");
	if (noExportComponent != null) {
	    // Tokens are trimmed so that "a, b" matches the package names a and b exactly in pass2.
	    StringTokenizer parser = new StringTokenizer(noExportComponent, ",");
	    while(parser.hasMoreTokens()){
		suppressionVector.addElement(parser.nextToken().trim());
	    }
	}

	packageTableField = getMapEntry("PACKAGE_TABLE");
	packageContextTableField =  getMapEntry("PACKAGE_CONTEXT_TABLE");
        // Both field names are required; a missing one reports cref.4 and calls Main.printStatus.
        if ( packageTableField == null || packageContextTableField == null ){
	     Msg.error("cref.4",null);
	     Main.printStatus();
        } 

	// Static field components are laid out from the EEPROM base upwards in pass1.
	currentEEPROMAddr = m_e2Base;// set equal to eeprom e2 address here

	// In the 32-bit layout both header addresses take four bytes: 4 + 4 + 1 = 9.
	if (Main.FLAG_32_BIT)
	    exceptionTableHeaderSize = 9;

    }

    public static TableManager getExportedRefManager(){
	return exportedRefManager;
    }

    /**
     * Returns null until pass2 has begun.
     */
    public static JCPackage getCurrentPackage(){
	return cof.currentPackage;
    }

    /**
     * pass2 reads the relocated offsets, component locations and exported references that pass1
     * produces, so pass1 must come first; pass2 is skipped if any error has been counted.
     */
    public void format(RomMask r)
    {
	pass1(r);
	if (Globals.errors == 0)
	    pass2(r);
    }


    int getCurrentEEPROMAddr(){
	return currentEEPROMAddr;
    }

    void setCurrentEEPROMAddr(int newAddr){
	currentEEPROMAddr = newAddr;
    }

     /**
      * Gives each class its ordinal, 0, 1, 2 and so on, as its relocation address before the
      * signature pool is relocated; pass1 relocates the classes again to byte offsets afterwards.
      * Returns the signature pool size.
      */
     private int prepareRemotePackageForMasking(JCPackage p) {

        int addr = 0;

        Enumeration f = p.classElements();
        while (f.hasMoreElements()) {

            JCClass c = (JCClass) f.nextElement();
            c.relocate(addr++);

        }
        return p.getSignaturePool().getSize();
    }

    protected void pass1(RomMask r)
    {
        // Native tokens start at 1 and keep counting across all packages, so no two native methods
        // in the mask share a token.
        short nativeToken = 1;
	currentRomAddr = m_romBase;
	// Starts at -1 and is raised at the top of each iteration, so the first package gets id 0.
	int pkgId = -1;

	Enumeration e = r.packageElements();
	while (e.hasMoreElements()) {

	    // Offsets are relative to each component and restart at 0 for every package.
	    int classCompOffset = 0;
	    int staticFieldCompOffset = 0;
	    int methodCompOffset = 0;

	    JCPackage p = (JCPackage) e.nextElement();

	    packageDirectory.addPackage( p.getIdentifier() );

	    // Only packages containing applets get a package context, keyed by their directory index.
	    if (p.appletCount() > 0){
		ptm.addAppletPackageContext(packageDirectory.indexOf(p.getIdentifier()));
	    }
	    pkgId++;
	    PackageTableEntry pe = ptm.addPackage(p);

	    StaticFieldComponent sfc = new StaticFieldComponent(p);
	    packageFields.put(p, sfc);
        	
	    // A remote package's class component starts with a 2-byte pool length and the signature
	    // pool; with a pool of 10 bytes, the first class starts at offset 12, matching what pass2
	    // writes.
	    if (p.hasRemote()) {
		pe.setPkgNameInfo(p.getName().getBytes());
		
		    prepareRemotePackageForMasking(p);
		    p.getSignaturePool().relocate(classCompOffset);

		classCompOffset = classCompOffset + 2; // signature pool length

		classCompOffset = classCompOffset + p.getSignaturePool().getSize();
		
		p.purgeSignaturePool();

	    }
	    Enumeration f = p.classElements();
	    while (f.hasMoreElements()) {
		JCClass c = (JCClass) f.nextElement();
		// Every class, interfaces included, contributes its fields to the package's static field
		// component before interfaces are skipped below.
		sfc.add(c);
		c.relocate(classCompOffset);
		if ( c.isExported() ) {
		    exportedRefManager.addExportedReference(c, classCompOffset, pkgId);
		}
		classCompOffset += c.size();

		// Interfaces have no entries in the method component.
		if (Modifier.isInterface(c.getAttributes()))
		    continue;

		Enumeration g = c.methodElements();
		while (g.hasMoreElements()) {
		    JCMethod m = (JCMethod) g.nextElement();				
		    // A native method takes one byte beyond its size for the native token that
		    // outputMethods writes after its header; a native method of size 2 at offset 10 moves
		    // the next method to 13.
		    m.relocate(methodCompOffset);
		    if (m.isGRTCandidate() ) {
			    exportedRefManager.addExportedReference(m, methodCompOffset, pkgId);
			}
		    methodCompOffset += m.size();
		    if (Modifier.isNative(m.getAttributes())) {
		        m.setNativeToken(nativeToken);
			nativeToken++;
			methodCompOffset += 1;
		    }
		}
	    }

	    // Relocate the static fields.
	    for (int i = 1; i <= 4; i++) {
	        Enumeration g = sfc.getSegment(i).elements();
		while (g.hasMoreElements()) {
		    Field field = (Field)g.nextElement();
		    FieldDescriptor descriptor = field.getDescriptor();
		    // Final primitive static fields take no space and get no offset; outputStaticFields
		    // skips them by the same rule.
		    if (Modifier.isFinal(field.getAttributes()) &&
			descriptor.isPrimitive()) {
			continue;
		    }

		    // Insert field in exported references if admissible.
		    if ( field.isExportCompCandidate() ) {
			exportedRefManager.addExportedReference(field, staticFieldCompOffset, pkgId);
		    }
		    field.relocate(staticFieldCompOffset);
		    staticFieldCompOffset += field.size();
		}
	    }
	    pe.setStaticRefFieldCount( sfc.getReferenceFieldCount() );
	    // 0: class component, 1: method component, 2: static fields
	    pe.setPackageComponentLocation(PackageTableManager.CLASS_COMPONENT,
				currentRomAddr, classCompOffset );
            currentRomAddr += classCompOffset;
	    pe.setPackageComponentLocation(PackageTableManager.METHOD_COMPONENT,
				currentRomAddr, methodCompOffset );
            currentRomAddr += methodCompOffset;
	    // The static field component goes to EEPROM, not ROM, at the current EEPROM address.
	    pe.setPackageComponentLocation(PackageTableManager.STATIC_FIELD_COMPONENT,
				currentEEPROMAddr, staticFieldCompOffset );

	    currentEEPROMAddr += staticFieldCompOffset;

	}

	// Runs once all packages are relocated, so every exported reference has its final offset
	// before pass2 reads it.
	exportedRefManager.resolveExportAddresses();

	ptm.createAndAddPackageTableInfo(r);
	// Exception tables and export components start right after the last method component.
	romAddrForExceptionsAndExports = cof.currentRomAddr;
	initializedArrays.append( "/* Static Initialized Array Data @" + Msg.toAddressString(currentEEPROMAddr) + "*/" + com.sun.javacard.jcasm.Msg.eol);
    }

    protected void pass2(RomMask r)
    {

	// Kept before pass2 advances the running address; it becomes EXPORT_COMPONENT_BASE.
	int exceptionAndExportBase = romAddrForExceptionsAndExports;

	Enumeration e = r.packageElements();
	while (e.hasMoreElements()) {
	    nExceptionEntries = 0;
	    StringBuffer classCompBuff = new StringBuffer();
	    StringBuffer methodCompBuff = new StringBuffer();
	    StringBuffer exceptionTable = new StringBuffer();
	    currentPackage  = (JCPackage) e.nextElement();
	    PackageTableEntry pe = ptm.getPackageEntry(currentPackage);
	    // Suppression is matched by package name against the NOEXPORTCOMPONENT list.
	    boolean suppressExportComponent = suppressionVector.contains(currentPackage.getName());
	    ExportComponent export = new ExportComponent(currentPackage);
	    ExportComponent.setOutputMode(1);
	    String mapTo  = getMapEntry(currentPackage.getName());
	    if (mapTo != null) {
		defineList.append("#define " + mapTo + " " + npackages  + "\t/* " + currentPackage.getName() + " */" + com.sun.javacard.jcasm.Msg.eol);
	    }
	    npackages++;
	    // Signature pool length and data are written here only for remote packages, matching the
	    // space pass1 reserved for them.
	    if (currentPackage.hasRemote()) {
		classCompBuff.append( com.sun.javacard.jcasm.Msg.eol + "/* " + currentPackage.getName() + " Signature Pool Length and Signature Pool */" + com.sun.javacard.jcasm.Msg.eol);
                classCompBuff.append("HIGH(" + Msg.toHexString((short)currentPackage.getSignaturePool().getSize()) + "), ");
		classCompBuff.append("LOW(" + Msg.toHexString((short)currentPackage.getSignaturePool().getSize()) + "), ");
		if ( currentPackage.getSignaturePool().getSize() > 0 ) {
		    // Write out the method signatures as a consecutive block
		    SignaturePool sp = currentPackage.getSignaturePool();
		    for (int i=0; i<sp.methodSignaturePool.size(); i++) { 
			TypeDescriptorEntry desc = (TypeDescriptorEntry) sp.methodSignaturePool.elementAt(i);
			byte data[] = desc.getData();
			classCompBuff.append(Msg.toHexString(data, ", ") + ", ");
		    }
                    classCompBuff.append(com.sun.javacard.jcasm.Msg.eol);
		} 
	    }
	    // outputClassInfo returns false for interfaces, so their field mappings and methods are
	    // skipped, as pass1 gave them no method component entries.
	    Enumeration f = currentPackage.classElements();
	    while (f.hasMoreElements()) {
		JCClass c = (JCClass) f.nextElement();
		if (!suppressExportComponent){
		    export.add(c);
		}					
		if (!outputClassInfo(c, classCompBuff, pe))
		    continue;
		// Output field mapping info...
		outputFieldMappingInfo(c);
		outputMethods(c, methodCompBuff, exceptionTable, pe);
	    }

	    // A package without exception entries gets no header and leaves the exception table list
	    // unchanged.
	    if (nExceptionEntries > 0) {
                // The header is built before its entries are appended, since
                // getExceptionTableHeader records this table's address and advances the running
                // address past the header and all its entries.
                exceptionsAndExports.append(getExceptionTableHeader().toString());
            	exceptionsAndExports.append(exceptionTable.toString());
            }

	    rom.append(com.sun.javacard.jcasm.Msg.eol + "/* Class Component for " + currentPackage.getName() + " */" + com.sun.javacard.jcasm.Msg.eol);
	    rom.append(classCompBuff);
	    rom.append(com.sun.javacard.jcasm.Msg.eol + "/* Method Component for " + currentPackage.getName() + " */" + com.sun.javacard.jcasm.Msg.eol);
	    rom.append(methodCompBuff);

	    byte[] exportComponentByteArray = export.toByteArray();
	    
	    exceptionsAndExports.append( "/* Export Component for " + currentPackage.getName() + "@" + Msg.toAddressString(romAddrForExceptionsAndExports) + " */" + com.sun.javacard.jcasm.Msg.eol);

	    // The first three bytes of the export component are skipped; a newline follows every
	    // eighth byte written, at indices 7, 15 and so on.
	    for (int i = 3; i < exportComponentByteArray.length; i++) { 
		this.exceptionsAndExports.append(Msg.toHexString(exportComponentByteArray[i]) + ", ");
		if ( i % 8 == 7 )
		    this.exceptionsAndExports.append(com.sun.javacard.jcasm.Msg.eol);
	    }
	    
	    // 3: export component
	    ptm.getPackageEntry(currentPackage).setPackageComponentLocation(
							    PackageTableManager.EXPORT_COMPONENT, 
							    romAddrForExceptionsAndExports,
							    exportComponentByteArray.length - 3); 
	    
	    this.exceptionsAndExports.append(com.sun.javacard.jcasm.Msg.eol);
		    
	    this.exportComponentLength += exportComponentByteArray.length-3;
	    // The next package's exception table or export component starts right after this export
	    // component.
	    romAddrForExceptionsAndExports += exportComponentByteArray.length - 3;

	    // Static fields are written per package here, which also places that package's initialized
	    // arrays in EEPROM.
	    outputStaticFields(r, pe);

	}
	// The package of the array classes, as in every array header.
	defineList.append("#define VM_ARRAY_IMPLEMENTATION_PKG " + PackageTableManager.VMArrayImplementationPkg);
	defineList.append(com.sun.javacard.jcasm.Msg.eol);
	defineList.append(com.sun.javacard.jcasm.Msg.eol);

	// From here on currentRomAddr marks the end of the ROM image.
	currentRomAddr = romAddrForExceptionsAndExports;

	// Each table location is read right after its addToMask call; the three tables follow the
	// array objects in initializedArrays.
	staticInitSize += exportedRefManager.addToMask(initializedArrays);
	defineList.append("#define GLOBAL_REFERENCE_TABLE_ADDRESS " + Msg.toAddressString(exportedRefManager.tableLocation) + com.sun.javacard.jcasm.Msg.eol);

	staticInitSize += objectManager.addToMask(initializedArrays);
	defineList.append("#define OBJECT_TABLE_ADDRESS " + Msg.toAddressString(objectManager.tableLocation) + com.sun.javacard.jcasm.Msg.eol);

	staticInitSize += ptm.createAndAddPackageLocTable(initializedArrays);
	defineList.append("#define PACKAGE_LOCATION_TABLE_ADDRESS " + Msg.toAddressString(ptm.packageLocTableAddress) + com.sun.javacard.jcasm.Msg.eol);
	
	defineList.append(com.sun.javacard.jcasm.Msg.eol);
	defineList.append("#define EXPORT_COMPONENT_BASE " + Msg.toAddressString(exceptionAndExportBase) + com.sun.javacard.jcasm.Msg.eol);

	// Eval(romLength) = ROM_END() - m_romBase...
	romLength = currentRomAddr - m_romBase;

	defineList.append("#define INITIAL_EXCEPTION_TABLE_LIST " + Msg.toAddressString(nextExceptionTable) + com.sun.javacard.jcasm.Msg.eol);

	rom.append(rom_AidAndPkgTblEntries);

	rom.append(com.sun.javacard.jcasm.Msg.eol+"/* Exception and Export information */" + com.sun.javacard.jcasm.Msg.eol);

	rom.append(exceptionsAndExports);

	rom.append(rom_GrtObjectPkgFilledTable);

	// The ROM must end before the EEPROM base: with ROM base 0 and length 0x8000 against the
	// default base 0x8000, 0x8000 >= 0x8000 and cref.2 is reported.
	if ( m_romBase + romLength >= m_e2Base ) {
	    Msg.error("cref.2", null);
	    Main.printStatus();
	}

	defineList.append("#define ROMSIZE " + romLength + com.sun.javacard.jcasm.Msg.eol);
	// Covers the static field components and initialized arrays allocated from m_e2Base.
	defineList.append("#define EEPROM_IMAGE_SIZE " + (currentEEPROMAddr-m_e2Base) + com.sun.javacard.jcasm.Msg.eol);
	defineList.append("#define NPACKAGES " + npackages + com.sun.javacard.jcasm.Msg.eol);
	// Array objects and tables follow the static field values in the staticinit array.
	this.staticInit.append(initializedArrays);
        if(m_apiPkgCount != -1){
	    this.defineList.append("#define API_PACKAGES_COUNT " + m_apiPkgCount + com.sun.javacard.jcasm.Msg.eol);
      	}
    }

    /**
     * Writes one class's entry into the class component and returns true for classes and false for
     * interfaces. An interface entry is a flags byte with its super-interface count, followed by
     * the super-interface references. A class entry holds flags, superclass, instance size, first
     * reference token, reference count, both method tables, the implemented interface tables and
     * remote info.
     */
    protected boolean outputClassInfo(JCClass c, StringBuffer classCompBuff , PackageTableEntry pe)
    {
	String mapTo = null;
	// The absolute address in the comment is the package's class component location from pass1
	// plus the class's relative offset.
	int componentBase = pe.componentInfoReference[PackageTableManager.CLASS_COMPONENT].compLocation;
	int addr = c.getRelocAddr();
	classCompBuff.append(com.sun.javacard.jcasm.Msg.eol + "/* class@" + Msg.toAddressString(addr + componentBase) + ":" + Msg.toHexString((short)addr) + ": " + Modifier.toString(c.getAttributes()) + " " + c.getName() + " */" + com.sun.javacard.jcasm.Msg.eol);

	// A class name mapped in the config is defined as its offset within the class component, not
	// its absolute address.
	mapTo = getMapEntry(c.getName());

	if (mapTo != null) {
	    defineList.append("#define " + mapTo + " " + Msg.toHexString((short)addr) + "\t/* " + c.getName() + " */" + com.sun.javacard.jcasm.Msg.eol);
	}

	// 0x40 marks shareable, 0x80 interface and 0x20 remote; the low nibble holds the
	// super-interface count for interfaces or the implemented interface count for classes.
	int flags = c.isShareable()? 0x40 : 0;
	if (Modifier.isInterface(c.getAttributes())) {
	    flags |= 0x80;
	    if (c.isRemote()) {
		flags |= 0x20;
	    }
	    int superCount = c.superInterfaceVector.size();
	    // The count must fit the 4-bit nibble, so 16 or more super-interfaces reports cref.3.
	    if (superCount > 0xF) {
		Object args[] = { c.getName() };
		Msg.error("cref.3", args);
		Main.printStatus();
	    }
	    classCompBuff.append(Msg.toHexString((byte)(flags | (superCount & 0xF))) + ", ");
	    Enumeration g = c.superInterfaceVector.elements();
	    while (g.hasMoreElements()) {
		SuperInterface si = (SuperInterface) g.nextElement();
		// A super-interface in the same package is referenced by its class component offset; one
		// from another package by its exported reference.
		addr = si.resolve().getRelocAddr();
		if ( !si.resolve().getParentPackage().equals(currentPackage) )
		    addr = exportedRefManager.getExportedReference(si.resolve());
		classCompBuff.append("HIGH(" + Msg.toHexString((short)addr) + "), ");
		classCompBuff.append("LOW(" + Msg.toHexString((short)addr) + "), ");
		classCompBuff.append(com.sun.javacard.jcasm.Msg.eol);
	    }
	    if (c.isRemote()) {
		addRemoteClassInfo(c, classCompBuff);
	    }
	    return false;
	} else {

	    flags |= (c.interfaceVector.size() & 0xF);
            
	    if (c.isRemote()){
		flags |= 0x20;
	    }
	    classCompBuff.append(Msg.toHexString((byte)flags) + ", ");

            JCClass superClass = c.getSuperClass();
            // A class without a superclass stores 0xffff in the superclass slot.
            if (superClass == null) {
            	addr = 0xffff;
            } else {
            	if ( !superClass.getParentPackage().equals(currentPackage) ) 
            	    addr = exportedRefManager.getExportedReference(superClass);
            	else
            	    addr = superClass.getRelocAddr();
            }
	    classCompBuff.append("HIGH(" + Msg.toHexString((short)addr) + "), ");
	    classCompBuff.append("LOW(" + Msg.toHexString((short)addr) + "), ");
            
	    // Compute Instance Size

	    int instanceSize = 0;
	    {
		// Instance size sums getInstanceSize along the superclass chain, so a class adding 2 to a
		// parent of 3 stores 5; the value is written as one byte.
		JCClass currentClass = c; 
		while (currentClass != null) {
		    instanceSize += currentClass.getInstanceSize();
		    currentClass = currentClass.getSuperClass();
		}
	    }

	    classCompBuff.append(Msg.toHexString((byte)instanceSize) + ", ");
            
	    // Compute first reference token (local)

	    int firstReferenceToken = c.getFirstReferenceToken();
	    // 0xff is written as is; any other token is shifted by the class's instance base.
	    if ( firstReferenceToken != 0xff)
		firstReferenceToken += c.getInstanceBase(); 

	    classCompBuff.append(Msg.toHexString((byte)firstReferenceToken) + ", ");

	    // Compute references field count (local)
	    classCompBuff.append(Msg.toHexString((byte)c.getReferenceCount()) + ", ");
            
	    // Base and count of Public Method Table
	    classCompBuff.append(Msg.toHexString((byte)(c.publicMethodTable.getBase())) + ", ");
	    classCompBuff.append(Msg.toHexString((byte)(c.publicMethodTable.getCount())) + ", ");
            
	    // Base and count of Package Method Table
	    classCompBuff.append(Msg.toHexString((byte)(c.packageMethodTable.getBase())) + ", ");
	    classCompBuff.append(Msg.toHexString((byte)(c.packageMethodTable.getCount())) + ", ");
            
	    classCompBuff.append(com.sun.javacard.jcasm.Msg.eol);
            
	    Enumeration g = c.publicMethodTable.elements();
	    while (g.hasMoreElements()) {
		JCMethod m = (JCMethod) g.nextElement();
		// Same-package methods use their method component offset unless they are exported;
		// exported methods and methods from other packages use their exported reference.
		if (m.getParentClass().getParentPackage().equals(currentPackage) ) { // same package
		    if ( m.isGRTCandidate() ) { // exported
			addr = exportedRefManager.getExportedReference( m );
		    } else
			addr = m.getRelocAddr();
		} else { // different package
		    addr = exportedRefManager.getExportedReference(m);
		}
		classCompBuff.append("HIGH(" + Msg.toHexString((short)addr) + "), ");
		classCompBuff.append("LOW(" + Msg.toHexString((short)addr) + "),\t\t/* " + m.getName() + " */" + com.sun.javacard.jcasm.Msg.eol);
	    }
	    
	    g = c.packageMethodTable.elements();
            
	    while (g.hasMoreElements()) {
		JCMethod m = (JCMethod) g.nextElement();
		addr = m.getRelocAddr();
		// Package method table entries beyond METHOD_LIMIT are written as exported references.
		if ( addr > METHOD_LIMIT ) {
		    addr = exportedRefManager.getExportedReference(m);
		} 
		classCompBuff.append("HIGH(" + Msg.toHexString((short)addr) + "), ");
		classCompBuff.append("LOW(" + Msg.toHexString((short)addr) + "),\t\t/* " + m.getName() + " */" + com.sun.javacard.jcasm.Msg.eol);
	    }
	
	    // Dump the Interface Table
	    if (c.interfaceVector.size() > 0) {
		classCompBuff.append(com.sun.javacard.jcasm.Msg.eol + "/* Implemented interface info */" + com.sun.javacard.jcasm.Msg.eol);
	    }
	    {
		Enumeration g1 = c.interfaceVector.elements();
		while (g1.hasMoreElements()) {
		    InterfaceTable itbl = (InterfaceTable) g1.nextElement();
		    // Bytes from index 2 onward of each interface table follow the resolved interface
		    // address, which stands in for the first two bytes; they are written as signed
		    // decimals.
		    byte table[] = itbl.toByteArray();
                    JCClass resolved = itbl.resolve();
		    // the reference to the JCClass might have to be from an exported class

                    if ( resolved.getParentPackage().equals(currentPackage) ) {
			addr = resolved.getRelocAddr();
		    } else
			addr = exportedRefManager.getExportedReference(resolved);
                    
		    classCompBuff.append("HIGH(" + Msg.toHexString((short)addr) + "), ");
		    classCompBuff.append("LOW(" + Msg.toHexString((short)addr) + "), ");
                
		    for (int i = 2; i < table.length; i++) {
			classCompBuff.append(table[i] + ", ");
		    }
		    classCompBuff.append(com.sun.javacard.jcasm.Msg.eol);
		}
	    }
	    // Remote info comes after the interface tables.
	    if (c.isRemote()) {
		addRemoteClassInfo(c, classCompBuff);
	    }
	    return true;
	}
    }
    
    /**
     * Adds #define lines only for fields whose names are mapped in the config: a non-final static
     * field gets its absolute EEPROM address, an instance field gets its field token, and static
     * final fields get none.
     */
    void outputFieldMappingInfo(JCClass c) {

	// iterate over fields
	Enumeration g = c.fieldElements();
	while (g.hasMoreElements()) {
	    Field field = (Field) g.nextElement();
	    int mod = field.getAttributes();
	    String mapTo ;
	    // get address of static field
	    if (Modifier.isStatic(mod) && ! Modifier.isFinal(mod)) {
		// A static field's absolute address is its package's static field component location plus
		// its relative offset.
		int staticFieldCompBaseAddr = PackageTableManager.getCompBaseAddress(currentPackage, PackageTableManager.STATIC_FIELD_COMPONENT);
		mapTo = getMapEntry(field.getName());

		if (mapTo != null) {
		    int addr = field.getRelocAddr();
		    addr += staticFieldCompBaseAddr;
		    defineList.append("#define " + mapTo + " " + Msg.toAddressString(addr) + "\t/* " + field.getName() + " */" + com.sun.javacard.jcasm.Msg.eol);
		}
	    }
	    // get address of instance field
	    if (!Modifier.isStatic(mod)) {
		mapTo = getMapEntry(field.getName());
		if (mapTo != null) {
		    defineList.append("#define " + mapTo + " " + field.getFieldIdentifier().getFieldToken() + "\t/* " + field.getName() + " */" + com.sun.javacard.jcasm.Msg.eol);
		}
	    }
	}
    }

    /**
     * Writes the remote part of a class entry. A class gets its remote method table, its anti hash
     * collision string, its simple name and its remote interface references; an interface gets
     * only its simple name. Each length or count is written as one byte.
     */
    protected void addRemoteClassInfo(JCClass c, StringBuffer classCompBuff)
    {
	JCPackage p = c.getParentPackage();
	if (!Modifier.isInterface(c.getAttributes())) { // not an interface
            
	    classCompBuff.append(com.sun.javacard.jcasm.Msg.eol + "/* Remote Method Information Table Count */" + com.sun.javacard.jcasm.Msg.eol);
	    classCompBuff.append(Msg.toHexString((byte)c.remoteMethods.size()) + ", " + com.sun.javacard.jcasm.Msg.eol);

	    if (c.remoteMethods.size() > 0) {
		// go ahead and output the remote Method table
		classCompBuff.append(com.sun.javacard.jcasm.Msg.eol + "/* Remote Method Information Table */" + com.sun.javacard.jcasm.Msg.eol);
                
		Enumeration g = c.remoteMethods.elements();
                
		while (g.hasMoreElements()) {
		    RemoteMethodInfo rmi = (RemoteMethodInfo)g.nextElement();
		    // The method signature offset is turned into an address through the package's
		    // signature pool.
		    int remoteMethodSignatureOffset =  p.getSignaturePool().getAddressForOffset(rmi.methodSigOffset);
                    
		    classCompBuff.append("HIGH(" + Msg.toHexString(rmi.remoteMethodHash) + "), ");
		    classCompBuff.append("LOW(" + Msg.toHexString(rmi.remoteMethodHash) + "), ");

		    classCompBuff.append("HIGH(" + Msg.toHexString((short)remoteMethodSignatureOffset) + "), ");
		    classCompBuff.append("LOW(" + Msg.toHexString((short)remoteMethodSignatureOffset) + "), ");
		    classCompBuff.append(Msg.toHexString(rmi.flagAndToken) + ", ");
		    classCompBuff.append("\t\t/* " + rmi.methodNameAndDesc + " */" + com.sun.javacard.jcasm.Msg.eol);
                    
		}
	    }
            
	    // The anti hash collision string
	    classCompBuff.append(com.sun.javacard.jcasm.Msg.eol + "/* Anti Hash Collision String Length and String itself */" + com.sun.javacard.jcasm.Msg.eol);
            
	    // A missing string is written as a single length byte of 0 with no data.
	    if (c.getAntiHashCollisionString() == null)  // not set
		classCompBuff.append(Msg.toHexString((byte)0) + ", ");
	    else {
		String hashCollisionString = c.getAntiHashCollisionString();
		classCompBuff.append(Msg.toHexString((byte)hashCollisionString.length()) + ", ");
		classCompBuff.append(Msg.toHexString(hashCollisionString.getBytes(), ", ") + ", " + Msg.eol);
	    }

	    /* The simple class name, without the package name */
	    
	    String className = c.getName();
	    // The text after the last "/" is kept; "a/b/C" gives "C", and a name without "/" is kept
	    // whole since lastIndexOf returns -1.
	    className = className.substring(className.lastIndexOf("/")+1);
                
	    classCompBuff.append(com.sun.javacard.jcasm.Msg.eol + "/* Class Name Length and Class Name */" + com.sun.javacard.jcasm.Msg.eol);
	    classCompBuff.append(Msg.toHexString((byte)className.length()) + ", ");

	    // String.getBytes uses the platform default charset.
	    byte nameBytes[] = className.getBytes();
	    classCompBuff.append(Msg.toHexString(nameBytes, ", ") + ", " + com.sun.javacard.jcasm.Msg.eol);
                                                                            
	    classCompBuff.append(com.sun.javacard.jcasm.Msg.eol + "/* Remote interface count and information */" + com.sun.javacard.jcasm.Msg.eol);
	    classCompBuff.append(Msg.toHexString((byte)c.remoteInterfaceVector.size()) + ", ");
	    classCompBuff.append(com.sun.javacard.jcasm.Msg.eol);
                
	    Enumeration g = c.remoteInterfaceVector.elements();
                
	    while (g.hasMoreElements()) {
		InterfaceTable itbl = (InterfaceTable) g.nextElement();
		int addr = 0;
		JCClass resolved = itbl.resolve();
		// the reference to the JCClass might have to be from an exported class
		if ( resolved.getParentPackage().equals(currentPackage) ) {
		    addr = resolved.getRelocAddr();
		} else
		    addr = exportedRefManager.getExportedReference(resolved);

		classCompBuff.append("HIGH(" + Msg.toHexString((short)addr) + "), ");
		classCompBuff.append("LOW(" + Msg.toHexString((short)addr) + "), ");
                                       
		classCompBuff.append("\t\t/*" + itbl.resolve().getName() + "*/");
	    }
	} else { // We are processing a Remote Interface
            
	    // The simple interface name, without the package name
	    String interfaceName = c.getName();
	    interfaceName = interfaceName.substring(interfaceName.lastIndexOf("/")+1);
                
	    classCompBuff.append(com.sun.javacard.jcasm.Msg.eol + "/* Remote interface name length name for " + interfaceName + " */" + com.sun.javacard.jcasm.Msg.eol);
	    classCompBuff.append(Msg.toHexString((byte)interfaceName.length()) + ", ");

	    byte nameBytes[] = interfaceName.getBytes();
	    classCompBuff.append(Msg.toHexString(nameBytes, ", ") + ", " + com.sun.javacard.jcasm.Msg.eol);
	}
    }

    /**
     * Builds the exception table header for the current package. It writes the link to the
     * previous table and the address of the entry count byte, then the package index and the entry
     * count. nextExceptionTable becomes this header's address, and the running address moves past
     * the header and all entries. In the 16-bit layout, a header at 0x1000 with 2 entries writes
     * 0x1005, where the count byte sits, and leaves the running address at 0x1016.
     */
    protected StringBuffer getExceptionTableHeader(){
	int totalSize = exceptionTableHeaderSize;
	// Required size for the Header 

	StringBuffer tempExceptionTable = new StringBuffer();
	tempExceptionTable.append("/* Exception table information for " +currentPackage.getName()+"@"+ Msg.toAddressString(romAddrForExceptionsAndExports) +" */"+com.sun.javacard.jcasm.Msg.eol); 

	// The 32-bit layout writes the link as four big-endian bytes; otherwise HIGH and LOW macros
	// split it.
	if (Main.FLAG_32_BIT) {
	    tempExceptionTable.append(Msg.toHexString((byte) (nextExceptionTable >> 24)) + ", ");
	    tempExceptionTable.append(Msg.toHexString((byte) (nextExceptionTable >> 16)) + ", ");
	    tempExceptionTable.append(Msg.toHexString((byte) (nextExceptionTable >> 8)) + ", ");
	    tempExceptionTable.append(Msg.toHexString((byte) (nextExceptionTable)) + ", ");
	} else {
	    tempExceptionTable.append( "HIGH(" +Msg.toHexString((short)nextExceptionTable) + "), ");
	    tempExceptionTable.append( "LOW(" + Msg.toHexString((short)nextExceptionTable) + "), ");
	}

	// Must follow the link write: the old value goes into this header and the new value points
	// here for the next package.
	nextExceptionTable = romAddrForExceptionsAndExports;
	romAddrForExceptionsAndExports += exceptionTableHeaderSize;

	if (Main.FLAG_32_BIT) {
	    tempExceptionTable.append(Msg.toHexString((byte) (romAddrForExceptionsAndExports >> 24))+", ");
	    tempExceptionTable.append(Msg.toHexString((byte) (romAddrForExceptionsAndExports >> 16))+", ");
	    tempExceptionTable.append(Msg.toHexString((byte) (romAddrForExceptionsAndExports >> 8) )+", ");
	    tempExceptionTable.append(Msg.toHexString((byte) (romAddrForExceptionsAndExports) )+", ");
	} else {
	    tempExceptionTable.append( "HIGH(" +Msg.toHexString((short)romAddrForExceptionsAndExports) + "), ");
	    tempExceptionTable.append( "LOW(" + Msg.toHexString((short)romAddrForExceptionsAndExports) + "), ");
	}
	
	// The package index is the package's position in packageDirectory.
	tempExceptionTable.append(Msg.toHexString((byte)packageDirectory.indexOf(currentPackage.getIdentifier())) + ", "+com.sun.javacard.jcasm.Msg.eol);	
	tempExceptionTable.append(nExceptionEntries + ", ");
	tempExceptionTable.append(com.sun.javacard.jcasm.Msg.eol);

	// One count byte plus eight bytes per entry: 2 entries add 17.
	romAddrForExceptionsAndExports += (nExceptionEntries * exceptionEntrySize  + 1 );
	totalSize += (nExceptionEntries * exceptionEntrySize  + 1 );
	romLength += totalSize;		
	
	return tempExceptionTable ;
    }

    /**
     * Writes each method's header and body into the method component and collects the method's
     * exception entries into the package's exception table buffer. A method name mapped in the
     * config is defined as its native token for native methods, otherwise as its method component
     * offset.
     */
    protected void outputMethods(JCClass c, StringBuffer methodCompBuff, StringBuffer exceptionTable, PackageTableEntry  pe)
    {
	int componentBase = pe.componentInfoReference[PackageTableManager.METHOD_COMPONENT].compLocation;
	Enumeration g = c.methodElements();
	while (g.hasMoreElements()) {
	    JCMethod m = (JCMethod) g.nextElement();
	    int addr = 0;
		    
	    if ( Modifier.isNative( m.getAttributes() ) )
		addr = m.getNativeToken();
	    else 
		addr = m.getRelocAddr();

	    String mapTo = getMapEntry(m.getName());

	    if (mapTo != null) {
		defineList.append("#define " + mapTo + " " + Msg.toHexString((short)addr) + "\t/* " + m.getName() + " */" + com.sun.javacard.jcasm.Msg.eol);
		// Mapping a method to MAIN_METHOD_OFFSET also defines MAIN_METHOD_PKGID as the package's
		// directory index.
		if (mapTo.equals("MAIN_METHOD_OFFSET")) {
		    defineList.append("#define MAIN_METHOD_PKGID " + Msg.toHexString((short)packageDirectory.indexOf(currentPackage.getIdentifier())) + "\t/* " + currentPackage.getName() + " */" + com.sun.javacard.jcasm.Msg.eol);
		}
	    }

	    int methodAddress = m.getRelocAddr();
	    methodCompBuff.append(com.sun.javacard.jcasm.Msg.eol + "/* method@" + Msg.toAddressString(methodAddress + componentBase) + ":" + Msg.toHexString((short)methodAddress) + ": " + Modifier.toString(m.getAttributes()) + " " + m.getName() + " */" + com.sun.javacard.jcasm.Msg.eol);
	    byte[] methodHeader = m.getMethodHeader();
	    methodCompBuff.append(Msg.toHexString(methodHeader, ", ") + ", " + com.sun.javacard.jcasm.Msg.eol);
            
	    // Abstract methods emit only their header; native methods emit the header and the one-byte
	    // native token counted in pass1.
	    if (Modifier.isAbstract(m.getAttributes())) {
		// abstract methods have only a header
	    } else if (Modifier.isNative(m.getAttributes())) {
		methodCompBuff.append(Msg.toHexString((byte)m.getNativeToken()) + ", " + com.sun.javacard.jcasm.Msg.eol);
	    } else {
		Enumeration h = m.statementElements();
		while (h.hasMoreElements()) {
		    Statement s = (Statement) h.nextElement();
		    format(s, m, methodCompBuff, componentBase);
                    // Statements without an instruction write nothing, so they get no separator.
                    if (s.getInstruction() != null) methodCompBuff.append(", " + com.sun.javacard.jcasm.Msg.eol);
		}
				
		ExceptionTable exTbl = m.getExceptionTable();
		if (exTbl != null) {
		    Enumeration h1 = exTbl.elements();
		    while(h1.hasMoreElements()) {
			ExceptionTableEntry entry = (ExceptionTableEntry)h1.nextElement();
			short start = (short)entry.getStartOffset();
			short activeLength = (short)entry.getActiveLength();
			// The top bit of the active length marks the outermost handler: length 0x0010 becomes
			// 0x8010.
			if (entry.isOuterMost())
			    activeLength |= 0x8000;					
			short handlerOffset = (short)entry.getHandlerOffset();
			short catchIndex = (short)entry.getCatchIndex();
			exceptionTable.append(formatBigEndian(start) + ", " + formatBigEndian(activeLength) + ", " + formatBigEndian(handlerOffset) + ", " + formatBigEndian(catchIndex) + ", " + com.sun.javacard.jcasm.Msg.eol);
			nExceptionEntries++;
		    }
		}
	    }				
	}
    }

    /**
     * Writes initial bytes for each static field in the same segment order and skip rule as pass1,
     * so each value sits at the field's relocated offset. Primitive initializers write their
     * value; array initializers write an object reference and place the array object in EEPROM.
     * The package table fields write their table reference, and other fields write zeros of the
     * field's size. Sizes other than 1, 2 or 4 throw InternalError.
     */
    protected void outputStaticFields(RomMask r, PackageTableEntry pe)
    {
	int compBase = pe.componentInfoReference[PackageTableManager.STATIC_FIELD_COMPONENT].compLocation;
	int relativeAddr = 0;
	int absoluteAddr = 0;
	
	StaticFieldComponent sfc = (StaticFieldComponent) packageFields.get(currentPackage);
	for (int j = 1; j <= 4; j++) {
	    Enumeration g = sfc.getSegment(j).elements();
	    while (g.hasMoreElements()) {
		Field field = (Field)g.nextElement();
		int mod = field.getAttributes();
		if ( Modifier.isStatic(mod) 	) {
		    FieldDescriptor descriptor = field.getDescriptor();
		    if (Modifier.isFinal(field.getAttributes()) &&
			descriptor.isPrimitive()) {
			continue;
		    }
		    relativeAddr = field.getRelocAddr();
		    absoluteAddr = relativeAddr + compBase;
		    StaticFieldInitializer init = field.getFieldInitializer();
		    if (init != null && init.isPrimitive()) {
			int data = init.getPrimitiveData(); 
			switch (field.size()) {
			    case 1:
				this.staticInit.append(Msg.toHexString((byte)data) + ",");
				staticInitSize++;
				break;
			    case 2:
				this.staticInit.append(Msg.to16BitHexString(data));
				staticInitSize += 2;
				break;
			    case 4:
				this.staticInit.append(Msg.to32BitHexString(data));
				staticInitSize += 4;
				break;
			    default:
				throw new InternalError();
			}
			this.staticInit.append( "\t/* " + field.getName() + " @ " + Msg.toAddressString(absoluteAddr) + ":" + Msg.toHexString((short)relativeAddr) + " */" + com.sun.javacard.jcasm.Msg.eol);
		    } else if (init != null && ! init.isPrimitive()) {
			// The array object itself goes to initializedArrays,
			// which is appended after the static fields.
			int objectRef = objectManager.addObject( currentEEPROMAddr );
			this.staticInit.append( Msg.to16BitHexString( objectRef ));
			this.staticInit.append( "\t/* " + field.getName() + " @ " + Msg.toAddressString(absoluteAddr) + ":" + Msg.toHexString((short)relativeAddr) + " */" + com.sun.javacard.jcasm.Msg.eol);
			staticInitSize += 2;
                        
			String descStr = descriptor.getDescriptorString();
			int[] data = init.getArrayData();
			byte[] obj;
			int addr;
			// A byte array of 3 elements takes 7 + 3 = 10 bytes; a short array of 3 takes 7 + 6 =
			// 13 and an int array of 3 takes 7 + 12 = 19.
			if (descStr.equals(BYTE_CLASS_NAME)) { // byte[]
			    obj = new byte[data.length + ARRAY_HEADER_SIZE];
			    obj[0] = OBJECT_TYPE_BYTE_ARRAY;
			    JCClass byteArrayClass = (JCClass) r.classSymbolTable.get(BYTE_CLASS_NAME);
			    addr = byteArrayClass.getRelocAddr();
                                
			    for (int i = 0; i < data.length; i++) {
				obj[ARRAY_HEADER_SIZE + i] = (byte)data[i];
			    }
			    
			    currentEEPROMAddr += (ARRAY_HEADER_SIZE + data.length);
			} else if (descStr.equals("[Z")) { // boolean[]
			    obj = new byte[data.length + ARRAY_HEADER_SIZE];
			    obj[0] = OBJECT_TYPE_BOOLEAN_ARRAY;
			    addr = ((JCClass)r.classSymbolTable.get("[Z")).getRelocAddr();
	                            
			    for (int i = 0; i < data.length; i++) {
				obj[ARRAY_HEADER_SIZE + i] = (byte)data[i];
			    }
			    currentEEPROMAddr += (ARRAY_HEADER_SIZE + data.length);
			} else if (descStr.equals("[S")) { // short[]
			    obj = new byte[data.length * 2 + ARRAY_HEADER_SIZE];
			    obj[0] = OBJECT_TYPE_SHORT_ARRAY;
			    addr = ((JCClass) r.classSymbolTable.get("[S")).getRelocAddr();
	                            
			    for (int i = 0; i < data.length; i++) {
				// Assuming Big-Endian
				obj[ARRAY_HEADER_SIZE + i * 2] = (byte)(data[i] >> 8);
				obj[ARRAY_HEADER_SIZE + i * 2 + 1] = (byte)data[i];
			    }
			    currentEEPROMAddr += (ARRAY_HEADER_SIZE + data.length * 2); 
			} else if (descStr.equals("[I")) { // int[]
			    obj = new byte[data.length * 4 + ARRAY_HEADER_SIZE];
			    obj[0] = OBJECT_TYPE_INT_ARRAY;
			    addr = ((JCClass) r.classSymbolTable.get("[I")).getRelocAddr();
	                            
			    for (int i = 0; i < data.length; i++) {
				// Assuming Big-Endian
				obj[ARRAY_HEADER_SIZE + i * 4] = (byte)(data[i] >> 24);
				obj[ARRAY_HEADER_SIZE + i * 4 + 1] = (byte)(data[i] >> 16);
				obj[ARRAY_HEADER_SIZE + i * 4 + 2] = (byte)(data[i] >> 8);
				obj[ARRAY_HEADER_SIZE + i * 4 + 3] = (byte)data[i];

			    }
			    currentEEPROMAddr += (ARRAY_HEADER_SIZE + data.length * 4);
			} else {
			    throw new InternalError();
			}
			// The package context goes into the high nibble of byte 1.
			byte pkgCntxt = ptm.getPkgContextForIndex(packageDirectory.indexOf(currentPackage.getIdentifier()));
			obj[1] = (byte)(pkgCntxt << 4); 
			obj[2] = (byte)(addr >> 8);
			obj[3] = (byte)(addr);
			obj[4] = (byte) PackageTableManager.VMArrayImplementationPkg;
			// The length stored is the element count, not the byte count.
			obj[5] = (byte) (data.length >> 8); 
			obj[6] = (byte) (data.length); 
			this.initializedArrays.append( Msg.toHexString(obj, ", ") + "," + com.sun.javacard.jcasm.Msg.eol);
			staticInitSize += obj.length;
                        
		    } else if ( field.getName().equals(packageTableField) ) {
			this.staticInit.append( Msg.to16BitHexString(PackageTableManager.packageTableReference));
			this.staticInit.append( "\t/* " + field.getName() + " @ " + Msg.toAddressString(absoluteAddr) + ":" + Msg.toHexString((short)relativeAddr) + " */" + com.sun.javacard.jcasm.Msg.eol);
		    } else if ( field.getName().equals(packageContextTableField) ) {
			this.staticInit.append( Msg.to16BitHexString(PackageTableManager.packageContextTableReference));
			this.staticInit.append( "\t/* " + field.getName() + " @ " + Msg.toAddressString(absoluteAddr) + ":" + Msg.toHexString((short)relativeAddr) + " */" + com.sun.javacard.jcasm.Msg.eol);
		    } else {
			switch (field.size()) {
			    case 1:
				this.staticInit.append("0,");
				staticInitSize++;
				break;
			    case 2:
				this.staticInit.append("0, 0,");
				staticInitSize += 2;
				break;
			    case 4:
				this.staticInit.append("0, 0, 0, 0,");
				staticInitSize += 4;
				break;
			    default:
				throw new InternalError();
			}
			this.staticInit.append( "\t/* " + field.getName() + " @ " + Msg.toAddressString(absoluteAddr) + ":" + Msg.toHexString((short)relativeAddr) + " */" + com.sun.javacard.jcasm.Msg.eol);

		    }
		}
	    }
	}
    }

    /**
     * Writes one statement's absolute and relative address as a comment, then the instruction. The
     * relative address is the method offset plus the header size plus the statement's pc: a method
     * at 0x20 with a 2-byte header and pc 5 gives 0x27.
     */
    protected void format(Statement s, JCMethod m, StringBuffer methodCompBuff, int methodCompBase)
    {
	// Statements without an instruction (labels or directives) emit nothing, and the caller
	// appends no separator after them.
	if (s.getInstruction() == null) {
	    return;
	}
	int relativeAddr = m.getRelocAddr() + m.getHeaderSize() + s.getRelPc();
	int absoluteAddr = relativeAddr + methodCompBase;
	methodCompBuff.append("/* " +  Msg.toAddressString(absoluteAddr) +  ":" + Msg.toHexString((short)relativeAddr) + ": */ ");
	format(s.getInstruction(), methodCompBuff);
    }

    /**
     * The mnemonic is written in upper case with a leading underscore; each operand adds its
     * bytes, each starting with ", ".
     */
    protected void format(Instruction i, StringBuffer methodCompBuff)
    {
	methodCompBuff.append("_" + i.getMnemonic().toUpperCase());

	Enumeration e = i.operandElements();
	while (e.hasMoreElements()) {
	    Operand o = (Operand) e.nextElement();
	    format(o, methodCompBuff);
	}			
    }

    /**
     * Writes an operand's bytes: resolved constant pool references as addresses, field offsets or
     * tokens, and immediates as big-endian bytes of their size. Immediates of any size other than
     * 1, 2 or 4 emit nothing.
     */
    protected void format(Operand o, StringBuffer methodCompBuff)
    {
	// CP_INDEX_W operands carry a resolved 16-bit reference; same-package targets use their relocated
	// offset, other packages go through the exported reference table.
	if (o.getType() == Operand.CP_INDEX_W) {

	    Info info = o.resolve();
	    int addr;
	    JCPackage parentPackage;
 
	    switch (info.getType()) {		
		case Info.CLASS_REF:
		case Info.SUPER_METHOD_REF:
		case Info.STATIC_METHOD_REF:
		    if (info.resolve() instanceof JCMethod) { // local package clinit
			parentPackage = ((JCMethod)info.resolve()).getParentClass().getParentPackage();
			if (parentPackage.equals(currentPackage)) {
			    addr = ((JCMethod)info.resolve()).getRelocAddr();
			    // A same-package method beyond METHOD_LIMIT is still written as its exported
			    // reference.
			    if ( addr > METHOD_LIMIT ) 
				addr = exportedRefManager.getExportedReference( info.resolve());
			} else 
			    addr = exportedRefManager.getExportedReference( info.resolve());

		    } else {
			parentPackage = ((JCClass)info.resolve()).getParentPackage();
			if (parentPackage.equals(currentPackage)) {
			    addr = info.resolve().getRelocAddr();
			} else
			    addr = exportedRefManager.getExportedReference( info.resolve() );							
		    }
		    methodCompBuff.append(", HIGH(" + Msg.toHexString((short)addr) + "), LOW(" + Msg.toHexString((short)addr) + ")");
		    break;

		case Info.INSTANCE_FIELD_REF:
		    Field f = (Field)info.resolve();
		    JCClass c = f.getParentClass();
                    
		    int fToken = f.getFieldIdentifier().getFieldToken();
                    
		    // An instance field's offset is its token plus its class's instance base; the wide
		    // form writes it as two bytes.
		    int offset = fToken + c.getInstanceBase();
                    
		    // High byte, then low byte of the offset.
		    methodCompBuff.append(", " + Msg.toHexString((byte) (offset >> 8)) + ", " + Msg.toHexString((byte) offset));
		    break;

		case Info.VIRTUAL_METHOD_REF:
		    JCMethod m = (JCMethod) info.resolve();
		    MethodIdentifier mid = m.getMethodIdentifier();
		    int token =  mid.getMethodToken();
		    int params = m.getParams();
		    // Virtual calls are written as a parameter count byte followed by the method token.
		    methodCompBuff.append(", " + Msg.toHexString((byte)params) + ", "
							  + Msg.toHexString((byte)token));
		    break;
		case Info.STATIC_FIELD_REF:
		    parentPackage = ((Field)info.resolve()).getParentClass().getParentPackage();
		    // A same-package static field is referenced by its offset within the static field
		    // component, not its EEPROM address.
		    if (parentPackage.equals(currentPackage))
			addr = info.resolve().getRelocAddr();
		    else
			addr = exportedRefManager.getExportedReference( info.resolve() );
		    methodCompBuff.append(", HIGH(" + Msg.toHexString((short)addr) + "), LOW(" + Msg.toHexString((short)addr) + ")");
		    break;

		default:
		    // Any other reference type under a wide index throws InternalError; under a narrow
		    // index only instance fields are accepted.
		    throw new InternalError();
	    }			
	} else if (o.getType() == Operand.CP_INDEX) {
	    Info info = o.resolve();
	    switch (info.getType()) {
		case Info.INSTANCE_FIELD_REF:
		    Field f = (Field)info.resolve();
		    JCClass c = f.getParentClass();
                    
		    // Compute the fToken based on super classes' defined tokens.
                    
		    int fToken = f.getFieldIdentifier().getFieldToken();
		    int offset = fToken + c.getInstanceBase();
                    
		    // The narrow form keeps only the low byte of the offset.
		    methodCompBuff.append(", " + Msg.toHexString((byte)offset));
                    
		    break;
		default:
		    throw new InternalError();
	    }
	} else if (o.size() == 1) {
	    // Negative one-byte values are wrapped in LOW() so the C text yields a byte.
	    if ( o.getValue() >= 0 )
		methodCompBuff.append(", " + o.getValue());
            else
		methodCompBuff.append(", LOW(" + o.getValue() + ")");
	} else if (o.size() == 2) {
	    // 0x1234 is written as "18, 52".
	    methodCompBuff.append(", " + ((o.getValue() >> 8) & 0xff) + ", " + (o.getValue() & 0xff));
	} else	if (o.size() == 4) {
            methodCompBuff.append(", " + ((o.getValue() >> 24) & 0xff) + ", " + ((o.getValue() >> 16) & 0xff) );
            methodCompBuff.append(", " + ((o.getValue() >> 8) & 0xff) + ", " + (o.getValue() & 0xff));
	}
    }

    public String formatBigEndian(short value) {
	return  "HIGH(" +Msg.toHexString(value) + "), " + "LOW(" + Msg.toHexString(value) + ")";
    }
	
    /**
     * Writes the whole output: a banner comment from the message bundle, then the defines under
     * __MASK_HEADER__ and, otherwise, the preamble with the rommask and staticinit arrays. The
     * stream is flushed but not closed.
     */
    public void write(OutputStream os)
    {
	PrintWriter pw = new PrintWriter(os);

        // Display copyright/version on MASK Compilation
        ResourceBundle messages =
            PropertyResourceBundle.getBundle("com/sun/javacard/jcasm/MessagesBundle");

        Object[] arguments = {
            new Integer(0), new Integer(0x0037)
        };

        pw.println("/*");
        pw.println(" * " + MessageFormat.format(messages.getString("crefbanner.1"), null));
        pw.println(" *");
        pw.println(" * " + MessageFormat.format(messages.getString("crefbanner.2"), null));
	pw.println(" * " + MessageFormat.format(messages.getString("maskMain.0"), arguments));

	String copyRight1Message = messages.getString("main.2");

	// Split the copyright message into its two lines
	int Strindex = copyRight1Message.indexOf("\n");
	String cr1  = copyRight1Message.substring(0, Strindex);
	String cr2 = copyRight1Message.substring(Strindex+1);
	String cr3 = messages.getString("main.3");
	cr2 = cr3 + cr2;
	
        pw.println(" * " + MessageFormat.format(cr1, null));
        pw.println(" * " + MessageFormat.format(cr2, null));

        pw.println(" */");
	pw.println(" ");

	// A single output serves both as the header, when __MASK_HEADER__ is defined, and as the array
	// source.
	pw.println("#ifdef __MASK_HEADER__" + com.sun.javacard.jcasm.Msg.eol);
	pw.println(this.defineList.toString());
	pw.println("#else" + com.sun.javacard.jcasm.Msg.eol);
	pw.println(this.preamble.toString());
	pw.println("ROM_ARRAY(u8, rommask) = {");
	pw.println(this.rom.toString());
	pw.println("};");

	pw.println("ROM_ARRAY(u8, staticinit) = {");
        // An empty static area still prints NULL so the array is never written empty.
        if (staticInit.length() == 0) {
            pw.println(" NULL ");
        } else {
            pw.print(staticInit.toString());
        }
	pw.println("};");

	pw.println("#endif /* __MASK_HEADER__ */" + com.sun.javacard.jcasm.Msg.eol);

	pw.flush();
    }
}
