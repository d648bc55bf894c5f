package com.sun.javacard.jcasm.mask;

import com.sun.javacard.jcasm.AppletDeclarator;
import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;

import java.util.Enumeration;

/**
 * Builds the package table, the package context table and the package
 * location table of the mask. Main methods: 1. getPackageEntry(JCPackage p);
 * 2. getPkgContextForIndex(int index); 3. void setClassAddresses(); 4. void
 * createAndAddPackageTableInfo(RomMask mask); 5. createAndAddPackageLocTable
 * 
 */
class PackageTableManager {
	/**
	 * Byte 0 of each object header holds one of these types. Entry-point simple objects add 12,
	 * giving 0x20 | 12 = 0x2C.
	 */
	private static final byte TYPE_SIMPLE_OBJECT = (byte) 0x20;
	private static final byte TYPE_BYTE_ARRAY = (byte) 0x80;
	private static final byte TYPE_REFERENCE_ARRAY = (byte) 0xE0;
	protected static final byte JCRE_CONTEXT = (byte) 0x00;

	public static final int MAX_AID_SIZE = 16;
	/**
	 * Sets the size of every table indexed by package: 33 slots give a 76-byte main package table
	 * and a 66- or 132-byte location table.
	 */
	public static final int PACKAGE_MAX = 33; // Max packages allowed by de
												// entry point.
	public static final int APPLET_PACKAGE_MAX = 16;
	public static final String SINGLE_BYTE_FILLER = "0x00, ";

	public static final int CLASS_COMPONENT = 0;
	public static final int METHOD_COMPONENT = 1;
	public static final int STATIC_FIELD_COMPONENT = 2;
	public static final int EXPORT_COMPONENT = 3;

	/**
	 * An AID object is a 5-byte simple header plus a 2-byte reference to its byte array.
	 */
	private static final int AID_OBJECT_SIZE = 7;
	// Reference Array Object has 9 bytes of header and 1 byte of extra header
	// as the flag is set.
	protected static final int REF_ARRAY_HEADER_SIZE = 10;
	/**
	 * References are 2 bytes, high byte first.
	 */
	protected static final int REF_SIZE = 2;

	// Used to initialize the offsets of well-known classes in RAM/Flash
	static int byteClassOffset;
	static int refClassOffset;

	// Used for referencing the byte array implementation.
	static int VMArrayImplementationPkg;

	/**
	 * setClassAddresses sets these statics, and every header builder below reads them, so that
	 * call must come first.
	 */
	static int AIDClassOffset;
	static int AIDClassPkgId;
	// Package Entry table information
	protected static int packageEntryClassRef; // PackageEntry
	static int pkgEntryPkgId;

	// Package Entry Table class references
	protected static int appletEntryClassOffset; // AppTableEntry
	protected static int appletEntryPkgId;

	// static variables that provide the reference of the tables.
	static int packageTableReference;
	static int packageContextTableReference;

	/**
	 * Next free index in packages. addPackage fills slots in order, so the filled entries form a
	 * prefix.
	 */
	int packageCount = 0;
	int currentPackageEntryCount = 0;

	/* Structure of Package Context Table. */
	static byte[] appletPkgContextTable;

	/*
	 * Table/arrays to store the Main Package Table, Package Info Table,
	 * Components Info Table, and AIDs for Main Table. Tables initially populated
	 * at the assembler level, but finally stored into the object table.
	 * Implicit assumption, that the IDs arrive in a consecutive order !!!
	 */
	// Information Table of all the packages
	static PackageTableEntry[] packages;
	int packageLocTableAddress;

	/**
	 * The tables are static, so a new instance discards the packages and contexts of any earlier
	 * one.
	 */
	PackageTableManager() {
		packages = new PackageTableEntry[PACKAGE_MAX];
		packageEntryClassRef = 0;

		appletPkgContextTable = new byte[APPLET_PACKAGE_MAX];
		packageTableManagerBuffer = new StringBuffer();

		// -1 marks a free context slot. addAppletPackageContext takes the first -1, and
		// getPkgContextForIndex returns -1 when nothing matches.
		for (int i = 0; i < APPLET_PACKAGE_MAX; i++) {
			appletPkgContextTable[i] = -1;
		}
	}

