/*
 * Holds a text value and writes it unchanged. A null value stands for SQL NULL.
 */
package org.postgresql.jdbc;

class StringDatum extends SQLDatum {
  private final String value;

  StringDatum(String value) {
    this.value = value;
  }

  @Override
  String toJavaObj() {
    return value;
  }

  @Override
  String serializeDatumToString() {
    return value == null ? null : value;
  }
}
