package com.sun.javacard.converter.util;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * This class provides methods for printing out messages for the user.
 * Messages are looked up in the MessagesBundle and printed to the
 * output, error or progress writers.
 */
public class Notifier {
    /**
     * Any value of 0 or below fails the "line > 0" checks, so -1 and 0 both print the prefix
     * without a line number.
     */
    private final static int NO_LINE_NUMBER = -1;

    /**
     * Loaded once when the class is initialised. If the bundle is missing, the class fails to
     * initialise and no Notifier method can be used.
     */
    protected static ResourceBundle messages = ResourceBundle.getBundle("com/sun/javacard/converter/MessagesBundle");
    /**
     * Only stops warnings from being printed. They are still counted in warning_count.
     */
    protected static boolean no_warn = false;      // Don't print warnings
    /**
     * Only silences messages and progress (out, outPrintLn, newLine and progress). Errors and
     * warnings are printed regardless.
     */
    protected static boolean no_banner = false;    // Don't print messages

    /**
     * All three writers flush on every println. Progress and output share System.out, so their
     * lines come out in call order.
     */
    protected static PrintWriter progress_writer = new PrintWriter(System.out, true);
    protected static PrintWriter error_writer = new PrintWriter(System.err, true);
    protected static PrintWriter output_writer = new PrintWriter(System.out, true);

    /**
     * Incremented on every error call whether or not anything is printed. Nothing in this class
     * resets it or warning_count.
     */
    protected static int error_count = 0;
    protected static int warning_count = 0;
    protected static boolean verbose = false;

    /**
     * Returns the number of errors that were encountered.
     *
     * @return the error count.
     */
    public static int getErrorCount() {
        return error_count;
    }

    /**
     * Returns the number of warnings that were encountered.
     *
     * @return the warning count.
     */
    public static int getWarningCount() {
        return warning_count;
    }

    /**
     * Returns the writer used for printing of progress information.
     *
     * @return progress writer
     */
    public static PrintWriter getProgressWriter() {
        return progress_writer;
    }

    /**
     * Returns the writer used for printing of errors and warnings.
     *
     * @return error writer
     */
    public static PrintWriter getErrorWriter() {
        return error_writer;
    }

    /**
     * Returns the writer used for printing of messages.
     *
     * @return output writer
     */
    public static PrintWriter getOutputWriter() {
        return output_writer;
    }

    /**
     * Sets the flag which determines whether warnings are printed.
     *
     * @param flag if <code>true</code> warnings are not printed.
     */
    public static void setNoWarningFlag(boolean flag) {
        no_warn = flag;
    }

    /**
     * Returns the flag which determines whether warnings are printed.
     *
     * @return <code>true</code> if warnings are not printed.
     */
    public static boolean getNoWarningFlag() {
        return no_warn;
    }

    /**
     * Sets the flag which determines whether no messages are printed.
     *
     * @param flag if <code>true</code> no messages are printed.
     */
    public static void setNoBannerFlag(boolean flag) {
        no_banner = flag;
    }

    /**
     * Returns the flag which determines whether messages are printed.
     *
     * @return <code>true</code> if messages are not printed.
     */
    public static boolean getNoBannerFlag() {
        return no_banner;
    }

    /**
     * Sets the flag which determines whether progress messages are printed.
     *
     * @param flag if <code>true</code> progress messages are printed.
     */
    public static void setVerboseFlag(boolean flag) {
        verbose = flag;
    }

    /**
     * Returns the flag which determines whether progress messages are printed.
     *
     * @return <code>true</code> if progress messages are printed.
     */
    public static boolean getVerboseFlag() {
        return verbose;
    }

    /**
     * Sets the writer for progress information.
     *
     * @param writer PrintWriter to use for printing of progress information.
     */
    public static void setProgressWriter(PrintWriter writer) {
        // Any PrintWriter can be plugged in. Passing null leads to a NullPointerException on the
        // next message sent to that writer.
        progress_writer = writer;
    }

    /**
     * Sets the writer for error messages.
     *
     * @param writer PrintWriter to use for printing of error messages.
     */
    public static void setErrorWriter(PrintWriter writer) {
        error_writer = writer;
    }

    /**
     * Sets the writer for general messages.
     *
     * @param writer PrintWriter to use for printing of messages.
     */
    public static void setOutputWriter(PrintWriter writer) {
        output_writer = writer;
    }

    /**
     * <code>newLine</code> prints a new line on the output stream.
     */
    public static void newLine() {
        if (!no_banner)
            output_writer.println();
    }

    /**
     * <code>out</code> prints the corresponding message from the
     * MessagesBundle to the output writer. If the message requires arguments,
     * the method using the pair String+Object should be invoked. The
     * MessageFormat class is used to actually create the localized
     * printable message.
     *
     * @param key_string a <code>String</code> value
     * @see MessageFormat
     */
    public static void out(String key_string) {
        // The key is looked up only when the banner is on. An unknown key then throws
        // MissingResourceException rather than printing nothing.
        if (!no_banner)
            output_writer.println(messages.getString(key_string));
    }

