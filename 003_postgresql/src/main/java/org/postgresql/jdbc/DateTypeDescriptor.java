/*
 * Maps the date type to java.sql.Date; both conversion directions use the connection, and each
 * result keeps that connection inside a DateDatum.
 */
package org.postgresql.jdbc;

import java.sql.Date;
import java.sql.SQLException;

import org.postgresql.core.BaseConnection;

class DateTypeDescriptor extends BuiltinTypeDescriptor {

  DateTypeDescriptor(BaseConnection connection, TypeMetadata typeMetadata) throws SQLException {
    super(connection, typeMetadata);
  }

  @Override
  Class<?> getJavaObjAbstractClass() {
    return Date.class;
  }

  @Override
  SQLDatum toDatum(Object in) throws SQLException {
    BaseConnection conn = getConn();

    // Unlike the numeric descriptors, the converter is also given the connection when converting
    // to Date.
    Date date = ObjectConverter.doConvert(in, Date.class, conn);

    return new DateDatum(date, conn);
  }

  @Override
  SQLDatum deserializeStringToDatum(String s) throws SQLException {
    BaseConnection conn = getConn();
    // Text from the server is parsed by the connection's TimestampUtils, which also formats the
    // value on the way back.
    Date date = conn.getTimestampUtils().toDate(null, s);
    return new DateDatum(date, conn);
  }
}
