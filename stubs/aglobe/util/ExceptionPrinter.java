// Stands in for the agent platform (in-process only).
package aglobe.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Stack traces and exceptions as text. */
public final class ExceptionPrinter {
    /** The current thread's stack trace, from the caller on. */
    public static String printStackTraceToString() {
        return printStackTraceToString(Integer.MAX_VALUE);
    }

    /** At most depth frames of the current thread's stack trace, from the caller on. */
    public static String printStackTraceToString(int depth) {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement frame : new Throwable().getStackTrace()) {
            if (depth > 0 && !frame.getClassName().equals(ExceptionPrinter.class.getName())) {
                sb.append("\tat ").append(frame).append('\n');
                depth--;
            }
        }
        return sb.toString();
    }

    /** msg, then the current thread's stack trace. */
    public static String printStackTraceToString(String msg) {
        return msg + "\n" + printStackTraceToString();
    }

    /** The exception and its causes, one a line. */
    public static String toStringWithCause(Throwable ex) {
        StringBuilder sb = new StringBuilder(String.valueOf(ex));
        for (Throwable cause = ex.getCause(); cause != null; cause = cause.getCause()) {
            sb.append("\nCaused by: ").append(cause);
        }
        return sb.toString();
    }

    /** The exception with its stack trace and causes. */
    public static String toStringWithStackTrace(Throwable ex) {
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
