/*
 * Gives callers a CallableStatement whose work runs on statements picked by the dispatcher rather
 * than on one fixed connection. Each constructor classifies the SQL with getExecuteType(String)
 * into the inherited dispatchType. It also stores a PrepareCallCommand carrying the same
 * prepareCall arguments in createCommand. Every CallableStatement method wraps its single JDBC
 * call in a lambda, and call() turns that lambda into a named command for the inherited
 * executeTemplet. Out-parameter registration and named setters are routed by getExecuteType(),
 * while every getter and wasNull is routed by currentDispatchType, so reads follow that field
 * rather than the routing for the next run.
 */
package org.postgresql.dispatcher.executor;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

import org.postgresql.dispatcher.entity.DispatchConnection;
import org.postgresql.dispatcher.executor.command.PrepareCallCommand;

/**
 * What prepareCall returns: a DispatchPreparedStatementV2 whose statements are made with
 * prepareCall. Out parameters are registered, and named parameters set, where the call will run;
 * the out values are read from the statement that ran it.
 */
public class DispatchCallableStatementV2 extends DispatchPreparedStatementV2 implements CallableStatement {

    /**
     * Single-SQL form: dispatchType is derived from the SQL text before any statement exists, and
     * createCommand records the SQL for a prepareCall.
     */
    public DispatchCallableStatementV2(DispatchConnection _conn, String _sql) {
	super(_conn);
	dispatchType = getExecuteType(_sql);
	createCommand = new PrepareCallCommand(_sql);
    }

    /**
     * Same as the single-SQL form, except the command also carries the result set type and
     * concurrency, passed through unchecked.
     */
    public DispatchCallableStatementV2(DispatchConnection _conn, String _sql, int _resultSetType,
	    int _resultSetConcurrency) {
	super(_conn);
	dispatchType = getExecuteType(_sql);
	createCommand = new PrepareCallCommand(_sql, _resultSetType, _resultSetConcurrency);
    }

    /**
     * Adds holdability to the command; the three constructors differ only in which
     * PrepareCallCommand constructor they use.
     */
    public DispatchCallableStatementV2(DispatchConnection _conn, String _sql, int _resultSetType,
	    int _resultSetConcurrency, int _resultSetHoldability) {
	super(_conn);
	dispatchType = getExecuteType(_sql);
	createCommand = new PrepareCallCommand(_sql, _resultSetType, _resultSetConcurrency, _resultSetHoldability);
    }

    /**
     * Like a function from CallableStatement to R, but allowed to throw SQLException, so each
     * lambda below can call a JDBC method directly without wrapping checked exceptions.
     */
    private interface CallBody<R> {
	R apply(CallableStatement cs) throws SQLException;
    }

    /**
     * Runs body through executeTemplet: on the statement that ran the call when reading a result
     * (after), otherwise where the call is to run.
     */
    private <R> R call(final String name, boolean after, final CallBody<R> body) throws SQLException {
	// Checked first, so a closed statement fails here before any command is built or handed to
	// executeTemplet.
	checkClosed_();
	// A new anonymous command is made per call; it captures name and body, which are final and
	// fixed for that one call.
	final ExecuteCommand<R> ec = new AbstractExecuteCommand<R>() {
	    @Override
	    public String getFunctionName() {
		// Gives labels such as DispatchCallableStatementV2.getInt(2) or
		// DispatchCallableStatementV2.setString(id), with the index or name built in by the
		// caller.
		return "DispatchCallableStatementV2." + name;
	    }

	    @Override
	    public R execute(Statement t) throws SQLException {
		// The cast relies on executeTemplet passing a CallableStatement; any other Statement
		// raises ClassCastException here.
		return body.apply((CallableStatement) t);
	    }
	};
	// The after flag is the only difference between reads and writes: true takes
	// currentDispatchType as it stands, false calls getExecuteType() anew on each call.
	return executeTemplet(ec, after ? currentDispatchType : getExecuteType());
    }

    @Override
    public void registerOutParameter(int _parameterIndex, int x) throws SQLException {
	// JDBC needs out parameters registered before the call executes, so registration goes with the
	// setters (after is false). The lambda returns null because this method is void but CallBody
	// must yield a value.
	call("registerOutParameter("+_parameterIndex+")", false, cs -> {
	    cs.registerOutParameter(_parameterIndex, x);
	    return null;
	});
    }