    /**
     * <code>outPrintLn</code> prints a string.
     *
     * @param s a <code>String</code> value
     */
    public static void outPrintLn(String s) {
        if (!no_banner)
            output_writer.println(s);
    }

    /**
     * If the message requires a single argument, then this method
     * can be called. The Object versions can be used if there are
     * more arguments.
     *
     * @param key_string a <code>String</code> value
     * @param arg a <code>String</code> value
     * @see MessageFormat
     */
    public static void out(String key_string, String arg) {
        if (!no_banner) {
            // The array's runtime type is String[], so storing anything other than a String into
            // it throws ArrayStoreException. {0} in the pattern is replaced by arg.
            Object[] args = new String[1];
            args[0] = arg;
            output_writer.println(MessageFormat.format(messages.getString(key_string), args));
        }
    }

    /**
     * <code>out</code> prints the corresponding message from the
     * MessagesBundle to the output writer. The
     * MessageFormat class is used to actually create the localized
     * printable message.
     *
     * @param key_string a <code>String</code> value
     * @param args an <code>Object[]</code> value
     */
    public static void out(String key_string, Object[] args) {
        if (!no_banner)
            output_writer.println(MessageFormat.format(messages.getString(key_string), args));
    }

    /**
     * <code>error</code> prints the corresponding error message from the
     * MessagesBundle to the error writer. If the message requires arguments,
     * the method using the pair String+Object should be invoked. The
     * MessageFormat class is used to actually create the localized
     * printable message.
     *
     * @param line a <code>int</code> value
     * @param key_string a <code>String</code> value
     * @see MessageFormat
     */
    public static void error(int line, String key_string) {
        // The error is counted before any lookup, so it still counts if the key is missing and
        // getString throws.
        error_count++;
        if (line > 0) {
            String[] args = new String[1];
            args[0] = String.valueOf(line);
            // print, not println, so the prefix and the message end up on one line. For example,
            // line 12 fills {0} of "key.error.linenumber" with "12".
            error_writer.print(MessageFormat.format(messages.getString("key.error.linenumber"), args));
        } else {
            error_writer.print(messages.getString("key.error"));
        }
        // The text is printed as stored, without MessageFormat. Braces and apostrophes appear
        // literally here, unlike in the Object[] overload.
        error_writer.println(messages.getString(key_string));
    }

    /**
     * <code>error</code> prints the corresponding error message from the
     * MessagesBundle to the error writer, without a line number. The
     * MessageFormat class is used to actually create the localized
     * printable message.
     *
     * @param key_string a <code>String</code> value
     * @see MessageFormat
     */
    public static void error(String key_string) {
        error(NO_LINE_NUMBER, key_string);
    }

    /**
     * <code>error</code> prints the corresponding error message from the
     * MessagesBundle to the error writer, using a single argument. The
     * MessageFormat class is used to actually create the localized
     * printable message.
     *
     * @param line a <code>int</code> value
     * @param key_string a <code>String</code> value
     * @param arg a <code>String</code> value
     * @see MessageFormat
     */
    public static void error(int line, String key_string, String arg) {
        // As in out(String, String), the array is a String[], so only Strings may be stored in it.
        // The line prefix and counting happen in the Object[] overload.
        Object[] args = new String[1];
        args[0] = arg;
        error(line, key_string, args);
    }

    /**
     * <code>error</code> prints the corresponding error message from the
     * MessagesBundle to the error writer, using a single argument and no
     * line number. The MessageFormat class is used to actually create the
     * localized printable message.
     *
     * @param key_string a <code>String</code> value
     * @param arg a <code>String</code> value
     * @see MessageFormat
     */
    public static void error(String key_string, String arg) {
        error(NO_LINE_NUMBER, key_string, arg);
    }

    /**
     * <code>error</code> prints the corresponding error
     * message from the MessagesBundle to the error writer. The MessageFormat
     * class is used to actually create the localized printable
     * message.
     *
     * @param line a <code>int</code> value
     * @param key_string a <code>String</code> value
     * @param args an <code>Object[]</code> value
     * @see MessageFormat
     */
    public static void error(int line, String key_string, Object[] args) {
        error_count++;
        if (line > 0) {
            String[] line_args = new String[1];
            line_args[0] = String.valueOf(line);
            error_writer.print(MessageFormat.format(messages.getString("key.error.linenumber"), line_args));
        } else {
            error_writer.print(messages.getString("key.error"));
        }
        // MessageFormat treats single quotes as quoting, so a pattern "can't {0}" prints "cant"
        // followed by the argument. Write two apostrophes for a literal one.
        error_writer.println(MessageFormat.format(messages.getString(key_string),
                                                  args));
    }

