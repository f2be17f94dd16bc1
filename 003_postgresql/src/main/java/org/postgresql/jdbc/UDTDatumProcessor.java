package org.postgresql.jdbc;

import java.sql.SQLException;

/**
 * Turns Java objects and text forms into datums of a user-defined type kind (arrays, structs).
 *
 * @param <D> the descriptor kind
 */
interface UDTDatumProcessor<D extends AbstractTypeDescriptor> {
  Class<?> getJavaObjAbstractClass();

  SQLDatum toDatum(D desc, Object in) throws SQLException;

  SQLDatum deserializeStringToDatum(D desc, String s) throws SQLException;
}
