/*
 * Wraps a PGClob and serializes it to a String by reading its whole content in a single read; a
 * null clob serializes to null.
 */
package org.postgresql.jdbc;

import java.sql.SQLException;

import org.postgresql.core.types.PGClob;
import org.postgresql.log.Log;
import org.postgresql.log.Logger;
import org.postgresql.util.GT;
import org.postgresql.util.PSQLException;
import org.postgresql.util.PSQLState;

/**
 * This class corresponds to the SQLType of clob. It wraps a PGClob value.
 *
 * @see ClobTypeDescriptor
 */
class ClobDatum extends SQLDatum {
  private static final Log LOGGER = Logger.getLogger(ClobDatum.class.getName());
  private final PGClob value;

  ClobDatum(PGClob value) {
    this.value = value;
  }

  @Override
  PGClob toJavaObj() {
    return value;
  }

  @Override
  String serializeDatumToString() throws SQLException {
    if(value == null) {
      return null;
    }

    // getSubString takes an int length, so a clob longer than Integer.MAX_VALUE cannot be read in
    // one call; for example, a length of 3,000,000,000 is rejected with
    // NUMERIC_CONSTANT_OUT_OF_RANGE.
    long length = value.length();
    if (length > Integer.MAX_VALUE) {
      LOGGER.error("Object is too large to send over the protocol.");
      throw new PSQLException(GT.tr("Object is too large to send over the protocol."),
          PSQLState.NUMERIC_CONSTANT_OUT_OF_RANGE);
    }
    // Clob positions start at 1, so reading from 1 for length characters returns the whole
    // content.
    return value.getSubString(1L, (int) length);
  }
}