    @Override
    public void registerOutParameter(int _parameterIndex, int x, int y) throws SQLException {
	call("registerOutParameter("+_parameterIndex+")", false, cs -> {
	    cs.registerOutParameter(_parameterIndex, x, y);
	    return null;
	});
    }

    @Override
    public boolean wasNull() throws SQLException {
	// Uses the same routing as the getters, so while currentDispatchType is unchanged it refers to
	// the last value read by a getter on that statement.
	return call("wasNull()", true, cs -> cs.wasNull());
    }

    @Override
    public String getString(int _parameterIndex) throws SQLException {
	// Getters pass after as true, so the value is read where currentDispatchType points; what a
	// read before any execution reaches depends on that field's value at the time.
	return call("getString("+_parameterIndex+")", true, cs -> cs.getString(_parameterIndex));
    }

    @Override
    public boolean getBoolean(int _parameterIndex) throws SQLException {
	return call("getBoolean("+_parameterIndex+")", true, cs -> cs.getBoolean(_parameterIndex));
    }

    @Override
    public byte getByte(int _parameterIndex) throws SQLException {
	return call("getByte("+_parameterIndex+")", true, cs -> cs.getByte(_parameterIndex));
    }

    @Override
    public short getShort(int _parameterIndex) throws SQLException {
	return call("getShort("+_parameterIndex+")", true, cs -> cs.getShort(_parameterIndex));
    }

    @Override
    public int getInt(int _parameterIndex) throws SQLException {
	return call("getInt("+_parameterIndex+")", true, cs -> cs.getInt(_parameterIndex));
    }

    @Override
    public long getLong(int _parameterIndex) throws SQLException {
	return call("getLong("+_parameterIndex+")", true, cs -> cs.getLong(_parameterIndex));
    }

    @Override
    public float getFloat(int _parameterIndex) throws SQLException {
	return call("getFloat("+_parameterIndex+")", true, cs -> cs.getFloat(_parameterIndex));
    }

    @Override
    public double getDouble(int _parameterIndex) throws SQLException {
	return call("getDouble("+_parameterIndex+")", true, cs -> cs.getDouble(_parameterIndex));
    }

    @Override
    public BigDecimal getBigDecimal(int _parameterIndex, int x) throws SQLException {
	// Deprecated scale overload: x is the scale, and both it and the result go through unchanged.
	return call("getBigDecimal("+_parameterIndex+")", true, cs -> cs.getBigDecimal(_parameterIndex, x));
    }

    @Override
    public byte[] getBytes(int _parameterIndex) throws SQLException {
	return call("getBytes("+_parameterIndex+")", true, cs -> cs.getBytes(_parameterIndex));
    }

    @Override
    public Date getDate(int _parameterIndex) throws SQLException {
	return call("getDate("+_parameterIndex+")", true, cs -> cs.getDate(_parameterIndex));
    }

    @Override
    public Time getTime(int _parameterIndex) throws SQLException {
	return call("getTime("+_parameterIndex+")", true, cs -> cs.getTime(_parameterIndex));
    }

    @Override
    public Timestamp getTimestamp(int _parameterIndex) throws SQLException {
	return call("getTimestamp("+_parameterIndex+")", true, cs -> cs.getTimestamp(_parameterIndex));
    }

    @Override
    public Object getObject(int _parameterIndex) throws SQLException {
	// The result is whatever the underlying driver maps the out value to; nothing here converts
	// it.
	return call("getObject("+_parameterIndex+")", true, cs -> cs.getObject(_parameterIndex));
    }

    @Override
    public BigDecimal getBigDecimal(int _parameterIndex) throws SQLException {
	return call("getBigDecimal("+_parameterIndex+")", true, cs -> cs.getBigDecimal(_parameterIndex));
    }

    @Override
    public Object getObject(int _parameterIndex, Map<String, Class<?>> x) throws SQLException {
	return call("getObject("+_parameterIndex+")", true, cs -> cs.getObject(_parameterIndex, x));
    }

    @Override
    public Ref getRef(int _parameterIndex) throws SQLException {
	return call("getRef("+_parameterIndex+")", true, cs -> cs.getRef(_parameterIndex));
    }

    @Override
    public Blob getBlob(int _parameterIndex) throws SQLException {
	return call("getBlob("+_parameterIndex+")", true, cs -> cs.getBlob(_parameterIndex));
    }

