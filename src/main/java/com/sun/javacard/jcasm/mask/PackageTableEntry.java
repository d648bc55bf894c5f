/*
 * Builds one package's entry for a ROM mask image as hex byte text, appended to the shared
 * CrefOutputFormatter.cof.rom_AidAndPkgTblEntries buffer. The constructor takes the package
 * version and applet count from the JCPackage. Callers then supply the applets, name, static
 * reference count, component locations and pkgAID. addToMask writes the applet reference array,
 * then the name array, then the entry itself, each at the current ROM address. Each one is
 * registered with objectManager and currentRomAddr is advanced past it. addPackageLocInfoToMask
 * writes the four component location and size pairs to a separate caller buffer.
 */
package com.sun.javacard.jcasm.mask;

import com.sun.javacard.jcasm.AppletDeclarator;
import com.sun.javacard.jcasm.JCMethod;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;
import com.sun.javacard.jcasm.PackageIdentifier;

class PackageTableEntry {

    /**
     * Both constants are written into the entry, so its import count and imported-package
     * reference are always zero.
     */
    static final int importCount = 0; // imports removed
    static final int importedPkgsArrayRef = 0; // no imports..
    /**
     * No method here assigns this reference; addToMask emits its high byte then its low byte, so
     * it must be set before that call.
     */
    int pkgAID; // reference to the package AID object
    int pkgMinor;
    int pkgMajor;
    int staticRefFieldCount;
    int appletCount;
    int pkgNameLength;
    byte[] pkgName;
    /**
     * Next free slot in applets, so setAppletInformation may be called at most appletCount times.
     */
    int appletIndex = 0; // used when adding applet information
    JCPackage packageInfo;
    /**
     * Left null when the package has no applets; every use of it is guarded by appletCount > 0.
     */
    AppletInfo[] applets;

    /**
     * Both references stay 0 when the matching object is not written, and 0 is then what the
     * package entry records.
     */
    int appTableRef = 0; // reference for the list of applets.
    int nameArrayRef = 0; // reference for the package name array.

    /**
     * Indexed by component id 0 to 3; addPackageLocInfoToMask reads all four, so each must be set
     * through setPackageComponentLocation first.
     */
    ComponentLocInfo[] componentInfoReference;
    int comInfoTableAddress;
    /**
     * Byte size of the component location structure: 24 equals four entries of 6 bytes and 16
     * equals four entries of 4 bytes, matching the wider location written in 32-bit mode.
     */
    int PACKAGE_LOCATION_INFORMATION_SIZE;
    PackageTableEntry(JCPackage pkg) {
            if(Main.FLAG_32_BIT == true) {
              PACKAGE_LOCATION_INFORMATION_SIZE =24;
            }else {
              PACKAGE_LOCATION_INFORMATION_SIZE =16;
            }
        packageInfo = pkg;
        PackageIdentifier pid = pkg.getIdentifier();
        pkgMinor = pid.getMinorVersion();
        pkgMajor = pid.getMajorVersion();
        appletCount = pkg.appletCount();
        if (appletCount > 0) {
            applets = new AppletInfo[appletCount];
        }

        // component information
        componentInfoReference = new ComponentLocInfo[4];

    }

    void setStaticRefFieldCount(int fieldCount) {
        staticRefFieldCount = fieldCount;
    }

    void setAppletInformation(AppletDeclarator applet) {
        // AID, install method address
        byte[] appletAid = applet.getAid().toByteArray();
        JCMethod method = applet.resolve();
        int installMethodAddr = method.getRelocAddr();
        // addresses beyond the 15-bit range are replaced by an exported reference
        if (installMethodAddr > 0x7FFF) {
            installMethodAddr = CrefOutputFormatter.exportedRefManager.getExportedReference(method);
        }
        CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append("/* AID for Applet in package "
                + packageInfo.getName()
                + " */"
                + Msg.eol);
        int appletAIDRef = PackageTableManager.createAIDObject(appletAid, true);
        // Pairs the new AID object's reference with the install address, so applets fills in
        // declaration order.
        applets[appletIndex] = new AppletInfo(appletAIDRef, installMethodAddr);
        appletIndex++;
    }

