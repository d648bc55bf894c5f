package com.sun.javacard.jcasm.cap;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages of the converter's bundle, for the texts of translated verifier
 * errors.
 */
public class ConverterMessages {
    /**
     * Loaded once, when the class is initialized.
     */
    static ResourceBundle messages =
        ResourceBundle.getBundle("com/sun/javacard/converter/MessagesBundle");

    public static String format(String key, Object... args) {
        String text = messages.getString(key);
        // Without arguments the text is returned as is, so MessageFormat does not process its
        // quotes and braces.
        return args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
