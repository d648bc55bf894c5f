/*
 * Turns an off-card verifier SafeptrError into a readable message. toString picks the message by
 * the error's last key. For a constant-pool key it resolves an external static method reference
 * into method and class names. It does this through the CAP generator's import component and the
 * export file manager. Any case it cannot resolve falls back to the "unknown" or "Not_supported"
 * message.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.exportfile.EfClass;
import com.sun.javacard.exportfile.EfExportFile;
import com.sun.javacard.exportfile.EfMethod;
import com.sun.javacard.exportfile.ExportFileManager;
import com.sun.javacard.jcasm.Aid;
import com.sun.javacard.jcasm.Info;
import com.sun.javacard.offcardverifier.ConstantPoolEntry;
import com.sun.javacard.offcardverifier.SafeptrError;

public class SafeptrErrorTranslator extends ErrorTranslator{
	SafeptrError error;

	public SafeptrErrorTranslator(SafeptrError e, CapGen capgen,
			ExportFileManager expm) {
		super(capgen, expm);
		this.error = e;
	}

	/**
	 * Keeps only bits 0-7, e.g. 0x1234 gives 0x34.
	 */
	int u11(int i) {	return (i &0xff);	}
	/**
	 * Keeps bits 8-15 without shifting them down, e.g. 0x1234 gives 0x1200, not 0x12.
	 */
	int u12(int i) {	return (i &0xff00);	}
	
	/**
	 * Resolves the package token to an imported package AID, loads that package's export file, and
	 * picks the class and then the method by token. Yields "unknown" unless the safeptr is a
	 * constant-pool entry holding an external static method reference.
	 */
	public String getMethodNameFromCPStaticMethodRef(){
		if (error.getSafeptr() instanceof ConstantPoolEntry){
			ConstantPoolEntry cpi = (ConstantPoolEntry)error.getSafeptr();
			// tag 6: static method reference
			if ((cpi.tag() == Info.STATIC_METHOD_REF)
					&& (cpi.isExternalStaticRef())) {
				int  packageRef = cpi.externalStaticMethodRefPackageToken();
				int classRef = cpi.externalStaticMethodRefClassToken();
				int methodToken = cpi.tokenStaticRef();
				ImportComponent importC = capGen.getImportComponent();
				Aid pAid = importC.getImportedPackageAid(packageRef);
				EfExportFile expF = expM.getExportFile(pAid.toByteArray());
				EfClass cls = expF.getClass(classRef);
				EfMethod meth = cls.getMethod(methodToken);
				return meth.getMethodName();
			}
		}
		return ConverterMessages.format("unknown");
	}
	
	/**
	 * Follows the same package-to-export-file path as getMethodNameFromCPStaticMethodRef but stops
	 * at the class, returning its name under the same "unknown" fallback.
	 */
	public String getClassNameFromCPStaticMethodRef(){
		if (error.getSafeptr() instanceof ConstantPoolEntry){
			ConstantPoolEntry cpi = (ConstantPoolEntry)error.getSafeptr();
			// tag 6: static method reference
			if ((cpi.tag() == Info.STATIC_METHOD_REF)
					&& (cpi.isExternalStaticRef())) {
				int  packageRef = cpi.externalStaticMethodRefPackageToken();
				int classRef = cpi.externalStaticMethodRefClassToken();
				cpi.tokenStaticRef();
				ImportComponent importC = capGen.getImportComponent();
				Aid pAid = importC.getImportedPackageAid(packageRef);
				EfExportFile expF = expM.getExportFile(pAid.toByteArray());
				EfClass cls = expF.getClass(classRef);
				return cls.getClassName();
			}
		}
		return ConverterMessages.format("unknown");
	}
	
	public String toString(){
		String lastKey = (String) error.getKeys().lastElement();
		// The method name is the first format argument and the class name the second, so the
		// message text must use them in that order.
		if (lastKey.equals("ConstantPoolComponent.9")){
			return ConverterMessages.format("ConstantPoolComponent.9",
					getMethodNameFromCPStaticMethodRef(),
					getClassNameFromCPStaticMethodRef());
		} else if (lastKey.equals("ClassComponent.11")){
			return ConverterMessages.format("ClassComponent.11");
		}
		return ConverterMessages.format("Not_supported");	
	}
}
