/*
 * Maps the clob type to java.sql.Clob, storing each value as a PGClob inside a ClobDatum.
 */
package org.postgresql.jdbc;

import java.sql.Clob;
import java.sql.SQLException;

import org.postgresql.core.BaseConnection;
import org.postgresql.core.types.PGClob;

class ClobTypeDescriptor extends BuiltinTypeDescriptor {

  ClobTypeDescriptor(BaseConnection connection, TypeMetadata typeMetadata) throws SQLException {
    super(connection, typeMetadata);
  }

  @Override
  Class<?> getJavaObjAbstractClass() {
    return Clob.class;
  }

  @Override
  SQLDatum toDatum(Object in) throws SQLException {
    PGClob clob = ObjectConverter.doConvert(in, PGClob.class);
    return new ClobDatum(clob);
  }

  @Override
  SQLDatum deserializeStringToDatum(String s) throws SQLException {
    // Builds a new PGClob and writes the text at position 1, the first position of a Clob, so the
    // clob holds exactly the server string.
    PGClob clob = new PGClob();
    clob.setString(1L, s);
    return new ClobDatum(clob);
  }
}
