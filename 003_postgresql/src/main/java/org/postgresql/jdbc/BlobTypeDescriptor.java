/*
 * Describes a builtin type whose values are Blobs. User objects become BlobDatum through
 * ObjectConverter, and server text is decoded into a blob.
 */
package org.postgresql.jdbc;

import java.io.UnsupportedEncodingException;
import java.sql.Blob;
import java.sql.SQLException;

import javax.sql.rowset.serial.SerialBlob;

import org.postgresql.core.BaseConnection;
import org.postgresql.util.PGbytea;

class BlobTypeDescriptor extends BuiltinTypeDescriptor {

  BlobTypeDescriptor(BaseConnection connection, TypeMetadata typeMetadata) throws SQLException {
    super(connection, typeMetadata);
  }

  @Override
  Class<?> getJavaObjAbstractClass() {
    return Blob.class;
  }

  @Override
  SQLDatum toDatum(Object in) throws SQLException {
    // A Blob is taken as it is and a byte array is wrapped in a SerialBlob. Any other object fails
    // with INVALID_PARAMETER_TYPE.
    return new BlobDatum(ObjectConverter.doConvert(in, Blob.class));
  }

  /**
   * The text is bytea's escape or hex form; the blob is held in memory.
   */
  @Override
  SQLDatum deserializeStringToDatum(String s) throws SQLException {
    try {
      // The text is first turned into bytes in the connection's client encoding, because PGbytea
      // decodes bytes, not characters.
      String clientEncoding = getConn().getQueryExecutor().getEncoding().name();
      return new BlobDatum(new SerialBlob(PGbytea.toBytes(s.getBytes(clientEncoding))));
    } catch (UnsupportedEncodingException e) {
      // An encoding Java does not support is rethrown as a checked SQLException.
      throw new SQLException(e);
    }
  }
}
