/*
 * Packages one package's already-built CAP components into a JAR, one entry per component under
 * the package path's javacard directory, plus a manifest describing the package. publish opens the
 * stream with the manifest from getJarManifest, then writes each component through addJarEntry in
 * a fixed order, skipping the applet, export and descriptor components when they are null.
 * Debug.cap is not taken from the debug component's own bytes: mergeDebugOffsets copies
 * Globals.outputDebugData field by field and swaps in the class, method and static field offsets
 * reported by the class, method and static field components. A single timestamp, taken at
 * construction, dates the manifest and every entry.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.ToolsVersion;
import com.sun.javacard.debugcomponent.DebugComponent;
import com.sun.javacard.jcasm.AppletDeclarator;
import com.sun.javacard.jcasm.Globals;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;
import com.sun.javacard.jcasm.PackageIdentifier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.CRC32;

/**
 * This class creates a JAR file containing all the CAP file components.
 */
public class CapWriter {
	/**
	 * Every name but CREATED_BY goes into the package's own manifest section; CREATED_BY goes into
	 * the main section.
	 */
	private static final Attributes.Name TIMESTAMP =
		new Attributes.Name( "Java-Card-CAP-Creation-Time" );
	private static final Attributes.Name CAP_FILE_VERSION =
		new Attributes.Name( "Java-Card-CAP-File-Version" );
	private static final Attributes.Name CONVERTER_VERSION =
		new Attributes.Name( "Java-Card-Converter-Version" );
	private static final Attributes.Name CONVERTER_PROVIDER =
		new Attributes.Name( "Java-Card-Converter-Provider" );
	private static final Attributes.Name PACKAGE_VERSION =
		new Attributes.Name( "Java-Card-Package-Version" );
	private static final Attributes.Name PACKAGE_NAME =
		new Attributes.Name( "Java-Card-Package-Name" );
	private static final Attributes.Name PACKAGE_AID =
		new Attributes.Name( "Java-Card-Package-AID" );
    private static final Attributes.Name INTEGER_SUPPORT = 
        new Attributes.Name( "Java-Card-Integer-Support-Required" );
	private static final Attributes.Name CREATED_BY =
		new Attributes.Name( "Created-By" );
	/**
	 * packageName prefixes every entry name, and timeStamp is fixed once here so the manifest date
	 * and all entry times agree.
	 */
	protected File file;
	protected String packageName;
	protected long timeStamp;
	
	public CapWriter( File file, String packageName ) {
		this.file = file;
		this.packageName = packageName;
		this.timeStamp = System.currentTimeMillis();
	}
	
	/**
	 * The header's parent package supplies the manifest. If the file cannot be opened, the path is
	 * reported through Msg and the method returns without writing or throwing. The stream is
	 * closed even when a component write fails, so a partial JAR can remain. debugCmp only decides
	 * whether Debug.cap is written; its contents come from mergeDebugOffsets.
	 */
	public void publish( HeaderComponent header,
	                     DirectoryComponent directory,
	                     AppletComponent applet,
	                     ImportComponent imports,
	                     ConstantPoolComponent constantPool,
	                     ClassComponent classes,
	                     MethodComponent methods,
	                     StaticFieldComponent staticFields,
	                     ReferenceLocationComponent referenceLocation,
	                     ExportComponent export,
	                     DescriptorComponent descriptor,
	                     DebugComponent debugCmp )
    throws IOException
	{
		JarOutputStream jos=null;
		try {
			jos = new JarOutputStream( 
			          new FileOutputStream( file ),
			          getJarManifest( header.getParentPackage() ) );
		} catch( IOException e ) {
			Object[] arguments = { file.getAbsolutePath() };
			Msg.error( "capWriter.1", arguments );
			return;
		}
		// STORED entries are uncompressed, and the JAR stream then requires each entry's size and
		// CRC to be set before putNextEntry, which addJarEntry does.
		jos.setMethod( JarOutputStream.STORED );
		try {
			// Archive entry order follows these calls, with Header and Directory first and Debug
			// last.
			addJarEntry( jos, "Header.cap", header );
			addJarEntry( jos, "Directory.cap", directory );
			if( applet != null )
				addJarEntry( jos, "Applet.cap", applet );
			addJarEntry( jos, "Import.cap", imports );
			addJarEntry( jos, "ConstantPool.cap", constantPool );
			addJarEntry( jos, "Class.cap", classes );
			addJarEntry( jos, "Method.cap", methods );
			addJarEntry( jos, "StaticField.cap", staticFields );
			addJarEntry( jos, "RefLocation.cap", referenceLocation );
			if( export != null )
				addJarEntry( jos, "Export.cap", export );
			if( descriptor != null )
				addJarEntry( jos, "Descriptor.cap", descriptor );
			if( debugCmp != null ) {
				byte[] debugData = mergeDebugOffsets( classes, methods, staticFields );
				addJarEntry( jos, "Debug.cap", debugData );
			}
		} finally {
			jos.close();
		}
	}
	
