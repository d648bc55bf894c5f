/*
 * Builds and emits a two-level reference table: either the global reference table for exported
 * classes, methods and static fields, or the object table. Adding an entry takes the first
 * sub-table (SubRef) in the 64-slot array sr that still has a free slot, and packs the sub-table
 * index and slot into one reference number. Exported references are also kept in the references
 * map, keyed by their member. resolveExportAddresses must run once package component base
 * addresses are known, because it turns stored offsets into absolute addresses. addToMask then
 * writes sub-tables to ROM or EEPROM and finally the main table of sub-table locations.
 */
package com.sun.javacard.jcasm.mask;

import com.sun.javacard.jcasm.Field;
import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCMethod;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Member;
import com.sun.javacard.jcasm.Msg;

import java.util.Enumeration;
import java.util.Hashtable;

public class TableManager {
    /**
     * Because this constant is a short, OR-ing it into an int sign-extends it to 0xFFFF8000, so
     * exported references come out as negative ints.
     */
    public static final short EXTERNAL_REFERENCE_MASK = (short) 0x8000;
   
    public static final int FIRST_TABLE_MAX = 64;
    public static final int SECOND_TABLE_MAX = 128;
    public static final int FIRST_LEVEL_BIT_SHIFT = 6;
    public static final int SECOND_LEVEL_BIT_SHIFT = 7;
    
    /**
     * Both sizes are static and every constructor sets them from Main.FLAG_32_BIT, so all
     * instances share the values of the latest construction.
     */
    public static int FIRST_TABLE_ENTRY_SIZE ;  //{2bytes for address } + {1byte for available slot offset}
    public static int REF_SIZE ;   // 16/ 24 bit
    public static final int GLOBAL_REFERENCE_TABLE = 0;
    public static final int OBJECT_TABLE = 1;
    
       
    private boolean isGRTResolved;
    /**
     * Compared only with GLOBAL_REFERENCE_TABLE; any other value is written out as an object
     * table.
     */
    int tableIdentifier = 0;    // determines Global reference table or object table or other tables...
    /**
     * Set by addToMask to the EEPROM address where the main table starts, just after this table's
     * EEPROM sub-tables.
     */
    int tableLocation = 0; //contains location of main reference table in eeprom...
    Hashtable references;    
    /**
     * Main table: index i holds the sub-table named by bits 7 and up of a reference. Entries are
     * created lazily, so null means that sub-table was never needed.
     */
    SubRef[] sr;
    
    TableManager(int tableType) {
        if(Main.FLAG_32_BIT) {
            FIRST_TABLE_ENTRY_SIZE = 5;
            REF_SIZE = 3;
        } else {
            FIRST_TABLE_ENTRY_SIZE = 3;
            REF_SIZE = 2;
        }
        
        references = new Hashtable();
        sr = new SubRef[FIRST_TABLE_MAX];

        tableIdentifier = tableType;
        if(tableType == GLOBAL_REFERENCE_TABLE)
            isGRTResolved = false;
    }
    
    /**
     * Stores refAddr and pkgId in the first sub-table whose availableSlot is not -1, creating
     * sub-tables as it goes. Example: slot 5 in sub-table 2 gives 5 | (2 << 7) = 261, and OR with
     * the mask yields 0xFFFF8105. If all 64 sub-tables are full, 0 is stored and returned.
     */
    int addExportedReference(Object ref, int refAddr, int pkgId) {
        int mainTableRef = 0;
        for (int i = 0; i < FIRST_TABLE_MAX; i++) {
            if (sr[i] == null) {
                sr[i] = new SubRef();
            }
            if (sr[i].availableSlot != -1) {
                mainTableRef = sr[i].addTargetReference(refAddr, pkgId);
                mainTableRef = mainTableRef | (i << SECOND_LEVEL_BIT_SHIFT) | EXTERNAL_REFERENCE_MASK;
                break;
            }
        }
        references.put(ref, new Integer(mainTableRef));
        return mainTableRef;
    }
    
    public int getExportedReference(Object ref) {
        // A member never passed to addExportedReference gives null here, so the unboxing below
        // throws NullPointerException.
        Integer mainTableRef = (Integer) references.get(ref);
        return mainTableRef.intValue();
    }
    //returns a target reference object with the reference id specified.....
    