    @Override
    public Clob getClob(int _parameterIndex) throws SQLException {
	return call("getClob("+_parameterIndex+")", true, cs -> cs.getClob(_parameterIndex));
    }

    @Override
    public Array getArray(int _parameterIndex) throws SQLException {
	return call("getArray("+_parameterIndex+")", true, cs -> cs.getArray(_parameterIndex));
    }

    @Override
    public Date getDate(int _parameterIndex, Calendar x) throws SQLException {
	return call("getDate("+_parameterIndex+")", true, cs -> cs.getDate(_parameterIndex, x));
    }

    @Override
    public Time getTime(int _parameterIndex, Calendar x) throws SQLException {
	return call("getTime("+_parameterIndex+")", true, cs -> cs.getTime(_parameterIndex, x));
    }

    @Override
    public Timestamp getTimestamp(int _parameterIndex, Calendar x) throws SQLException {
	return call("getTimestamp("+_parameterIndex+")", true, cs -> cs.getTimestamp(_parameterIndex, x));
    }

    @Override
    public void registerOutParameter(int _parameterIndex, int x, String y) throws SQLException {
	// y is the SQL type name for user-defined or REF types and is passed on as is.
	call("registerOutParameter("+_parameterIndex+")", false, cs -> {
	    cs.registerOutParameter(_parameterIndex, x, y);
	    return null;
	});
    }

    @Override
    public void registerOutParameter(String _parameterName, int x) throws SQLException {
	// Named registration: the parameter name goes, unchanged, into both the label and the
	// underlying call.
	call("registerOutParameter("+_parameterName+")", false, cs -> {
	    cs.registerOutParameter(_parameterName, x);
	    return null;
	});
    }

    @Override
    public void registerOutParameter(String _parameterName, int x, int y) throws SQLException {
	call("registerOutParameter("+_parameterName+")", false, cs -> {
	    cs.registerOutParameter(_parameterName, x, y);
	    return null;
	});
    }

    @Override
    public void registerOutParameter(String _parameterName, int x, String y) throws SQLException {
	call("registerOutParameter("+_parameterName+")", false, cs -> {
	    cs.registerOutParameter(_parameterName, x, y);
	    return null;
	});
    }

    @Override
    public URL getURL(int _parameterIndex) throws SQLException {
	// Index and name forms of each getter are routed the same way; only the label and the JDBC
	// overload differ.
	return call("getURL("+_parameterIndex+")", true, cs -> cs.getURL(_parameterIndex));
    }

    @Override
    public void setURL(String _parameterName, URL x) throws SQLException {
	// Named setters exist only on CallableStatement and are routed with after false, like
	// registration. The indexed setters are not declared here and come from
	// DispatchPreparedStatementV2.
	call("setURL("+_parameterName+")", false, cs -> {
	    cs.setURL(_parameterName, x);
	    return null;
	});
    }

    @Override
    public void setNull(String _parameterName, int x) throws SQLException {
	// x is a java.sql.Types code giving the SQL type of the null.
	call("setNull("+_parameterName+")", false, cs -> {
	    cs.setNull(_parameterName, x);
	    return null;
	});
    }

    @Override
    public void setBoolean(String _parameterName, boolean x) throws SQLException {
	call("setBoolean("+_parameterName+")", false, cs -> {
	    cs.setBoolean(_parameterName, x);
	    return null;
	});
    }

    @Override
    public void setByte(String _parameterName, byte x) throws SQLException {
	call("setByte("+_parameterName+")", false, cs -> {
	    cs.setByte(_parameterName, x);
	    return null;
	});
    }

    @Override
    public void setShort(String _parameterName, short x) throws SQLException {
	call("setShort("+_parameterName+")", false, cs -> {
	    cs.setShort(_parameterName, x);
	    return null;
	});
    }

    @Override
    public void setInt(String _parameterName, int x) throws SQLException {
	call("setInt("+_parameterName+")", false, cs -> {
	    cs.setInt(_parameterName, x);
	    return null;
	});
    }

    @Override
    public void setLong(String _parameterName, long x) throws SQLException {
	call("setLong("+_parameterName+")", false, cs -> {
	    cs.setLong(_parameterName, x);
	    return null;
	});
    }