	/**
	 * The main section holds the manifest version and the running JVM's version and vendor. A
	 * section keyed by the package name in slash form, e.g. com/foo, holds the CAP and package
	 * attributes.
	 */
	private Manifest getJarManifest( JCPackage jcPkg )
	throws IOException
	{
		Manifest manifest = new Manifest();
		Attributes mainAttributes = manifest.getMainAttributes();
		String entryName = jcPkg.getName();
		Attributes entryAttributes = new Attributes();
		mainAttributes.put( Attributes.Name.MANIFEST_VERSION, "1.0" );
		mainAttributes.put( CREATED_BY,
			System.getProperty( "java.version" ) + " (" +
			System.getProperty( "java.vendor" ) + ")"
		);
		Date date = new Date( this.timeStamp );
		entryAttributes.put( TIMESTAMP, date.toString() );
		entryAttributes.put( CONVERTER_VERSION, ToolsVersion.getVersion(1) );
		entryAttributes.put( CONVERTER_PROVIDER, "Sun Microsystems Inc." );
		// A 2.2 package is labelled CAP file version 2.2; every other package is labelled 2.1.
		if( jcPkg.is22Package() ) {
            entryAttributes.put( CAP_FILE_VERSION, "2.2" );
        } else {
            entryAttributes.put( CAP_FILE_VERSION, "2.1" );
        }
		// Major and minor are joined with a dot, e.g. major 1 and minor 0 give 1.0.
		entryAttributes.put( PACKAGE_VERSION,
		    jcPkg.getIdentifier().getMajorVersion() + "." +
		    jcPkg.getIdentifier().getMinorVersion()
		);
		// The section key keeps slashes, but this value uses dots, so com/foo/bar becomes
		// com.foo.bar.
		entryAttributes.put( PACKAGE_NAME , 
		    jcPkg.getName().replace('/','.') 
		);
		entryAttributes.put( PACKAGE_AID,
			jcPkg.getIdentifier().getAid().toString()
		);
		// Applets are numbered from 1 in enumeration order, so the second applet yields
		// Java-Card-Applet-2-Name and Java-Card-Applet-2-AID.
		int i = 1;
		for( Enumeration e=jcPkg.appletElements(); e.hasMoreElements(); i++ ) {
			AppletDeclarator decl = (AppletDeclarator) e.nextElement();
			entryAttributes.put(
				new Attributes.Name( "Java-Card-Applet-" + i + "-Name" ),
				decl.getName()
			);
			entryAttributes.put(
				new Attributes.Name( "Java-Card-Applet-" + i + "-AID" ),
				decl.getAid().toString()
			);
		}
		// The counter restarts at 1, so imported packages are numbered independently of the
		// applets.
		i = 1;
		for( Enumeration e=jcPkg.importElements(); e.hasMoreElements(); i++ ) {
			PackageIdentifier pkgId = (PackageIdentifier) e.nextElement();
			entryAttributes.put(
				new Attributes.Name(
					"Java-Card-Imported-Package-" + i + "-AID"
				),
				pkgId.getAid().toString()
			);
			entryAttributes.put(
				new Attributes.Name(
					"Java-Card-Imported-Package-" + i + "-Version"
				),
				pkgId.getMajorVersion() + "." + pkgId.getMinorVersion()
			);
		}
        // The attribute is written in both cases, as TRUE or FALSE.
        if( jcPkg.usesIntegers() ) {
            entryAttributes.put( INTEGER_SUPPORT, "TRUE" );
        } else {
            entryAttributes.put( INTEGER_SUPPORT, "FALSE" );
        }
		manifest.getEntries().put( entryName, entryAttributes );
		return manifest;
	}
	
	/**
	 * Stores a component's bytes as packageName/javacard/name. A component that yields null bytes
	 * aborts publish with a NullPointerException naming the entry, and the stream is still closed.
	 */
	private void addJarEntry( JarOutputStream jos, String name, Component c )
	throws IOException
	{
		byte[] data = c.toByteArray();
		if( data == null ) {
			throw new NullPointerException( "Bad Component:"+name );
		}
		JarEntry entry = new JarEntry( packageName + "/javacard/" + name );
		entry.setSize( data.length );
		entry.setTime( this.timeStamp );
		// Size and CRC come from the whole byte array up front, because a STORED entry needs them
		// before its data is written.
		CRC32 crc = new CRC32();
		crc.update( data, 0, data.length );
		entry.setCrc( crc.getValue() );
		jos.putNextEntry( entry );
		// write data.
		jos.write( data, 0, data.length );
	}