	PackageTableEntry addPackage(JCPackage p) {
		PackageTableEntry pe = new PackageTableEntry(p);
		// cref.5 is reported once all 33 slots are taken.
		if (packageCount >= PACKAGE_MAX) {
			Msg.error("cref.5", null);
			Main.printStatus();
		}
		packages[packageCount] = pe;
		packageCount++;
		return pe;
	}

	/**
	 * Returns the PackageEntry for a JCPackage.
	 */
	PackageTableEntry getPackageEntry(JCPackage p) {
		// Scans every slot and skips empty ones. Returns null when p is not in the mask.
		for (int i = 0; i < PACKAGE_MAX; i++) {
			if (packages[i] != null) {
				if (packages[i].packageInfo.equals(p)) {
					return packages[i];
				}
			}
		}
		return null;
	}

	/**
	 * adds a package context to the table at the first available slot.
	 */
	void addAppletPackageContext(int pkgContext) {
		// i is declared outside the loop so the check below can tell whether a free slot was
		// found.
		int i;
		for (i = 0; i < APPLET_PACKAGE_MAX; i++) {
			if (appletPkgContextTable[i] == -1) {
				// Only the low 8 bits of pkgContext are stored.
				appletPkgContextTable[i] = (byte) pkgContext;
				break;
			}
		}
		// no free slot left in the context table.
		if (i >= APPLET_PACKAGE_MAX) {
			Msg.error("cref.6", null);
			Main.printStatus();
		}
	}

	/**
	 * Searches an index in the context table.
	 */
	byte getPkgContextForIndex(int index) {
		// Returns the slot position, not the stored value. For example, a context stored in the
		// third slot yields 2.
		for (byte i = 0; i < APPLET_PACKAGE_MAX; i++) {
			if (appletPkgContextTable[i] == index) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * returns the base address of the given component type.
	 */
	static int getCompBaseAddress(JCPackage p, int compId) {
		// compId indexes componentInfoReference directly; the *_COMPONENT constants give 0 to 3.
		for (int i = 0; i < PACKAGE_MAX; i++) {
			PackageTableEntry pe = packages[i];
			if (pe != null && pe.packageInfo.equals(p)) {
				// compId selects the component (CLASS_COMPONENT, METHOD_COMPONENT, ...).
				return pe.componentInfoReference[compId].compLocation;
			}
		}
		// perhaps, the target package is not part of our mask.
		return 0;
	}

	/**
	 * Creates and adds AID information for a package: a byte array object
	 * holding the AID bytes and an AID object referencing it.
	 */
	protected static int createAIDObject(byte[] aidBytes, boolean isEntryPointObject) {
		// backup the start address of the AID object table.
		int currentROMAddr = CrefOutputFormatter.cof.currentRomAddr;

		// The byte array is registered before the AID object, because the AID object embeds the
		// array's reference in bytes 5 and 6.
		byte[] aidArray = createByteArrayObject((short) aidBytes.length, aidBytes, JCRE_CONTEXT, false);
		// Registered at the address before it is advanced, which is the start of the byte array.
		int aidArrayRef = CrefOutputFormatter.objectManager.addObject(currentROMAddr);

		// append aid array data to the list of static initialized byte arrays.
		CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append("/* AID Array @" + Msg.toAddressString(currentROMAddr)
				+ " */");
		CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString(aidArray, ", ") + "," + Msg.eol);

		// A 16-byte AID takes 7 + 16 = 23 bytes, so the AID object starts 23 bytes later and the
		// pair advances the ROM address by 30.
		currentROMAddr += aidArray.length;

		byte[] aidObject = new byte[AID_OBJECT_SIZE];
		createSimpleObjectHeader(aidObject, AIDClassOffset, JCRE_CONTEXT, isEntryPointObject, AIDClassPkgId);

		// store aid array reference.
		aidObject[5] =(byte) (aidArrayRef >> 8);
		aidObject[6] =(byte) aidArrayRef;

		// append aid object data to the list of static initialized byte arrays.
		CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append("/* AID Object @" + Msg.toAddressString(currentROMAddr)
				+ " */");
		CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString(aidObject, ", ") + "," + Msg.eol);

		// create reference of the AID and add to Object Table.
		int aidObjectRef = CrefOutputFormatter.objectManager.addObject(currentROMAddr);

		// The shared ROM address is then updated, so the next AID or table entry follows directly
		// after this object.
		currentROMAddr += AID_OBJECT_SIZE;

		// reference initializated tables.
		CrefOutputFormatter.cof.currentRomAddr = currentROMAddr;
		return aidObjectRef;
	}

