package org.postgresql.util;

import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * The dispatcher's trace log, a java.util.logging logger named "org.postgresql.dispatcher". The
 * dispatcher traces every routed call, so the logger is off unless the logging configuration
 * gives it a level (for example org.postgresql.dispatcher.level = INFO).
 */
public final class LOGGER {
    private static final Logger LOG = Logger.getLogger("org.postgresql.dispatcher");

    static {
        if (LogManager.getLogManager().getProperty(LOG.getName() + ".level") == null) {
            LOG.setLevel(Level.OFF);
        }
    }

    private LOGGER() {
    }

    public static boolean isLoggable(Level level) {
        return LOG.isLoggable(level);
    }

    public static void log(Level level, String msg) {
        LOG.log(level, msg);
    }

    public static void log(Level level, String msg, Object... params) {
        LOG.log(level, msg, params);
    }

    public static void log(Level level, Throwable thrown) {
        if (LOG.isLoggable(level)) {
            LOG.log(level, String.valueOf(thrown.getMessage()), thrown);
        }
    }
}
