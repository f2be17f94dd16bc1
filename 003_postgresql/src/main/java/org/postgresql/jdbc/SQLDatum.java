package org.postgresql.jdbc;

import java.sql.SQLException;

/**
 * A value of an SQL type on the Java side: the Java object and its text form for the server.
 */
abstract class SQLDatum {
  /**
   * The value as the Java object users see.
   */
  abstract Object toJavaObj();

  /**
   * The server's text form of the value; null stands for SQL NULL.
   */
  abstract String serializeDatumToString() throws SQLException;

  /**
   * The server's text form, which the driver sends for {@code setArray} and
   * {@code setObject(..., Types.OTHER)}.
   */
  @Override
  public String toString() {
    try {
      return serializeDatumToString();
    } catch (SQLException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }
}