	/*** (re-)visit the JCRE internal classes. */
	void setClassAddresses() {
		// byte[] array class.
		JCClass byteArrayClass = (JCClass) rommask.classSymbolTable.get("[B");
		// "[B" and "[L;" must be in classSymbolTable. Their relocation addresses go into every
		// array header built here.
		byteClassOffset = byteArrayClass.getRelocAddr();

		// Byte-array and reference-array headers both take the package id of the byte array
		// class's package.
		VMArrayImplementationPkg = CrefOutputFormatter.cof.packageDirectory.indexOf(byteArrayClass.getParentPackage()
				.getIdentifier());

		// reference array class.
		JCClass refArrayClass = (JCClass) rommask.classSymbolTable.get("[L;");
		refClassOffset = refArrayClass.getRelocAddr();

		// javacard/framework/AID
		JCClass aidClass = (JCClass) rommask.classSymbolTable.get("javacard/framework/AID");
		// Without javacard/framework/AID, cref.7 is only a warning, and AID headers get class
		// offset 0.
		if(aidClass != null){
		AIDClassOffset = aidClass.getRelocAddr();
                AIDClassPkgId = CrefOutputFormatter.cof.packageDirectory.indexOf(aidClass.getParentPackage()
                                .getIdentifier());
		}else{
			// Although there is no hard assertion it is highly likely, 
			// that a pure user package does not even use AID objects.
			Msg.warn("cref.7", null);
			AIDClassOffset = 0x00;
		}

		// com/sun/javacard/impl/AppTableEntry
		JCClass appletEntryClass = (JCClass) rommask.classSymbolTable.get("com/sun/javacard/impl/AppTableEntry");
		// AppTableEntry and PackageEntry must be in the mask, because getRelocAddr is called on
		// the lookup result directly.
		appletEntryClassOffset = appletEntryClass.getRelocAddr();
		appletEntryPkgId = CrefOutputFormatter.cof.packageDirectory.indexOf(appletEntryClass.getParentPackage()
				.getIdentifier());

		// com/sun/javacard/impl/PackageEntry
		JCClass pkgEntryClass = (JCClass) rommask.classSymbolTable.get("com/sun/javacard/impl/PackageEntry");
		packageEntryClassRef = pkgEntryClass.getRelocAddr();
		pkgEntryPkgId = CrefOutputFormatter.cof.packageDirectory.indexOf(pkgEntryClass.getParentPackage().getIdentifier());
	}