    void setPkgNameInfo(byte[] nameBytes) {
        pkgNameLength = nameBytes.length;
        pkgName = nameBytes;
    }

    void setPackageComponentLocation(int componentId, int componentLocation, int componentSize) {
        componentInfoReference[componentId] = new ComponentLocInfo(componentLocation, componentSize);
    }

    void addAppletInfoArrayToMask() {
        // build the array of applet refs and add the object to the object manager
        if (appletCount > 0) {
            // A 10-byte header followed by one big-endian 2-byte reference per applet; three
            // applets give 10 + 3 * 2 = 16 bytes.
            byte[] appInfoObject = new byte[10 + (appletCount * 2)];
            int i = 0, j = 0;
            for (; i < appletCount; i++) {
                // Each AppletInfo is added to the mask here, before this array, so its reference
                // is known when the array bytes are filled.
                int ref = applets[i].addToMask();
                appInfoObject[10 + j] = (byte) (ref >> 8);
                appInfoObject[10 + j + 1] = (byte) ref;
                j += 2;
            }
            // Header data uses the applet count and applet-entry class data; the reference bytes
            // already sit from offset 10 on.
            PackageTableManager.createRefArrayObjectHeader(appInfoObject,
                    appletCount,
                    (byte) 0, // no acc flags
                    PackageTableManager.appletEntryClassOffset,
                    PackageTableManager.appletEntryPkgId);
            // start output ...
            int currentROMAddr = CrefOutputFormatter.cof.currentRomAddr;
            CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.eol
                    + "/* Applet Table Information for "
                    + packageInfo.getName()
                    + "@"
                    + Msg.toAddressString(currentROMAddr)
                    + " */"
                    + Msg.eol);
            for (i = 0; i < appInfoObject.length; i++) {
                CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString(appInfoObject[i])
                        + ", ");
                // Breaks the line after every twelfth byte, at i = 11, 23 and so on.
                if ((i % 12) == 11) {
                    CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.eol);
                }
            }
            // now add to object manager and increment ROM location pointer..
            appTableRef = CrefOutputFormatter.objectManager.addObject(currentROMAddr);
            // Moves the ROM pointer past the whole array so the next object starts right after it.
            CrefOutputFormatter.cof.currentRomAddr += appInfoObject.length;
        }
    }

    void addNameArrayToMask() {
        // An empty or unset name writes nothing, so nameArrayRef stays 0.
        if (pkgNameLength > 0) {
            int currentROMAddr = CrefOutputFormatter.cof.currentRomAddr;
            byte[] nameArray = PackageTableManager.createByteArrayObject((short) pkgNameLength, pkgName, (byte) 0, false);

            CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.eol
                    + "/* Package name array object for "
                    + packageInfo.getName()
                    + "@"
                    + Msg.toAddressString(currentROMAddr)
                    + " */"
                    + Msg.eol);

            for (int i = 0; i < nameArray.length; i++) {
                CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString(nameArray[i])
                        + ", ");
                if ((i % 12) == 11) {
                    CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.eol);
                }
            }
            nameArrayRef = CrefOutputFormatter.objectManager.addObject(currentROMAddr);
            CrefOutputFormatter.cof.currentRomAddr += nameArray.length;
        }
    }

    int addToMask() {
        // write the applet table and name array first, then the package table entry
        addAppletInfoArrayToMask();

        addNameArrayToMask();

        int packageEntryRef = 0;
        byte[] packageEntryHeader = new byte[5];
        PackageTableManager.createSimpleObjectHeader(packageEntryHeader,
                PackageTableManager.packageEntryClassRef,
                (byte) 0,
                false,
                PackageTableManager.pkgEntryPkgId);
        int currentROMAddr = CrefOutputFormatter.cof.currentRomAddr;
        // Running byte count of the entry: 5 header + 2 AID + 2 imports + 2 applet table + 2 name
        // + 4 versions + 2 static refs + 2 import count + 2 applet count + 2 name length = 25.
        int entrySize = 5;
        CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.eol
                + "/* Package Table entry for "
                + packageInfo.getName()
                + "@"
                + Msg.toAddressString(currentROMAddr)
                + " */ "
                + Msg.eol);
        // header
        CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString(packageEntryHeader, ", ")
                + ",/*Header*/"
                + Msg.eol);
        // pkg AID
        CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte) (pkgAID >> 8))
                + " ,");
        CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte) (pkgAID))
                + " , /*AID reference*/"
                + Msg.eol);

        entrySize += 2;

        // imported package array index
        CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte) (importedPkgsArrayRef >> 8))
                + " ,");
        CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte) (importedPkgsArrayRef))
                + " , /*imported packages info*/"
                + Msg.eol);

        // applet table
        entrySize += 2;
        // applets table index
        CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte) (appTableRef >> 8))
                + " , ");
        CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte) (appTableRef))
                + " , /*applet table ref*/"
                + Msg.eol);

        entrySize += 2;

        // package name object
        CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte) (nameArrayRef >> 8))
                + " ,");
        CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte) (nameArrayRef))
                + " , /*Package Name Object Ref*/"
                + Msg.eol);

        entrySize += 2;

        // minor version
        CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte) (pkgMinor))
                + ", ");
        // padded to word boundaries
        CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append("0x00, ");
        // major version
        CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte) (pkgMajor))
                + ", ");

        CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append("0x00, "
                + " /*Minor and Major versions*/"
                + Msg.eol);

        entrySize += 4;

        // staticRefFieldCount
        CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte) (staticRefFieldCount >> 8))
                + " ,");
        CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte) (staticRefFieldCount))
                + " , /*Static ref field count*/"
                + Msg.eol);

        entrySize += 2;

        // import count
        CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte) importCount)
                + ", "
                + "0x00, "
                + " /*import count*/"
                + Msg.eol);

        entrySize += 2;

        // applet count
        CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte) appletCount)
                + ", "
                + "0x00, "
                + "/*applet count*/"
                + Msg.eol);

        entrySize += 2;

        // pkg name len
        CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte) pkgNameLength)
                + ", "
                + "0x00, "
                + "/*Package Name Length*/"
                + Msg.eol);

        entrySize += 2;

        // add the object to the object manager..
        packageEntryRef = CrefOutputFormatter.objectManager.addObject(CrefOutputFormatter.cof.currentRomAddr);
        CrefOutputFormatter.cof.currentRomAddr += entrySize;
        return packageEntryRef;
    }

    /**
     * Records memLoc as this package's structure address and returns the structure size so the
     * caller can advance memLoc; the compSize values are always written in the 16-bit form.
     */
    int addPackageLocInfoToMask(StringBuffer loc, int memLoc) {
        // writes location and size of each of the four components
        comInfoTableAddress = memLoc;
        loc.append("/* Component Location Structure for " + packageInfo.getName()
                + " @" + Msg.toAddressString(comInfoTableAddress) + " */" + Msg.eol);
        for (int i = 0; i < 4; i++) {
            if(Main.FLAG_32_BIT == true) {
              loc.append(Msg.to32BitHexString(componentInfoReference[i].compLocation));
            }else {
              loc.append(Msg.to16BitHexString(componentInfoReference[i].compLocation));
            }
            loc.append(Msg.to16BitHexString(componentInfoReference[i].compSize));
            loc.append(Msg.eol);
        }
        return PACKAGE_LOCATION_INFORMATION_SIZE;
    }

}
