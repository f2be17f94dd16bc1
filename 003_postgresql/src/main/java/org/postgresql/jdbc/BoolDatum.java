/*
 * Holds a boolean and writes it as the server's t or f. A null value writes SQL NULL.
 */
package org.postgresql.jdbc;

class BoolDatum extends SQLDatum {
  private final Boolean value;

  BoolDatum(Boolean value) {
    this.value = value;
  }

  @Override
  Boolean toJavaObj() {
    return value;
  }

  @Override
  String serializeDatumToString() {
    return value == null ? null : (value ? "t" : "f");
  }
}
