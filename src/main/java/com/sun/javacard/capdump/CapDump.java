/*
 * Prints a hex dump of each entry in a CAP file: main prints the tool banner to standard error,
 * opens the single argument as a zip archive, skips the JAR manifest, and prints zipEntryString
 * for every other entry in archive order. A wrong argument count, a zip format error or any other
 * I/O error exits with status 1; success exits with 0.
 */
package com.sun.javacard.capdump;

import com.sun.javacard.ToolsVersion;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/** 
 *  Dumps each entry of a CAP file as hex bytes, 16 per line.
 *
 */
public class CapDump {
    protected static ResourceBundle _messages =
		PropertyResourceBundle.
		getBundle("com/sun/javacard/capdump/MessagesBundle");
    /**
     * Line separator for the dump, falling back to a newline when the property is unset.
     */
    static final String eol = System.getProperty("line.separator", "\n");
    static final int BYTES_PER_LINE = 16;
    
    public static void main(String[] args) {
	System.err.println(ToolsVersion.getProductName() 
			   + " " + ToolsVersion.getToolName(7)
			   + ", " + ToolsVersion.getVersionString()
			   + " " + ToolsVersion.getVersion(7));
	System.err.println(ToolsVersion.getCopyrightBanner());

        if (args.length != 1) {
	    System.err.println(_messages.getString("usage.1"));
	    System.exit(1);
	}
	    
        try {
            File f = new File(args[0]);
	    String jarFile = f.getCanonicalPath();
            
	    ZipFile zf = new ZipFile(jarFile);
	    Enumeration entries = zf.entries();

	    while (entries.hasMoreElements()) {
		ZipEntry entry = (ZipEntry) entries.nextElement();
		
		if (entry.getName().equals("META-INF/MANIFEST.MF")) {
		    continue;
		}
		
		InputStream zis = zf.getInputStream(entry);
		System.out.println(zipEntryString(entry, zis));
		zis.close();
	    }
	    zf.close();
        } catch (ZipException ze) {
	    System.err.println(ze);
	    System.exit(1);
	} catch (IOException ioe) {
            ioe.printStackTrace () ;
	    System.exit(1);
	}
	
	System.exit(0);
    }
    
    public static String zipEntryString(ZipEntry entry, InputStream is)
	throws IOException
    {
	StringBuffer buf = new StringBuffer();
	
	buf.append(entry.getName() + " :" + eol);
	byte[] data = new byte[1024 * 10];
	int bytesWritten = 0;

	while (true) {
	    int bytesRead = is.read(data, 0, data.length);
	    
	    if (bytesRead == -1) {
		break;
	    }

	    // Bytes are counted across all read chunks, so line breaks fall after every 16th byte of
	    // the whole entry no matter how the reads split the data.
	    for (int i = 0; i < bytesRead; i++) {
		int x = data[i] & 0xFF;

		// Pads to two digits: 0x0A gives " 0a", while 0xAB gives " ab".
		if (x < 0x10) {
		    buf.append(" 0" + Integer.toHexString(x));
		} else {
		    buf.append(" " + Integer.toHexString(x));
		}

		bytesWritten++;

		if ((bytesWritten % BYTES_PER_LINE) == 0) {
		    buf.append(eol);
		}
	    }
	}

	return buf.toString();
    }
}