    TargetReference getExportedReference(int refId) {
        
        // Bits 7 to 12 pick one of the 64 sub-tables and the low 7 bits pick the slot; the mask
        // also drops the sign-extended external bits. 0xFFFF8105 gives sub-table 2, slot 5.
        int firstIndex = (refId&0x1F80)>>SECOND_LEVEL_BIT_SHIFT;
        int targetIndex = refId & 0x7F;
        
        return sr[firstIndex].tr[targetIndex]; 
    }
    
    
    //resolve the addresses in this table against the base addresses of the exporting packages' components
    void resolveExportAddresses() {
        // The flag ensures each base address is added only once; a second pass would shift every
        // address again.
        if(isGRTResolved)
            return;
        
        Enumeration keys = references.keys();
        
        while(keys.hasMoreElements()) {
            
            // Keys that are neither classes nor methods are taken as fields, so any other Member
            // type fails the cast.
            Member ref = (Member)keys.nextElement();
            int baseAddress;
            Integer exportedRef = (Integer) references.get(ref);
            JCPackage pkg;
            if(ref instanceof JCClass) {
                pkg = ((JCClass)ref).getParentPackage();
                baseAddress = PackageTableManager.getCompBaseAddress(pkg, PackageTableManager.CLASS_COMPONENT);
            } else if(ref instanceof JCMethod) {
                if(exportedRef.intValue() == -32716)
                    System.out.println("");
                pkg = ((JCMethod)ref).getParentClass().getParentPackage();
                baseAddress = PackageTableManager.getCompBaseAddress(pkg, PackageTableManager.METHOD_COMPONENT);
            } else {
                pkg = ((Field)ref).getParentClass().getParentPackage();
                baseAddress = PackageTableManager.getCompBaseAddress(pkg, PackageTableManager.STATIC_FIELD_COMPONENT);
            }
            // Until now the target address is an offset into the owning package's component;
            // adding the base makes it absolute.
            TargetReference targetRef = getExportedReference(exportedRef.intValue());
            targetRef.address = baseAddress + targetRef.address;
            
        }
        isGRTResolved = true;
        
    }
    //add object to Object table
    int addObject(int objectAddress) {
        // Object references carry no external mask, so they stay non-negative; 0 is returned when
        // every sub-table is full.
        int mainTableRef = 0;
        for(int i = 0; i < FIRST_TABLE_MAX; i++) {
            if(sr[i] == null) {
                sr[i] = new SubRef();
            }
            if(sr[i].availableSlot != -1) {
                mainTableRef = sr[i].addObjectLevel1(objectAddress);
                mainTableRef = mainTableRef | (i<<SECOND_LEVEL_BIT_SHIFT);
                break;
            }
        }
        return mainTableRef;
    }
    
    //returns the number of eeprom bytes used
    int addToMask(StringBuffer eepromImage) {
        // Two cursors advance separately: ROM for sub-tables whose availableSlot is -1, EEPROM for
        // those that still have one.
        int currentLocationInMemory = CrefOutputFormatter.cof.getCurrentEEPROMAddr();
        int currentLocationInROMMemory;
        currentLocationInROMMemory = CrefOutputFormatter.cof.currentRomAddr;
        int startingLoc = currentLocationInMemory;        
        if(tableIdentifier == GLOBAL_REFERENCE_TABLE) {
            // The global table's heading goes to the ROM buffer, while the object table's heading
            // goes to the EEPROM image.
            CrefOutputFormatter.cof.rom_GrtObjectPkgFilledTable.append("/* Global reference table */" + Msg.eol);
            for (int i = 0; i < FIRST_TABLE_MAX; i++) {
                if (sr[i] != null) {
                    if (sr[i].availableSlot == -1) {
                        currentLocationInROMMemory +=
                                sr[i].addGRTToMask(CrefOutputFormatter.cof.rom_GrtObjectPkgFilledTable,
                                currentLocationInROMMemory, i);
                    } else {
                        currentLocationInMemory += sr[i].addGRTToMask(eepromImage, currentLocationInMemory, i);
                    }
                }
            }
            
            eepromImage.append("/* Global Reference Table: Main Table @"+ Msg.toAddressString(currentLocationInMemory) + "*/" +Msg.eol);
        } else {
            eepromImage.append("/* Object Table */" + Msg.eol);
            for (int i = 0; i < FIRST_TABLE_MAX; i++) {
                if (sr[i] != null) {
                    if (sr[i].availableSlot == -1) {
                        currentLocationInROMMemory +=
                                sr[i].addObjectTableToMask(CrefOutputFormatter.cof.rom_GrtObjectPkgFilledTable,
                                currentLocationInROMMemory, i);
                    } else {
                        currentLocationInMemory += sr[i].addObjectTableToMask(eepromImage, currentLocationInMemory, i);
                    }
                }
            }
            
            eepromImage.append(Msg.eol + "/* Object Table: Main Table @" + Msg.toAddressString(currentLocationInMemory) + "*/" + Msg.eol);
        }
        tableLocation = currentLocationInMemory;
        //main table: one entry per sub table, zero bytes for missing ones
        String emptyEntryFiller = "0x00, 0x00, 0x00, ";
        if(Main.FLAG_32_BIT) {
            emptyEntryFiller = "0x00, 0x00, 0x00, 0x00, 0x00, ";
        }
        for(int i = 0; i < FIRST_TABLE_MAX;i++){
            if(sr[i] != null) {
                if(Main.FLAG_32_BIT) {
                    eepromImage.append(Msg.to32BitHexString(sr[i].location));
                    // availableSlot is cast to a byte, so -1 is written as a single byte.
                    eepromImage.append(Msg.toHexString((byte) sr[i].availableSlot) + 
                            ", ");
                } else {
                    eepromImage.append(Msg.to16BitHexString(sr[i].location));
                    eepromImage.append(Msg.toHexString((byte) sr[i].availableSlot) + 
                            ", ");
                }
            } else {
                eepromImage.append(emptyEntryFiller);
            }
            if(i%8 == 7)
                eepromImage.append(Msg.eol);

        }
        // The main table always has 64 entries: 192 bytes in 16-bit mode, 320 in 32-bit mode.
        currentLocationInMemory += (FIRST_TABLE_ENTRY_SIZE) * FIRST_TABLE_MAX;
        CrefOutputFormatter.cof.setCurrentEEPROMAddr(currentLocationInMemory);
        CrefOutputFormatter.cof.currentRomAddr = currentLocationInROMMemory;
        // Counts EEPROM bytes only, sub-tables plus main table; ROM growth is recorded in
        // currentRomAddr instead.
        return (currentLocationInMemory - startingLoc);
    }
}
