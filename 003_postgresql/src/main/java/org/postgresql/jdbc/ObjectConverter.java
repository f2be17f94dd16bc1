/*
 * Turns a user's value into the Java class a builtin type descriptor holds. doConvert first
 * handles null and values that already have the class, then tries a conversion for each kind of
 * target. Numbers go through BigDecimal, then text, binary and character large objects, and
 * finally dates and times. A conversion that finds no rule returns null, which doConvert turns
 * into INVALID_PARAMETER_TYPE. A parse or range failure becomes NUMERIC_VALUE_OUT_OF_RANGE
 * instead. Only the date and time rules need a connection, and only to parse strings.
 */
package org.postgresql.jdbc;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;

import javax.sql.rowset.serial.SerialBlob;

import org.postgresql.core.BaseConnection;
import org.postgresql.core.types.PGClob;
import org.postgresql.util.PSQLException;
import org.postgresql.util.PSQLState;

/**
 * Converts the Java objects users pass as values to the Java class of a builtin type. An object
 * that has no conversion to the class fails with INVALID_PARAMETER_TYPE.
 */
final class ObjectConverter {
  private ObjectConverter() {
  }

  /**
   * Without a connection, a string never converts to Date, Time or Timestamp; it fails as an
   * unsupported type.
   */
  static <T> T doConvert(Object in, Class<T> target) throws SQLException {
    return doConvert(in, target, null);
  }

  /**
   * Null stays null and an instance of the class is taken as it is. Numbers convert between the
   * numeric classes when the value fits, strings parse to numbers, booleans and (with a
   * connection) dates and times.
   */
  static <T> T doConvert(Object in, Class<T> target, BaseConnection conn) throws SQLException {
    if (in == null) {
      return null;
    }
    // This check comes first, so a Short asked for as Short is returned unchanged with no range
    // check.
    if (target.isInstance(in)) {
      return target.cast(in);
    }
    Object out;
    try {
      out = convert(in, target, conn);
    } catch (NumberFormatException | ArithmeticException e) {
      throw new PSQLException("Cannot convert " + in + " to " + target.getSimpleName() + ".",
          PSQLState.NUMERIC_VALUE_OUT_OF_RANGE, e);
    }
    // Null here can only mean no rule matched, because a null input has already returned.
    if (out == null) {
      throw new PSQLException("Cannot convert a value of " + in.getClass().getName() + " to "
          + target.getSimpleName() + ".", PSQLState.INVALID_PARAMETER_TYPE);
    }
    return target.cast(out);
  }

  private static Object convert(Object in, Class<?> target, BaseConnection conn) throws SQLException {
    // The target may be any Number subclass. One not handled below, such as Byte, falls through to
    // null.
    if (Number.class.isAssignableFrom(target)) {
      if (!(in instanceof Number) && !(in instanceof String)) {
        return null;
      }
      // The BigDecimal is built for every numeric target, so text it cannot parse fails even for
      // Float and Double. This includes a NaN or infinite double.
      BigDecimal number = new BigDecimal(in.toString().trim());
      // The exact conversions throw ArithmeticException on a fraction or overflow. For example,
      // 32768 as Short fails.
      if (target == Short.class) {
        return number.shortValueExact();
      } else if (target == Integer.class) {
        return number.intValueExact();
      } else if (target == Long.class) {
        return number.longValueExact();
      } else if (target == Float.class) {
        // Float and Double take the plain narrowing of a Number, with no exactness check.
        return in instanceof Number ? ((Number) in).floatValue() : Float.valueOf(in.toString());
      } else if (target == Double.class) {
        return in instanceof Number ? ((Number) in).doubleValue() : Double.valueOf(in.toString());
      } else if (target == BigDecimal.class) {
        return number;
      }
      return null;
    }
    // Only strings convert to Boolean, and only true, t, false or f in any case. Any other string,
    // or a non-string, gives null.
    if (target == Boolean.class) {
      if (in instanceof String) {
        String s = ((String) in).trim();
        if ("true".equalsIgnoreCase(s) || "t".equalsIgnoreCase(s)) {
          return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(s) || "f".equalsIgnoreCase(s)) {
          return Boolean.FALSE;
        }
      }
      return null;
    }
    // Only characters and numbers become strings. For example, 'x' gives "x", while a Boolean
    // gives null.
    if (target == String.class) {
      return (in instanceof Character || in instanceof Number) ? in.toString() : null;
    }
    if (target == byte[].class) {
      return in instanceof Blob ? ((Blob) in).getBytes(1, (int) ((Blob) in).length()) : null;
    }
    // A byte array is copied into a SerialBlob held in memory.
    if (target == Blob.class) {
      return in instanceof byte[] ? new SerialBlob((byte[]) in) : null;
    }
    // Both a String and a Clob become a PGClob holding the full text. A Clob is read from position
    // 1 for its whole length.
    if (target == PGClob.class) {
      String text = in instanceof String ? (String) in
          : in instanceof Clob ? ((Clob) in).getSubString(1, (int) ((Clob) in).length()) : null;
      if (text == null) {
        return null;
      }
      PGClob clob = new PGClob();
      clob.setString(1L, text);
      return clob;
    }
    // Each target not handled above reaches the date and time rules, which return null for
    // anything else.
    return convertDateTime(in, target, conn);
  }

  /**
   * Each target accepts its java.time counterpart and any java.util.Date, converted through epoch
   * milliseconds. For example, a Timestamp asked for as java.sql.Date becomes a Date with the same
   * milliseconds.
   */
  private static Object convertDateTime(Object in, Class<?> target, BaseConnection conn) throws SQLException {
    if (target == Date.class) {
      if (in instanceof LocalDate) {
        return Date.valueOf((LocalDate) in);
      } else if (in instanceof java.util.Date) {
        return new Date(((java.util.Date) in).getTime());
      } else if (in instanceof String && conn != null) {
        return conn.getTimestampUtils().toDate(null, (String) in);
      }
    } else if (target == Time.class) {
      if (in instanceof LocalTime) {
        return Time.valueOf((LocalTime) in);
      } else if (in instanceof java.util.Date) {
        return new Time(((java.util.Date) in).getTime());
      } else if (in instanceof String && conn != null) {
        return conn.getTimestampUtils().toTime(null, (String) in);
      }
    } else if (target == Timestamp.class) {
      if (in instanceof LocalDateTime) {
        return Timestamp.valueOf((LocalDateTime) in);
      } else if (in instanceof OffsetDateTime) {
        return Timestamp.from(((OffsetDateTime) in).toInstant());
      } else if (in instanceof Instant) {
        return Timestamp.from((Instant) in);
      } else if (in instanceof java.util.Date) {
        return new Timestamp(((java.util.Date) in).getTime());
      } else if (in instanceof String && conn != null) {
        return conn.getTimestampUtils().toTimestamp(null, (String) in);
      }
    }
    return null;
  }
}
