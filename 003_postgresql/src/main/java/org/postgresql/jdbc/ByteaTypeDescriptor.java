/*
 * Converts between bytea values and Java byte arrays; toDatum converts a Java object, and
 * deserializeStringToDatum decodes the server's text form with the connection's client encoding.
 */
package org.postgresql.jdbc;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

import org.postgresql.core.BaseConnection;
import org.postgresql.util.PGbytea;

class ByteaTypeDescriptor extends BuiltinTypeDescriptor {

  ByteaTypeDescriptor(BaseConnection connection, TypeMetadata typeMetadata) throws SQLException {
    super(connection, typeMetadata);
  }

  @Override
  Class<?> getJavaObjAbstractClass() {
    return byte[].class;
  }

  @Override
  SQLDatum toDatum(Object in) throws SQLException {
    // Whatever the caller passes is first converted to byte[] before it is wrapped.
    byte[] bytes = ObjectConverter.doConvert(in, byte[].class);
    return new ByteaDatum(bytes);
  }

  @Override
  SQLDatum deserializeStringToDatum(String s) throws SQLException {

    try {
      // The server text is turned back into bytes in the client encoding before PGbytea decodes
      // its escaped form into raw bytes.
      String clientEncoding = getConn().getQueryExecutor().getEncoding().name();
      byte[] bytes = PGbytea.toBytes(s.getBytes(clientEncoding));
      return new ByteaDatum(bytes);
    } catch (UnsupportedEncodingException e) {
      // An encoding name the JVM does not support surfaces as an SQLException with the original
      // cause.
      throw new SQLException(e);
    }
  }
}