	/**
	 * Assembles the main table of the package. Stores the reference of this
	 * table in packageTableReference.
	 */
	private void createPackageTable() {
		// 33 references of 2 bytes plus the 10-byte header: 33 * 2 + 10 = 76 bytes.
		int packageTableSize = PACKAGE_MAX * REF_SIZE + REF_ARRAY_HEADER_SIZE;
		targetPackageMgrTable = new byte[packageTableSize];

		// Add the package array Object Header - PackageTable[].
		createRefArrayObjectHeader(targetPackageMgrTable, PACKAGE_MAX, JCRE_CONTEXT, packageEntryClassRef, pkgEntryPkgId);

		// Add a reference for each entry in the PackageEntry ByteArray. 
		createPackageTableEntries();

		// Read only after the entries are built. The table takes 76 bytes from here.
		int currentEEPROMAddr = CrefOutputFormatter.cof.getCurrentEEPROMAddr();
		packageTableManagerBuffer.append("/* Main Package Table @" + Msg.toAddressString(currentEEPROMAddr) + "*/"
				+ Msg.eol);
		for (int i = 0; i < targetPackageMgrTable.length; i++) {
			packageTableManagerBuffer.append(Msg.toHexString(targetPackageMgrTable[i]) + ", ");
			// Twelve bytes per output line.
			if ((i % 12) == 11) {
				packageTableManagerBuffer.append(Msg.eol);
			}
		}
		packageTableManagerBuffer.append(Msg.eol);

		// Registered at its start address, then the EEPROM pointer moves past all 76 bytes.
		packageTableReference = CrefOutputFormatter.objectManager.addObject(currentEEPROMAddr);
		CrefOutputFormatter.cof.setCurrentEEPROMAddr(currentEEPROMAddr + packageTableSize);

		// The buffer also holds the context table text written earlier, so both tables reach
		// initializedArrays here.
		CrefOutputFormatter.initializedArrays.append(packageTableManagerBuffer.toString());
	}

	/**
	 * Creating intital part of ObjectArray Dump, PacakgeTable[] =>PackageEntry
	 */
	private void createPackageTableEntries() {
		// Entries are packed from byte 10 in slot order. Bytes past the last filled slot stay 0,
		// while the header still declares 33 elements.
		int newIndex = REF_ARRAY_HEADER_SIZE;

		CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.eol + "/*Package Table start*/" + Msg.eol);