    @Override
    public void setFloat(String _parameterName, float x) throws SQLException {
	call("setFloat("+_parameterName+")", false, cs -> {
	    cs.setFloat(_parameterName, x);
	    return null;
	});
    }

    @Override
    public void setDouble(String _parameterName, double x) throws SQLException {
	call("setDouble("+_parameterName+")", false, cs -> {
	    cs.setDouble(_parameterName, x);
	    return null;
	});
    }

    @Override
    public void setBigDecimal(String _parameterName, BigDecimal x) throws SQLException {
	call("setBigDecimal("+_parameterName+")", false, cs -> {
	    cs.setBigDecimal(_parameterName, x);
	    return null;
	});
    }

    @Override
    public void setString(String _parameterName, String x) throws SQLException {
	call("setString("+_parameterName+")", false, cs -> {
	    cs.setString(_parameterName, x);
	    return null;
	});
    }

    @Override
    public void setBytes(String _parameterName, byte[] x) throws SQLException {
	call("setBytes("+_parameterName+")", false, cs -> {
	    cs.setBytes(_parameterName, x);
	    return null;
	});
    }

    @Override
    public void setDate(String _parameterName, Date x) throws SQLException {
	call("setDate("+_parameterName+")", false, cs -> {
	    cs.setDate(_parameterName, x);
	    return null;
	});
    }

    @Override
    public void setTime(String _parameterName, Time x) throws SQLException {
	call("setTime("+_parameterName+")", false, cs -> {
	    cs.setTime(_parameterName, x);
	    return null;
	});
    }

    @Override
    public void setTimestamp(String _parameterName, Timestamp x) throws SQLException {
	call("setTimestamp("+_parameterName+")", false, cs -> {
	    cs.setTimestamp(_parameterName, x);
	    return null;
	});
    }

    @Override
    public void setAsciiStream(String _parameterName, InputStream x, int y) throws SQLException {
	// The stream is passed on without being read here, so it must stay readable until the
	// underlying statement consumes it; y is its length.
	call("setAsciiStream("+_parameterName+")", false, cs -> {
	    cs.setAsciiStream(_parameterName, x, y);
	    return null;
	});
    }

    @Override
    public void setBinaryStream(String _parameterName, InputStream x, int y) throws SQLException {
	call("setBinaryStream("+_parameterName+")", false, cs -> {
	    cs.setBinaryStream(_parameterName, x, y);
	    return null;
	});
    }

    @Override
    public void setObject(String _parameterName, Object x, int y, int a3) throws SQLException {
	// y is the target java.sql.Types code and a3 the scale or length, in the order the JDBC
	// overload takes them.
	call("setObject("+_parameterName+")", false, cs -> {
	    cs.setObject(_parameterName, x, y, a3);
	    return null;
	});
    }

    @Override
    public void setObject(String _parameterName, Object x, int y) throws SQLException {
	call("setObject("+_parameterName+")", false, cs -> {
	    cs.setObject(_parameterName, x, y);
	    return null;
	});
    }

    @Override
    public void setObject(String _parameterName, Object x) throws SQLException {
	call("setObject("+_parameterName+")", false, cs -> {
	    cs.setObject(_parameterName, x);
	    return null;
	});
    }

    @Override
    public void setCharacterStream(String _parameterName, Reader x, int y) throws SQLException {
	call("setCharacterStream("+_parameterName+")", false, cs -> {
	    cs.setCharacterStream(_parameterName, x, y);
	    return null;
	});
    }

    @Override
    public void setDate(String _parameterName, Date x, Calendar y) throws SQLException {
	// The Calendar, which supplies the time zone the underlying driver uses to build the value, is
	// handed through untouched.
	call("setDate("+_parameterName+")", false, cs -> {
	    cs.setDate(_parameterName, x, y);
	    return null;
	});
    }

    @Override
    public void setTime(String _parameterName, Time x, Calendar y) throws SQLException {
	call("setTime("+_parameterName+")", false, cs -> {
	    cs.setTime(_parameterName, x, y);
	    return null;
	});
    }

    @Override
    public void setTimestamp(String _parameterName, Timestamp x, Calendar y) throws SQLException {
	call("setTimestamp("+_parameterName+")", false, cs -> {
	    cs.setTimestamp(_parameterName, x, y);
	    return null;
	});
    }

