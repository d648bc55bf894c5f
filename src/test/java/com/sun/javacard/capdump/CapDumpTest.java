/*
 * Zips twenty bytes under one entry name, then dumps that entry with CapDump.zipEntryString. The
 * dump reads through a stream that hands out at most five bytes per read. The expected text shows
 * full lines of sixteen bytes however the reads are split.
 */
package com.sun.javacard.capdump;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CapDumpTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void dumpsEntryAsHexSixteenBytesALineAcrossShortReads() throws IOException {
        File cap = tmp.newFile("a.cap");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(cap));
        out.putNextEntry(new ZipEntry("p/javacard/Header.cap"));
        byte[] data = new byte[20];
        for (int i = 0; i < data.length; i++) {
            // i * 13 is kept to its low byte: 0, 13 (0d), 26 (1a), up to 19 * 13 = 247 (f7).
            data[i] = (byte) (i * 13);
        }
        out.write(data);
        out.close();

        ZipFile zf = new ZipFile(cap);
        ZipEntry entry = zf.getEntry("p/javacard/Header.cap");
        // hands out at most 5 bytes a read
        InputStream in = new FilterInputStream(zf.getInputStream(entry)) {
            public int read(byte[] b, int off, int len) throws IOException {
                // Only the array read is capped; the single-byte read passes through unchanged.
                return super.read(b, off, Math.min(len, 5));
            }
        };
        String dump = CapDump.zipEntryString(entry, in);
        zf.close();

        String eol = CapDump.eol;
        // The name is followed by " :" and CapDump.eol. Each byte has a leading space, and the
        // last line of four bytes has no line end.
        assertEquals("p/javacard/Header.cap :" + eol
                + " 00 0d 1a 27 34 41 4e 5b 68 75 82 8f 9c a9 b6 c3" + eol
                + " d0 dd ea f7", dump);
    }
}