	/**
	 * Works like the component overload but takes raw bytes; publish uses it for the merged debug
	 * data, which is never null.
	 */
	private void addJarEntry( JarOutputStream jos, String name, byte[] data )
	throws IOException
	{
		JarEntry entry = new JarEntry( packageName + "/javacard/" + name );
		entry.setSize( data.length );
		entry.setTime( this.timeStamp );
		CRC32 crc = new CRC32();
		crc.update( data, 0, data.length );
		entry.setCrc( crc.getValue() );
		jos.putNextEntry( entry );
		// write data.
		jos.write( data, 0, data.length );
	}
	
	/**
	 *  This method creates a byte stream containing all the debug offsets for
	 * each of the components and also all the debug strings/bytecodes for the
	 * source positions.
	 */
	private byte[] mergeDebugOffsets( ClassComponent classes,
	                                  MethodComponent methods,
	                                  StaticFieldComponent staticFields ) {
		// The three components fill one shared map. The lookups below use a class name for a class
		// offset, class/name+descriptor for a method and class/fieldName for a static field, e.g.
		// a/B/foo()V.
		Hashtable offsets = new Hashtable();
		DataOutputStream dos;
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		dos = new DataOutputStream( bos );
		
		classes.getDebugOffsets( offsets );
		methods.getDebugOffsets( offsets );
		staticFields.getDebugOffsets( offsets );
		
		try {
			// Without stored debug data the result is an empty array, so Debug.cap is written with
			// zero length. An IOException during the merge is caught here, and whatever bytes were
			// written so far are returned.
			if( Globals.outputDebugData != null ) {
				DataInputStream dis;
				dis = new DataInputStream(
					new ByteArrayInputStream( Globals.outputDebugData )
				);
				mergeDebugComponent( dis, dos, offsets );
			}
			bos.flush();
		} catch( IOException e ) {
			// nothing
		}
		
		return bos.toByteArray();
	}
	
	/**
	 * This method merges the debug offsets into Debug component.
	 */
	private void mergeDebugComponent( DataInputStream dis,
	                                  DataOutputStream dos,
	                                  Map offsets )
	throws IOException {
		// Header fields are copied in stream order. Every string is kept in the table because
		// later records refer to names and descriptors by index into it.
		dos.writeByte( dis.readUnsignedByte() ); //major_version
		dos.writeShort( dis.readUnsignedShort() ); //minor_version
		int string_count = dis.readUnsignedShort();
		dos.writeShort( string_count );
		String[] strings = new String[string_count];
		for( int stringIndex=0; stringIndex<string_count; stringIndex++ ) {
			strings[stringIndex] = dis.readUTF();
			dos.writeUTF( strings[stringIndex] );
		}
		dos.writeShort( dis.readUnsignedShort() ); //bytecode_index_ptr
		// Class records are rewritten in sequence. Every value read is either written back or
		// deliberately replaced, which keeps input and output in step.
		int class_count = dis.readUnsignedShort();
		dos.writeShort( class_count );
		for( int classIndex=0; classIndex<class_count; classIndex++ ) {
			mergeClassDebugInfo( dis, dos, strings, offsets );
		}
	}
	
	/**
	 * This method merges debug offsets into ClassDebugInfo structures.
	 */
	private void mergeClassDebugInfo( DataInputStream dis,
	                                  DataOutputStream dos,
	                                  String[] strings,
	                                  Map offsets )
	throws IOException {
		int name_index = dis.readUnsignedShort();
		dos.writeShort( name_index );
		dos.writeShort( dis.readUnsignedShort() ); //definition_file_index
		//ignore class_offset from dis because it is read from offsets map
		dis.readUnsignedShort();
		// The class name, resolved through the string table, keys the class offset. It is also
		// passed down, so field and method keys are built relative to it.
		String name = strings[ name_index ];
		Integer offset = (Integer) offsets.get( name );
		dos.writeShort( offset );
		dos.writeShort( dis.readUnsignedShort() ); //start_bytecode_index
		dos.writeShort( dis.readUnsignedShort() ); //end_bytecode_index
		// Counts are written before the arrays they size, matching read order: interface indexes
		// first, then fields, then methods.
		int interface_count = dis.readUnsignedByte();
		dos.writeByte( interface_count );
		int field_count = dis.readUnsignedShort();
		dos.writeShort( field_count );
		int method_count = dis.readUnsignedShort();
		dos.writeShort( method_count );
		for( int i=0; i < interface_count; i++ ) {
			dos.writeShort( dis.readUnsignedShort() ); //interface_index
		}
		for( int fieldIndex=0; fieldIndex < field_count; fieldIndex++ ) {
			mergeFieldDebugInfo( dis, dos, strings, offsets, name );
		}
		for( int methodIndex=0; methodIndex < method_count; methodIndex++ ) {
			mergeMethodDebugInfo( dis, dos, strings, offsets, name );
		}
	}
	