    @Override
    public void setNull(String _parameterName, int x, String y) throws SQLException {
	// y is the type name used when x denotes a user-defined or REF type.
	call("setNull("+_parameterName+")", false, cs -> {
	    cs.setNull(_parameterName, x, y);
	    return null;
	});
    }

    @Override
    public String getString(String _parameterName) throws SQLException {
	// Named getters mirror the indexed ones: after is true, and the name is used both in the label
	// and in the lookup.
	return call("getString("+_parameterName+")", true, cs -> cs.getString(_parameterName));
    }

    @Override
    public boolean getBoolean(String _parameterName) throws SQLException {
	return call("getBoolean("+_parameterName+")", true, cs -> cs.getBoolean(_parameterName));
    }

    @Override
    public byte getByte(String _parameterName) throws SQLException {
	return call("getByte("+_parameterName+")", true, cs -> cs.getByte(_parameterName));
    }

    @Override
    public short getShort(String _parameterName) throws SQLException {
	return call("getShort("+_parameterName+")", true, cs -> cs.getShort(_parameterName));
    }

    @Override
    public int getInt(String _parameterName) throws SQLException {
	return call("getInt("+_parameterName+")", true, cs -> cs.getInt(_parameterName));
    }

    @Override
    public long getLong(String _parameterName) throws SQLException {
	return call("getLong("+_parameterName+")", true, cs -> cs.getLong(_parameterName));
    }

    @Override
    public float getFloat(String _parameterName) throws SQLException {
	return call("getFloat("+_parameterName+")", true, cs -> cs.getFloat(_parameterName));
    }

    @Override
    public double getDouble(String _parameterName) throws SQLException {
	return call("getDouble("+_parameterName+")", true, cs -> cs.getDouble(_parameterName));
    }

    @Override
    public byte[] getBytes(String _parameterName) throws SQLException {
	return call("getBytes("+_parameterName+")", true, cs -> cs.getBytes(_parameterName));
    }

    @Override
    public Date getDate(String _parameterName) throws SQLException {
	return call("getDate("+_parameterName+")", true, cs -> cs.getDate(_parameterName));
    }

    @Override
    public Time getTime(String _parameterName) throws SQLException {
	return call("getTime("+_parameterName+")", true, cs -> cs.getTime(_parameterName));
    }

    @Override
    public Timestamp getTimestamp(String _parameterName) throws SQLException {
	return call("getTimestamp("+_parameterName+")", true, cs -> cs.getTimestamp(_parameterName));
    }

    @Override
    public Object getObject(String _parameterName) throws SQLException {
	return call("getObject("+_parameterName+")", true, cs -> cs.getObject(_parameterName));
    }

    @Override
    public BigDecimal getBigDecimal(String _parameterName) throws SQLException {
	return call("getBigDecimal("+_parameterName+")", true, cs -> cs.getBigDecimal(_parameterName));
    }

    @Override
    public Object getObject(String _parameterName, Map<String, Class<?>> x) throws SQLException {
	return call("getObject("+_parameterName+")", true, cs -> cs.getObject(_parameterName, x));
    }

    @Override
    public Ref getRef(String _parameterName) throws SQLException {
	return call("getRef("+_parameterName+")", true, cs -> cs.getRef(_parameterName));
    }

    @Override
    public Blob getBlob(String _parameterName) throws SQLException {
	return call("getBlob("+_parameterName+")", true, cs -> cs.getBlob(_parameterName));
    }

    @Override
    public Clob getClob(String _parameterName) throws SQLException {
	return call("getClob("+_parameterName+")", true, cs -> cs.getClob(_parameterName));
    }

    @Override
    public Array getArray(String _parameterName) throws SQLException {
	return call("getArray("+_parameterName+")", true, cs -> cs.getArray(_parameterName));
    }

    @Override
    public Date getDate(String _parameterName, Calendar x) throws SQLException {
	return call("getDate("+_parameterName+")", true, cs -> cs.getDate(_parameterName, x));
    }

    @Override
    public Time getTime(String _parameterName, Calendar x) throws SQLException {
	return call("getTime("+_parameterName+")", true, cs -> cs.getTime(_parameterName, x));
    }

    @Override
    public Timestamp getTimestamp(String _parameterName, Calendar x) throws SQLException {
	return call("getTimestamp("+_parameterName+")", true, cs -> cs.getTimestamp(_parameterName, x));
    }