    /**
     * <code>error</code> prints the corresponding error
     * message from the MessagesBundle to the error writer. The MessageFormat
     * class is used to actually create the localized printable
     * message.
     *
     * @param key_string a <code>String</code> value
     * @param args an <code>Object[]</code> value
     * @see MessageFormat
     */
    public static void error(String key_string, Object[] args) {
        error(NO_LINE_NUMBER, key_string, args);
    }

    /**
     * <code>warning</code> prints a warning message.
     *
     * @param line a <code>int</code> value
     * @param key_string a <code>String</code> value
     */
    public static void warning(int line, String key_string) {
        // Counted even when no_warn suppresses output, so getWarningCount includes warnings that
        // were never shown.
        warning_count++;

        // This check must stay after the increment, or suppressed warnings would drop out of the
        // count.
        if (no_warn) return;

        if (line > 0) {
            String[] line_args = new String[1];
            line_args[0] = String.valueOf(line);
            error_writer.print(MessageFormat.format(messages.getString("key.warning.linenumber"), line_args));
        } else {
            error_writer.print(messages.getString("key.warning"));
        }
        // Printed without MessageFormat, same as error(int, String).
        error_writer.println(messages.getString(key_string));
    }

    /**
     * <code>warning</code> prints a warning message.
     *
     * @param key_string a <code>String</code> value
     */
    public static void warning(String key_string) {
        warning(NO_LINE_NUMBER, key_string);
    }

    /**
     * <code>warning</code> prints a warning message.
     *
     * @param line a <code>int</code> value
     * @param key_string a <code>String</code> value
     * @param arg a <code>String</code> value
     */
    public static void warning(int line, String key_string, String arg) {
        Object[] args = new String[1];
        args[0] = arg;
        warning(line, key_string, args);
    }

    /**
     * <code>warning</code> prints a warning message.
     *
     * @param key_string a <code>String</code> value
     * @param arg a <code>String</code> value
     */
    public static void warning(String key_string, String arg) {
        warning(NO_LINE_NUMBER, key_string, arg);
    }

    /**
     * <code>warning</code> prints a warning message.
     *
     * @param line a <code>int</code> value
     * @param key_string a <code>String</code> value
     * @param args an <code>Object[]</code> value
     */
    public static void warning(int line, String key_string, Object[] args) {
        // Same order as warning(int, String): count first, then the no_warn check.
        warning_count++;

        if (no_warn) return;

        if (line > 0) {
            String[] line_args = new String[1];
            line_args[0] = String.valueOf(line);
            error_writer.print(MessageFormat.format(messages.getString("key.warning.linenumber"), line_args));
        } else {
            error_writer.print(messages.getString("key.warning"));
        }
        error_writer.println(MessageFormat.format(messages.getString(key_string),
                                                  args));
    }

    /**
     * <code>warning</code> prints a warning message.
     *
     * @param key_string a <code>String</code> value
     * @param args an <code>Object[]</code> value
     */
    public static void warning(String key_string, Object[] args) {
        warning(NO_LINE_NUMBER, key_string, args);
    }

    /**
     * <code>progress</code> prints a message when verbose mode is set.
     *
     * @param key_string a <code>String</code> value
     */
    public static void progress(String key_string) {
        // Printing needs both verbose set and no_banner clear, because out also checks no_banner.
        if (verbose) {
            out(key_string);
        }
    }

    /**
     * <code>progress</code> prints a message when verbose mode is set.
     *
     * @param key_string a <code>String</code> value
     * @param arg a <code>String</code> value
     */
    public static void progress(String key_string, String arg) {
        if (verbose) {
            out(key_string, arg);
        }
    }

    /**
     * <code>progress</code> prints a message when verbose mode is set.
     *
     * @param key_string a <code>String</code> value
     * @param args an <code>Object[]</code> value
     */
    public static void progress(String key_string, Object[] args) {
        if (verbose) {
            out(key_string, args);
        }
    }

    /**
     * <code>progress</code> prints a message when verbose mode is set.
     *
     * @param line a <code>int</code> value
     * @param key_string a <code>String</code> value
     * @param arg a <code>String</code> value
     */
    public static void progress(int line, String key_string, String arg) {
        // verbose is tested before the argument array is built, so nothing is allocated when
        // progress output is off.
        if (verbose) {
            Object[] args = new String[1];
            args[0] = arg;
            progress(line, key_string, args);
        }
    }

    /**
     * <code>progress</code> prints a message when verbose mode is set.
     *
     * @param line a <code>int</code> value
     * @param key_string a <code>String</code> value
     * @param args an <code>Object[]</code> value
     */
    public static void progress(int line, String key_string, Object[] args) {
        if (verbose && !no_banner) {
            if (line > 0) {
                String[] line_args = new String[1];
                line_args[0] = String.valueOf(line);
                progress_writer.print(MessageFormat.format(messages.getString("key.linenumber"), line_args));
            }
            progress_writer.println(MessageFormat.format(messages.getString(key_string),
                                                         args));
        }
    }
}
