/*
 * Maps each level onto java.util.logging: trace to FINEST, debug to FINE, info to INFO, warn to
 * WARNING and error to SEVERE. The is...Enabled checks test the same levels.
 */
package org.postgresql.log;

import java.util.logging.Level;

/**
 * The driver part's logger: a thin face over java.util.logging with the levels the part uses
 * (trace, debug, info, warn, error).
 */
public class Log {
  private final java.util.logging.Logger logger;

  /**
   * Package-private: Logger.getLogger creates each Log around the java.util.logging logger of the
   * same name.
   */
  Log(java.util.logging.Logger logger) {
    this.logger = logger;
  }

  public boolean isTraceEnabled() {
    return logger.isLoggable(Level.FINEST);
  }

  public boolean isDebugEnabled() {
    return logger.isLoggable(Level.FINE);
  }

  public boolean isInfoEnabled() {
    return logger.isLoggable(Level.INFO);
  }

  public boolean isWarnEnabled() {
    return logger.isLoggable(Level.WARNING);
  }

  public void trace(String msg) {
    logger.log(Level.FINEST, msg);
  }

  public void debug(String msg) {
    logger.log(Level.FINE, msg);
  }

  public void info(String msg) {
    logger.log(Level.INFO, msg);
  }

  public void warn(String msg) {
    logger.log(Level.WARNING, msg);
  }

  public void warn(String msg, Throwable t) {
    logger.log(Level.WARNING, msg, t);
  }

  public void error(String msg) {
    logger.log(Level.SEVERE, msg);
  }

  public void error(String msg, Throwable t) {
    logger.log(Level.SEVERE, msg, t);
  }
}