    @Override
    public URL getURL(String _parameterName) throws SQLException {
	return call("getURL("+_parameterName+")", true, cs -> cs.getURL(_parameterName));
    }

    @Override
    public RowId getRowId(int _parameterIndex) throws SQLException {
	// RowId, like the LOB and stream getters, is returned just as the underlying statement gives
	// it.
	return call("getRowId("+_parameterIndex+")", true, cs -> cs.getRowId(_parameterIndex));
    }

    @Override
    public RowId getRowId(String _parameterName) throws SQLException {
	return call("getRowId("+_parameterName+")", true, cs -> cs.getRowId(_parameterName));
    }

    @Override
    public void setRowId(String _parameterName, RowId x) throws SQLException {
	// Named RowId setter, routed like registration so it reaches the statement the next run will
	// use.
	call("setRowId("+_parameterName+")", false, cs -> {
	    cs.setRowId(_parameterName, x);
	    return null;
	});
    }

    @Override
    public void setNString(String _parameterName, String x) throws SQLException {
	call("setNString("+_parameterName+")", false, cs -> {
	    cs.setNString(_parameterName, x);
	    return null;
	});
    }

    @Override
    public void setNCharacterStream(String _parameterName, Reader x, long y) throws SQLException {
	// The long-length stream overloads reach a different JDBC method than the int-length ones
	// above; each wrapper maps to exactly one of them.
	call("setNCharacterStream("+_parameterName+")", false, cs -> {
	    cs.setNCharacterStream(_parameterName, x, y);
	    return null;
	});
    }

    @Override
    public void setNClob(String _parameterName, NClob x) throws SQLException {
	call("setNClob("+_parameterName+")", false, cs -> {
	    cs.setNClob(_parameterName, x);
	    return null;
	});
    }

    @Override
    public void setClob(String _parameterName, Reader x, long y) throws SQLException {
	call("setClob("+_parameterName+")", false, cs -> {
	    cs.setClob(_parameterName, x, y);
	    return null;
	});
    }

    @Override
    public void setBlob(String _parameterName, InputStream x, long y) throws SQLException {
	call("setBlob("+_parameterName+")", false, cs -> {
	    cs.setBlob(_parameterName, x, y);
	    return null;
	});
    }

    @Override
    public void setNClob(String _parameterName, Reader x, long y) throws SQLException {
	call("setNClob("+_parameterName+")", false, cs -> {
	    cs.setNClob(_parameterName, x, y);
	    return null;
	});
    }

    @Override
    public NClob getNClob(int _parameterIndex) throws SQLException {
	return call("getNClob("+_parameterIndex+")", true, cs -> cs.getNClob(_parameterIndex));
    }

    @Override
    public NClob getNClob(String _parameterName) throws SQLException {
	return call("getNClob("+_parameterName+")", true, cs -> cs.getNClob(_parameterName));
    }

    @Override
    public void setSQLXML(String _parameterName, SQLXML x) throws SQLException {
	call("setSQLXML("+_parameterName+")", false, cs -> {
	    // The SQLXML object is handed over as given; nothing here reads or checks its content.
	    cs.setSQLXML(_parameterName, x);
	    return null;
	});
    }

    @Override
    public SQLXML getSQLXML(int _parameterIndex) throws SQLException {
	return call("getSQLXML("+_parameterIndex+")", true, cs -> cs.getSQLXML(_parameterIndex));
    }

    @Override
    public SQLXML getSQLXML(String _parameterName) throws SQLException {
	return call("getSQLXML("+_parameterName+")", true, cs -> cs.getSQLXML(_parameterName));
    }

    @Override
    public String getNString(int _parameterIndex) throws SQLException {
	return call("getNString("+_parameterIndex+")", true, cs -> cs.getNString(_parameterIndex));
    }

    @Override
    public String getNString(String _parameterName) throws SQLException {
	return call("getNString("+_parameterName+")", true, cs -> cs.getNString(_parameterName));
    }

    @Override
    public Reader getNCharacterStream(int _parameterIndex) throws SQLException {
	// Character streams are returned directly rather than read into a string, so reading them is
	// left to the caller.
	return call("getNCharacterStream("+_parameterIndex+")", true, cs -> cs.getNCharacterStream(_parameterIndex));
    }

