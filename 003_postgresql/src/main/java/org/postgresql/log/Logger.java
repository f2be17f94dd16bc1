package org.postgresql.log;

/**
 * Hands out {@link Log}s by name.
 */
public final class Logger {
  private Logger() {
  }

  public static Log getLogger(String name) {
    return new Log(java.util.logging.Logger.getLogger(name));
  }
}
