package com.sun.javacard.jcasm.cap;

import com.sun.javacard.converter.Converter;
import com.sun.javacard.exportfile.ExportFileManager;
import com.sun.javacard.offcardverifier.SafeptrError;

/**
 * Turns an error of the CAP generation or verification into a message
 * about the package's code; toString() is the message.
 */
public abstract class ErrorTranslator {
    protected CapGen capGen;
    protected ExportFileManager expM;

    /**
     * The translators share the CapGen and the export files to turn offsets and tokens back into
     * names.
     */
    protected ErrorTranslator(CapGen capGen, ExportFileManager expM) {
        this.capGen = capGen;
        this.expM = expM;
    }

    /**
     * @return a translator of the error, or null when there is none for it
     */
    public static ErrorTranslator getTranslator(Exception e, CapGen capGen,
                                                ExportFileManager expM, Converter converter) {
        // Only a SafeptrError has a translator; for any other exception the result is null.
        if (e instanceof SafeptrError) {
            return new SafeptrErrorTranslator((SafeptrError) e, capGen, expM);
        }
        return null;
    }
}