    @Override
    public Reader getNCharacterStream(String _parameterName) throws SQLException {
	return call("getNCharacterStream("+_parameterName+")", true, cs -> cs.getNCharacterStream(_parameterName));
    }

    @Override
    public Reader getCharacterStream(int _parameterIndex) throws SQLException {
	return call("getCharacterStream("+_parameterIndex+")", true, cs -> cs.getCharacterStream(_parameterIndex));
    }

    @Override
    public Reader getCharacterStream(String _parameterName) throws SQLException {
	return call("getCharacterStream("+_parameterName+")", true, cs -> cs.getCharacterStream(_parameterName));
    }

    @Override
    public void setBlob(String _parameterName, Blob x) throws SQLException {
	call("setBlob("+_parameterName+")", false, cs -> {
	    // A Blob object and an InputStream reach different setBlob overloads, and each has its own
	    // wrapper here.
	    cs.setBlob(_parameterName, x);
	    return null;
	});
    }

    @Override
    public void setClob(String _parameterName, Clob x) throws SQLException {
	call("setClob("+_parameterName+")", false, cs -> {
	    cs.setClob(_parameterName, x);
	    return null;
	});
    }

    @Override
    public void setAsciiStream(String _parameterName, InputStream x, long y) throws SQLException {
	call("setAsciiStream("+_parameterName+")", false, cs -> {
	    cs.setAsciiStream(_parameterName, x, y);
	    return null;
	});
    }

    @Override
    public void setBinaryStream(String _parameterName, InputStream x, long y) throws SQLException {
	call("setBinaryStream("+_parameterName+")", false, cs -> {
	    cs.setBinaryStream(_parameterName, x, y);
	    return null;
	});
    }

    @Override
    public void setCharacterStream(String _parameterName, Reader x, long y) throws SQLException {
	call("setCharacterStream("+_parameterName+")", false, cs -> {
	    cs.setCharacterStream(_parameterName, x, y);
	    return null;
	});
    }

    @Override
    public void setAsciiStream(String _parameterName, InputStream x) throws SQLException {
	// Length-less stream setters leave the length to the underlying driver, which by JDBC reads
	// until the end of the stream.
	call("setAsciiStream("+_parameterName+")", false, cs -> {
	    cs.setAsciiStream(_parameterName, x);
	    return null;
	});
    }

    @Override
    public void setBinaryStream(String _parameterName, InputStream x) throws SQLException {
	call("setBinaryStream("+_parameterName+")", false, cs -> {
	    cs.setBinaryStream(_parameterName, x);
	    return null;
	});
    }

    @Override
    public void setCharacterStream(String _parameterName, Reader x) throws SQLException {
	call("setCharacterStream("+_parameterName+")", false, cs -> {
	    cs.setCharacterStream(_parameterName, x);
	    return null;
	});
    }

    @Override
    public void setNCharacterStream(String _parameterName, Reader x) throws SQLException {
	call("setNCharacterStream("+_parameterName+")", false, cs -> {
	    cs.setNCharacterStream(_parameterName, x);
	    return null;
	});
    }

    @Override
    public void setClob(String _parameterName, Reader x) throws SQLException {
	call("setClob("+_parameterName+")", false, cs -> {
	    cs.setClob(_parameterName, x);
	    return null;
	});
    }

    @Override
    public void setBlob(String _parameterName, InputStream x) throws SQLException {
	call("setBlob("+_parameterName+")", false, cs -> {
	    cs.setBlob(_parameterName, x);
	    return null;
	});
    }

    @Override
    public void setNClob(String _parameterName, Reader x) throws SQLException {
	call("setNClob("+_parameterName+")", false, cs -> {
	    cs.setNClob(_parameterName, x);
	    return null;
	});
    }

    @Override
    public <T> T getObject(int _parameterIndex, Class<T> x) throws SQLException {
	// The type parameter flows through call as R, so the result needs no cast here; conversion to
	// x is left to the underlying getObject.
	return call("getObject("+_parameterIndex+")", true, cs -> cs.getObject(_parameterIndex, x));
    }

    @Override
    public <T> T getObject(String _parameterName, Class<T> x) throws SQLException {
	// Named form of the typed getter, routed the same way, with T again carried through call as R.
	return call("getObject("+_parameterName+")", true, cs -> cs.getObject(_parameterName, x));
    }
}
