package com.sun.javacard.jcasm.mask;

import com.sun.javacard.jcasm.Msg;

/**
 * Sub reference table of the global reference table.
 */
class SubRef {
	/**
	 * Both arrays share one slot counter, so a slot used for a target reference is not used for an
	 * object, and vice versa.
	 */
	TargetReference tr[] = new TargetReference[TableManager.SECOND_TABLE_MAX];
	// TODO: Performance can be enhanced, as addTargetReference,  
	// takes values in consecutive order!?
	int objectReferences[] = new int[TableManager.SECOND_TABLE_MAX];
	// note that this is the address in the ROM, if the common.cap is included.
	int location;
	int GRT_SUBREF_ENTRY_SIZE = 3;
	/**
	 * Next free slot. Set to -1 once the 128th slot is taken (the 127th for objects).
	 */
	int availableSlot = 0;

	/** adds a new external reference to the set. we just keep the address in the ROM. */
	int addTargetReference(int refAddr, int pkgId) {
		int targetRef = availableSlot;
		tr[availableSlot] =new TargetReference(refAddr, pkgId);
		availableSlot++;
		if (availableSlot == TableManager.SECOND_TABLE_MAX) {
			availableSlot = -1;
		}
		return targetRef;
	}
	/**
	 * Uses the same slot counter as addTargetReference but returns slot + 1, so the first object
	 * gets 1 and 0 is never returned; 127 objects fill a table, as slot + 1 must stay below 0x80.
	 */
	int addObjectLevel1(int objectAddr) {
		int targetRef = availableSlot;
		objectReferences[availableSlot] = objectAddr;
		availableSlot++;
		if (availableSlot == 127) {
			availableSlot = -1;
		}
		// TODO: place description for magic number.
		return (targetRef + 1);
	}

	/**
	 * adds the Global Reference Table to the ROM.
	 */
	int addGRTToMask(StringBuffer buffer, int memLoc, int tableNumber) {
		// This is the startAddress of the GRT #0/1.
		location = memLoc;
		// An entry is 3 bytes, a 16-bit address plus a package id. 32-bit mode uses a 24-bit
		// address, making 4 bytes.
		String emptyEntryFiller = "0x00, 0x00, 0x00, ";
		if (Main.FLAG_32_BIT) {
			emptyEntryFiller = "0x00, 0x00, 0x00, 0x00, ";
			// The wider entry size stays set for later calls on this instance.
			GRT_SUBREF_ENTRY_SIZE = 4;
		}
		// TODO: Move to Manager
		buffer.append("/* Sub referece table Number "
			+ tableNumber
			+ " @"
			+ Msg.toAddressString(location)
			+ " */"
			+ Msg.eol);
		for (int i = 0; i < TableManager.SECOND_TABLE_MAX; i++) {
			if (tr[i] != null) {
				// TODO: include L2-addressing.
				if (Main.FLAG_32_BIT) {
					buffer.append(Msg.to24BitHexString(tr[i].address));
					buffer.append(
						Msg.toHexString((byte) tr[i].pkgId) + ", ");
				} else {
					buffer.append(Msg.to16BitHexString(tr[i].address));
					buffer.append(
						Msg.toHexString((byte) tr[i].pkgId) + ", ");
				}
			} else {
				buffer.append(emptyEntryFiller);
			}
			if (i % 8 == 7) {
				buffer.append(Msg.eol);
			}
		}
		// 128 entries: 3 * 128 = 384 bytes, or 4 * 128 = 512 in 32-bit mode.
		return (GRT_SUBREF_ENTRY_SIZE * TableManager.SECOND_TABLE_MAX);
	}

	/** 
	 * Adds the object table of this sub reference to the ROM.
	 * N.B.: please make sure, that the order of the <em>objectTableEntries</em>
	 * is the same as recorded during the CAP-file loading.
	 * Otherwise a false reference into the ROM is made.
	 */
	int addObjectTableToMask(StringBuffer buffer, int memLoc, int tableNumber) {
		location = memLoc; // TODO: use compiler reps. for these values,
		buffer.append(
			"/* Sub referece Object Table Number "
				+ tableNumber
				+ " @"
				+ Msg.toAddressString(location)
				+ " */"
				+ Msg.eol);
		// All 128 entries are written. Unused ones are zero, the int array default.
		for (int i = 0; i < TableManager.SECOND_TABLE_MAX; i++) {
			if (Main.FLAG_32_BIT) {
				buffer.append(Msg.to24BitHexString(objectReferences[i]));
			} else {
				buffer.append(Msg.to16BitHexString(objectReferences[i]));
			}
			if (i % 8 == 7) {
				buffer.append(Msg.eol);
			}
		}
		return (TableManager.REF_SIZE * TableManager.SECOND_TABLE_MAX);
	}
}
