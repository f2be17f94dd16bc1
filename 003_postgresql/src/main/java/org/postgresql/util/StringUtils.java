package org.postgresql.util;

/**
 * String helpers of the driver part.
 */
public final class StringUtils {
  private StringUtils() {
  }

  /**
   * The whitespace the server's array input skips around unquoted elements: space, tab, newline,
   * carriage return, vertical tab and form feed.
   */
  public static boolean isAdaptedWhitespace(char c) {
    return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\u000B' || c == '\f';
  }
}
