// Stands in for the agent platform (in-process only).
package aglobe.util;

import java.util.logging.Level;

/** Logging of the platform and its agents over java.util.logging (logger "aglobe"). */
public final class Logger {
    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("aglobe");

    public static void logSevere(String msg) {
        LOG.logp(Level.SEVERE, null, null, msg);
    }

    public static void logWarning(String msg) {
        LOG.logp(Level.WARNING, null, null, msg);
    }

    public static void logInfo(String msg) {
        LOG.logp(Level.INFO, null, null, msg);
    }

    public static void logFine(String msg) {
        LOG.logp(Level.FINE, null, null, msg);
    }
}
