/*
 * Holds an applet's AID object reference and install method address and writes them into the ROM
 * mask as a 9-byte object. That object is a 5-byte header followed by both values as big-endian
 * 16-bit fields. addToMask appends the bytes as hex text to the shared formatter buffer, registers
 * the object at the current ROM address and then advances that address.
 */
package com.sun.javacard.jcasm.mask;

import com.sun.javacard.jcasm.Msg;

class AppletInfo {
	/**
	 * The object reference of the applet's AID.
	 */
	int AIDRef;
	/**
	 * The address of the applet's install method.
	 */
	int installMethodAddress;

	AppletInfo(int appletAIDRef, int installMethodAddr) {
		AIDRef = appletAIDRef;
		installMethodAddress = installMethodAddr;
	}


	int addToMask() {
		int currentROMAddr = CrefOutputFormatter.cof.currentRomAddr;
		byte appInfoArray[] = new byte[9];
		PackageTableManager.createSimpleObjectHeader(appInfoArray,
				PackageTableManager.appletEntryClassOffset, (byte) 0, false,
				PackageTableManager.appletEntryPkgId);
		// fields follow the 5 byte object header
		appInfoArray[5] = (byte) (AIDRef >> 8);
		// Only the low 16 bits of each value are stored, e.g. AIDRef 0x1234 becomes bytes 0x12,
		// 0x34.
		appInfoArray[6] = (byte) AIDRef;
		appInfoArray[7] = (byte) (installMethodAddress >> 8);
		appInfoArray[8] = (byte) installMethodAddress;

		CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.eol +
				"/* Applet information @"+Msg.toAddressString(currentROMAddr)+
				"*/"+Msg.eol);
		for (int i = 0; i < appInfoArray.length; i++) {
			CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(
					Msg.toHexString(appInfoArray[i])+", ");
			// Breaks the hex text after every 12 bytes; with only 9 bytes no break is written
			// here.
			if ((i % 12) == 11) {
				CrefOutputFormatter.cof.rom_AidAndPkgTblEntries
					.append(Msg.eol);
			}
		}
		// The object is registered at its start address, which must be read before currentRomAddr
		// is advanced below.
		int AppletInfoObjectRef = CrefOutputFormatter.objectManager
				.addObject(currentROMAddr);
		// Moves the ROM cursor past the 9 bytes so the next object is placed after this one.
		CrefOutputFormatter.cof.currentRomAddr += appInfoArray.length;
		return AppletInfoObjectRef;

	}
}
