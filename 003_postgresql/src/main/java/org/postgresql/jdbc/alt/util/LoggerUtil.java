/*
 * Each shortcut asks the Log whether its level is on and only then logs. The caller has already
 * built the message, so the check skips only the logging call.
 */
package org.postgresql.jdbc.alt.util;

import org.postgresql.log.Log;

/**
 * Level-checked logging shortcuts for the ALT classes.
 */
public final class LoggerUtil {
    private LoggerUtil() {
    }

    public static void debug(Log log, String msg) {
        if (log.isDebugEnabled()) {
            log.debug(msg);
        }
    }

    public static void info(Log log, String msg) {
        if (log.isInfoEnabled()) {
            log.info(msg);
        }
    }

    public static void warn(Log log, String msg) {
        if (log.isWarnEnabled()) {
            log.warn(msg);
        }
    }
}
