package com.sun.javacard.exportfile;

import com.sun.javacard.converter.ConversionProfile;
import com.sun.javacard.converter.ConverterException;
import com.sun.javacard.converter.util.Names;
import com.sun.javacard.converter.util.Notifier;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

/**
 * Finds, reads and keeps the export files of the packages a conversion refers to. The export file
 * of a/b is <code>&lt;dir&gt;/a/b/javacard/b.exp</code>, for the first dir of the export path that
 * holds one.
 */
public class ExportFileManager {

	private ConversionProfile profile;

	private Vector export_files = new Vector();

	private Vector files = new Vector();

	/** packages whose export file was not found, reported once */
	private Vector missing = new Vector();

	public ExportFileManager(ConversionProfile profile) {
		this.profile = profile;
	}

	/**
	 * Reads the export file of the package, or returns it if already loaded.
	 *
	 * @throws ConverterException when it is not found or not valid; reported through Notifier
	 */
	public EfExportFile load(String slashPkg) throws Exception {
		// A package already loaded is returned without touching the file system.
		for (int i = 0; i < export_files.size(); i++) {
			EfExportFile ef = (EfExportFile) export_files.elementAt(i);
			if (ef.getPackageName().equals(slashPkg))
				return ef;
		}
		// A package not found before fails again with no second search and no second report.
		if (missing.contains(slashPkg))
			throw new ConverterException();
		String path = slashPkg.replace('/', File.separatorChar) + File.separator + "javacard"
				+ File.separator + Names.getExportFileName(slashPkg);
		for (int i = 0; i < profile.export_path.length; i++) {
			File file = new File(profile.export_path[i], path);
			// The first export path dir holding the file wins; later dirs are not tried even if
			// this file fails.
			if (!file.isFile())
				continue;
			EfExportFile ef = new EfExportFile();
			try (DataInputStream dis = new DataInputStream(
					new BufferedInputStream(new FileInputStream(file)))) {
				ef.parse(dis);
			} catch (IOException e) {
				Object[] args = { file.getPath(),
						e.getMessage() != null ? e.getMessage() : e.toString() };
				Notifier.error("exportfile.2", args);
				// A file that fails to parse is not recorded as missing, so the next load reads
				// and reports it again.
				throw new ConverterException();
			}
			// A file at the right path may still declare another package; it is rejected and not
			// kept.
			if (!ef.getPackageName().equals(slashPkg)) {
				Object[] args = { file.getPath(), ef.getPackageName().replace('/', '.'),
						slashPkg.replace('/', '.') };
				Notifier.error("exportfile.3", args);
				throw new ConverterException();
			}
			export_files.addElement(ef);
			files.addElement(file);
			return ef;
		}
		missing.addElement(slashPkg);
		Notifier.error("exportfile.1", slashPkg.replace('/', '.'));
		throw new ConverterException();
	}

	/**
	 * @return the export file of the package, loaded if needed; null (reported) on failure
	 */
	public EfExportFile getExportFile(String slashPkg) {
		try {
			return load(slashPkg);
		} catch (Exception e) {
			// load has already reported the failure, so returning null is enough here.
			return null;
		}
	}

	/**
	 * @return the loaded export file with this package AID, null if none
	 */
	public EfExportFile getExportFile(byte[] aid) {
		// Searches only files already loaded; it never loads one.
		for (int i = 0; i < export_files.size(); i++) {
			EfExportFile ef = (EfExportFile) export_files.elementAt(i);
			if (Arrays.equals(ef.getAID(), aid))
				return ef;
		}
		return null;
	}

	/**
	 * @return every export file loaded so far, in load order
	 */
	public EfExportFile[] getExportFiles() {
		EfExportFile[] a = new EfExportFile[export_files.size()];
		export_files.copyInto(a);
		return a;
	}

	/**
	 * @return a new Vector of the java.io.File of every loaded export file
	 */
	public Vector getJavaExportFiles() {
		return new Vector(files);
	}
}