		// Iterate through the available package entries.
		for (int i = 0; i < PACKAGE_MAX; i++) {
			if (packages[i] != null) {
				PackageTableEntry pe = packages[i];
				// The reference returned by addToMask is stored high byte first in two bytes.
				int packageEntryRef = pe.addToMask();
				targetPackageMgrTable[newIndex] = (byte) (packageEntryRef >> 8);
				targetPackageMgrTable[newIndex + 1] = (byte) (packageEntryRef);
				newIndex = newIndex + REF_SIZE;
			}
		}
	}

	/**
	 * Writes the Package Context Table of the package. Stores the reference of
	 * this table in packageContextTableReference.
	 */
	void createAndAddPackageContextTable() {
		// The context table goes to EEPROM as a byte array of 7 + 16 = 23 bytes.
		int currentEEPROMAddr = CrefOutputFormatter.cof.getCurrentEEPROMAddr();

		byte[] pkgContextTable = createByteArrayObject((short) APPLET_PACKAGE_MAX, appletPkgContextTable, JCRE_CONTEXT,
				false);

		packageTableManagerBuffer.append(Msg.eol + "/* Package Context Table @" + Msg.toAddressString(currentEEPROMAddr)
				+ " */" + Msg.eol);
		for (int i = 0; i < pkgContextTable.length; i++) {
			packageTableManagerBuffer.append(Msg.toHexString(pkgContextTable[i]) + ", ");
			if ((i % 12) == 11) {
				packageTableManagerBuffer.append(Msg.eol);
			}
		}
		packageTableManagerBuffer.append(Msg.eol);

		// The text is only added to packageTableManagerBuffer here. It reaches the output when
		// createPackageTable appends that buffer.
		packageContextTableReference = CrefOutputFormatter.objectManager.addObject(currentEEPROMAddr);
		CrefOutputFormatter.cof.setCurrentEEPROMAddr(currentEEPROMAddr + pkgContextTable.length);
	}

	protected static StringBuffer packageTableManagerBuffer;
	private static byte[] targetPackageMgrTable;
	/** The mask being built */
	RomMask rommask;

	/**
	 * Creates the Package Entry Table and the Package Context Table for the
	 * ROM. The java object structure is provided in the Tables defined above.
	 * The structures are appended to the output buffers and added to the
	 * object table.
	 */
	void createAndAddPackageTableInfo(RomMask mask) {
		// set class address numbers
		rommask = mask;
		// Must run first, because the AID objects and array headers built below read the class
		// offsets it sets.
		setClassAddresses();
		// Add AID and PackageEntry for each package on the ROM.
		for (int i = 0; i < packages.length; i++) {
			if (packages[i] != null) {
				PackageTableEntry pe = packages[i];
				CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append("/* AID for " + pe.packageInfo.getName() + " */"
						+ Msg.eol);
				// Each package gets its AID objects in ROM before its applets are recorded.
				pe.pkgAID = createAIDObject(pe.packageInfo.getIdentifier().getAid().toByteArray(), false);

				// Add AppletEntry info to the PackageEntry.
				Enumeration applets = pe.packageInfo.appletElements();
				while (applets.hasMoreElements()) {
					pe.setAppletInformation((AppletDeclarator) applets.nextElement());
				}
			}
		}

		// Appends the generated table objects to the output string buffer.
		createAndAddPackageContextTable();
		// The context table must be written into packageTableManagerBuffer before
		// createPackageTable flushes that buffer. It also gets the lower EEPROM address.
		createPackageTable();
	}

	/**
	 * createAndAddPackageLocTable. Writes the Package Location Table to the
	 * given buffer. Package Location Table contains all the Package Info
	 * Tables. We do not refer package location table from the objectTable. So
	 * we donot have to update its location. We save location of
	 * package info tables and componentInfo tables and add them into
	 * GlobalReferenceTable.
	 */
	int createAndAddPackageLocTable(StringBuffer buffer) {
		/* Package Location Table is made up of two tables. */

		int currentAddress = CrefOutputFormatter.cof.getCurrentEEPROMAddr();
		// ROM and EEPROM addresses advance separately. Only the EEPROM part counts toward the
		// returned length.
		int currentAddressRom = CrefOutputFormatter.cof.currentRomAddr;
		int startLoc = currentAddress; // to return generated length.

		/*
		 * First Package Location table is added into the buffer for package
		 * info tables & ComponentInfoTable's. These tables are added to global
		 * refererence table.
		 */
		CrefOutputFormatter.cof.rom_GrtObjectPkgFilledTable.append("/* Package Location Table @"
				+ Msg.toAddressString(currentAddressRom) + "*/" + Msg.eol);

		/*
		 * loop over all packages:
		 * a) Add the Component Table Info of the package to the global table 
		 * b) add the address of the component info table to the package info table.
		 */
		for (int i = 0; i < packages.length; i++) {
			if (packages[i] != null) {
				PackageTableEntry pe = packages[i];
				// Get the package location and update it to Global Tables
				currentAddressRom += pe.addPackageLocInfoToMask( CrefOutputFormatter.cof.rom_GrtObjectPkgFilledTable, currentAddressRom);
			}
		}

		// Each addPackageLocInfoToMask call returns the ROM bytes it used, so the ROM address now
		// points past all packages' info tables.
		CrefOutputFormatter.cof.currentRomAddr = currentAddressRom;
		buffer.append("/* Package Location Table: Main Table @" + Msg.toAddressString(currentAddress) + "*/" + Msg.eol);

		// Records the EEPROM start of the main location table.
		packageLocTableAddress = currentAddress;
		// Then the main table with the component info table address of each
		// package slot is added to the buffer.

		// Empty slots are filled with a zero address of 2 bytes (4 bytes in 32-bit mode).
		String filler = SINGLE_BYTE_FILLER + SINGLE_BYTE_FILLER;
		// An empty slot gets two zero bytes, or four in 32-bit mode, matching the width of a
		// written address.
		if (Main.FLAG_32_BIT) {
			filler = filler + SINGLE_BYTE_FILLER + SINGLE_BYTE_FILLER;
		}
		for (int i = 0; i < PACKAGE_MAX; i++) {
			if (packages[i] != null) {
				if (Main.FLAG_32_BIT) {
					buffer.append(Msg.to32BitHexString(packages[i].comInfoTableAddress));
				} else {
					buffer.append(Msg.to16BitHexString(packages[i].comInfoTableAddress));
				}
			} else {
				buffer.append(filler);
			}
			// Eight entries per output line.
			if ((i % 8) == 7) {
				buffer.append(Msg.eol);
			}
		}

		// The size is fixed whatever the number of filled slots: 33 * 4 = 132 or 33 * 2 = 66
		// bytes.
		if (Main.FLAG_32_BIT) {
			currentAddress += 132;
		} else {
			currentAddress += 66;
		}
		// return the length of the generated table
		CrefOutputFormatter.cof.setCurrentEEPROMAddr(currentAddress);
		return (currentAddress - startLoc);
	}

	/*** C O N S T A N T   O B J E C T   T E M P L A T E   B U I L D E R S */
	/**
	 * Creates a header for a simple object at the beginning of the buffer. Type
	 * and context are handled as bytes.
	 * 
	 */
	protected static void createSimpleObjectHeader(byte[] obj, int cls, byte context, boolean pkgEntryTable, int classContext) {
		// context and classContext are cut to one byte. cls is written high byte first in bytes 2
		// and 3.
		byte type = TYPE_SIMPLE_OBJECT;
		if (pkgEntryTable) {
			// Entry point objects get additional type flags.
			type = TYPE_SIMPLE_OBJECT | 12 ;
		}
		obj[0] = type;
		obj[1] = context;
		obj[2] =(byte) (cls >> 8);
		obj[3] =(byte) cls;
		obj[4] =(byte) classContext;
	}

	/**
	 * creates a Bytearray object Template for a given (static initialized)
	 * content.
	 */
	// TODO: modifiers!  
	protected static byte[] createByteArrayObject(short count, byte[] data, byte context, boolean isJCREEntryPointObject) {
		// Header layout: type, context, class offset (2 bytes), package id, length (2 bytes).
		int byteArrayHeaderSize = 7;
		int totalSize = byteArrayHeaderSize + count;
		byte[] targetObject = new byte[totalSize];

		// Byte Array Header
		targetObject[0] = TYPE_BYTE_ARRAY;
		targetObject[1] = context;
		targetObject[2] =(byte) (byteClassOffset >> 8);
		targetObject[3] =(byte) byteClassOffset;
		targetObject[4] =(byte) VMArrayImplementationPkg;
		// Array Length
		targetObject[5] =(byte) (count >> 8);
		targetObject[6] =(byte) count;

		// Copy data
		for (int i = 0; i < count; i++) {
			// data must hold at least count bytes, and any extra bytes are ignored. A count of 0
			// gives the 7-byte header alone.
			targetObject[byteArrayHeaderSize + i] = data[i];
		}
		return targetObject;
	}

	/**
	 * Creates the header for a ReferenceArrayObject Template. Object Header has
	 * 10 byte = 9 bytes for header + 1 Extra byte for package entry table in
	 * JCRE.
	 */
	protected static void createRefArrayObjectHeader(byte[] obj, int size, byte context, int cls, int pkg) {
		// Bytes 0 to 6 follow the byte array layout, but with refClassOffset. Bytes 7 to 9 name
		// the element class and its package.
		obj[0] = TYPE_REFERENCE_ARRAY;
		obj[1] = context;
		obj[2] =(byte) (refClassOffset >> 8);
		obj[3] =(byte) refClassOffset;
		obj[4] =(byte) VMArrayImplementationPkg;
		obj[5] =(byte) (size >> 8);
		obj[6] =(byte) size;
		// Element class and package
		obj[7] =(byte) (cls >> 8);
		obj[8] =(byte) cls;
		obj[9] =(byte) pkg;
	}
}
