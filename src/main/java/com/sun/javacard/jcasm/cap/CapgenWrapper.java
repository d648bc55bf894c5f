/*
 * Turns a package's JCA assembly file into its CAP file and, unless verification is disabled,
 * verifies the result. generateCAPFile locates the JCA input and CAP output in the profile's
 * output path, parses the input into a JCPackage, builds a CapFile, links references, generates
 * the file and then runs the verifier against the loaded export files. The shared Globals.errors
 * counter gates each step. Once it is nonzero, later steps are skipped, the output file is deleted
 * and a CapGenWrapperException is thrown. Generation and verification exceptions are printed
 * through ErrorTranslator when it recognises them, or as raw text otherwise.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.converter.ConversionProfile;
import com.sun.javacard.converter.Converter;
import com.sun.javacard.converter.util.Names;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.exportfile.ExportFileManager;
import com.sun.javacard.jcasm.Globals;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;
import com.sun.javacard.jcasm.ParseException;
import com.sun.javacard.jcasm.Parser;
import com.sun.javacard.offcardverifier.Verifier;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Vector;

public class CapgenWrapper {
	
	public static void generateCAPFile( ConversionProfile profile,
	                                    Converter converter )
	throws Exception
	{
		ConversionProfile conversion_profile = profile;
		File output_file = null;			// This is the CAP file
		File input_file = null;				// This is the JCA file	

		boolean verifierError = false;
        
        Globals.mode = 1;

		// JCA input file
		String jca_file_name =
		Names.getJcaFileName( conversion_profile.package_profile.package_name );
		// Input and output are both named from the package name and sit side by side in the full
		// output path.
		input_file = new File(conversion_profile.getFullOutputPath(),
							  jca_file_name);

		// CAP output file
		String cap_file_name =
		Names.getCAPFileName( conversion_profile.package_profile.package_name );
		output_file = new File(conversion_profile.getFullOutputPath(),
							   cap_file_name);

		// Parse the JCA file
		JCPackage pack;
		BufferedInputStream bis;
		try {
			bis =
				new BufferedInputStream( new FileInputStream(input_file) );
			// Parser works through static state: open binds it to this stream, and inputSpec is
			// used below as the prefix of parse error messages.
			Parser.open( bis );
            Parser.inputSpec = input_file.getAbsolutePath();
			pack = null;
		} catch( FileNotFoundException e ) {
			Object[] arguments = { input_file.getName() };
			Msg.error( "main.16", arguments );
			throw new CapGenWrapperException();
		}

		try {
			// A parse error is counted rather than rethrown, which leaves pack null; the errors
			// checks that follow keep it from being used. The stream is closed in either case.
			pack = Parser.PackageDeclaration();
		} catch( ParseException e ) {
			System.err.println( Parser.inputSpec + ": " + e.getMessage() );
			Globals.errors++;
		} finally {
			bis.close();
		}

		CapFile cap = null;
		if( Globals.errors == 0 ) {
			cap = new CapFile( pack );
		}

		// Link references
		if( Globals.errors == 0 )
			CapLinker.link( pack );

		// Generate CAP file
		if( Globals.errors == 0 ) {
			try {
				cap.gen( output_file );
			
				// An export file named by switch is loaded first, so the manager holds it during
				// verification. The verifier runs only if this package's export file exists in the
				// output path.
				if ( !conversion_profile.noVerify ) {
                    // Before Calling verifier, if -this_exp switch is present,
                    // we load the export file specified
                    if ( conversion_profile.this_exp_provided ) {
                        ExportFileManager expM = converter.getExportFileManager();
                        expM.load( conversion_profile.package_profile.package_name );
                    }
					File thisExpFile = new File(
						conversion_profile.getFullOutputPath(),
						Names.getExportFileName(
							conversion_profile.package_profile.package_name
						)
					);
					if( thisExpFile.exists() && Globals.errors == 0 )
						callVerifier( converter, output_file, pack.getName(), thisExpFile );
				} else {
					// no verify
					Notifier.progress("converter.11");
				}				
			} catch( Exception e ) {
				Globals.errors++;
				// translate errors
				ErrorTranslator translatedError =
					ErrorTranslator.getTranslator( e,
					                               cap.getCapGen(),
					                               converter.getExportFileManager(),
					                               converter );
				if( translatedError != null ) {
					System.err.println( translatedError );
				} else {
					String errorString;
					int index = e.toString().indexOf(
						"com.sun.javacard.offcardverifier.VerifierError:"
					);
					// A verifier error is reported as the localised ver.err message followed by
					// the text after the 47-character VerifierError prefix.
					if( index != -1 ) {
						errorString = Msg.getMessage( "ver.err" ) +
									e.toString().substring( index + 47 );
					} else {
						errorString = e.toString();
					}
					System.err.println( errorString );
				}
				verifierError = true;
			}
		}
		// An error anywhere from parsing through verification removes the CAP file. error.3 is
		// used only when verification ran and failed, error.4 otherwise.
		if( Globals.errors != 0 ) {
			output_file.delete();
			Notifier.newLine();
			if ( verifierError && !conversion_profile.noVerify ) {
				Notifier.out("error.3");
			}
			else {
				Notifier.out("error.4");
			}
			throw new CapGenWrapperException();
		}
	}

	// Verifies the generated CAP file against the java export files
	// and the package's own export file.
	private static void callVerifier( Converter converter,
	                               File outFile,
	                               String packageName,
	                               File thisExpFile )
	throws Exception
	{
		// java/lang is always loaded for verification.
		if ( converter != null ) {
			// The manager's Java export list gets this package's export file appended, and the CAP
			// bytes are checked against that list. The input stream is closed whether or not
			// verification throws. Without a converter, verification is skipped with a warning.
			ExportFileManager expM =
					converter.getExportFileManager();
			expM.getExportFile("java/lang");
			Vector exps = expM.getJavaExportFiles();
			if( thisExpFile != null ) {
				exps.addElement( thisExpFile );
			}
			FileInputStream fis = new FileInputStream( outFile );
			try {
				Verifier.verifyCap( fis, packageName, exps );
			} catch (Exception e) {
				throw e;
			} finally {
				fis.close();
			}
		} else {
			Notifier.warning( "converter.10" );
		}
	}
}