	/**
	 * This method merges debug offsets into MethodDebugInfo structures.
	 */	
	private void mergeMethodDebugInfo( DataInputStream dis,
	                                   DataOutputStream dos,
	                                   String[] strings,
	                                   Map offsets,
	                                   String className )
	throws IOException {
		// An abstract method has no body, so its offset is written as 0 instead of being looked
		// up.
		final int ACC_ABSTRACT = 0x0400;
		int name_index = dis.readUnsignedShort();
		dos.writeShort( name_index );
		int descriptor_index = dis.readUnsignedShort();
		dos.writeShort( descriptor_index );
		int access_flags = dis.readUnsignedShort();
		dos.writeShort( access_flags );
		boolean isAbstract = ( access_flags & ACC_ABSTRACT ) != 0;
		dis.readUnsignedShort(); //ignore method_offset
		if( isAbstract ) {
			dos.writeShort( 0 );
		} else {
			String name = strings[ name_index ];
			String descriptor = strings[ descriptor_index ];
			// For example, class p/C, name run and descriptor (S)V give the key p/C/run(S)V.
			String signature = className + "/" + name + descriptor;
			Integer offset = (Integer) offsets.get( signature );
			dos.writeShort( offset );
		}
		// The remaining method fields, local variable entries and line entries are copied
		// unchanged.
		dos.writeByte( dis.readUnsignedByte() ); //locals_count
		dos.writeShort( dis.readUnsignedShort() ); //stack_attribute
		int variable_count = dis.readUnsignedShort();
		dos.writeShort( variable_count );
		int line_count = dis.readUnsignedShort();
		dos.writeShort( line_count );
		for( int variableIndex=0; variableIndex<variable_count; ++variableIndex ) {
			dos.writeByte( dis.readUnsignedByte() ); //localvar_type
			dos.writeShort( dis.readUnsignedShort() ); //scope_start
			dos.writeShort( dis.readUnsignedShort() ); //scope_length
			dos.writeShort( dis.readUnsignedShort() ); //localvar_name_index
			dos.writeShort( dis.readUnsignedShort() ); //localvar_offset
		}
		for( int lineIndex=0; lineIndex<line_count; ++lineIndex ) {
			dos.writeShort( dis.readUnsignedShort() ); //start_bytecode_index
			dos.writeShort( dis.readUnsignedShort() ); //end_bytecode_index
			dos.writeShort( dis.readUnsignedShort() ); //source_offset
		}
	}
	
	/**
	 * This method merges debug offsets into FieldDebugInfo structures.
	 */
	private void mergeFieldDebugInfo( DataInputStream dis,
	                                  DataOutputStream dos,
	                                  String[] strings,
	                                  Map offsets,
	                                  String className )
	throws IOException {
		final int ACC_STATIC = 0x0008;
		final int ACC_FINAL = 0x0010;
		int name_index = dis.readUnsignedShort();
		dos.writeShort( name_index );
		int descriptor_index = dis.readUnsignedShort();
		dos.writeShort( descriptor_index );
		int access_flags = dis.readUnsignedShort();
		dos.writeShort( access_flags );
		boolean isStatic = ( access_flags & ACC_STATIC ) != 0;
		boolean isFinal = ( access_flags & ACC_FINAL ) != 0;
		boolean isPrimitive = ( strings[descriptor_index].length() == 1 );
		// Static fields get their offset looked up under class/fieldName. Static final primitives
		// take the instance-field branch and copy one four-byte value unchanged. For example, a
		// static field of type S copies file_index and replaces its offset, while a static final
		// field of type B copies four bytes untouched.
		if( isStatic & !( isFinal & isPrimitive ) ) { // static field
			dos.writeShort( dis.readUnsignedShort() ); // file_index
			dis.readUnsignedShort(); // ignore static_field_offset
			String name = className + "/" + strings[name_index];
			Integer offset = (Integer) offsets.get( name );
			dos.writeShort( offset );
		} else { // instance field
			dos.writeInt( dis.readInt() ); // field_offset
		}
	}
	
}
