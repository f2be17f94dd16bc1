/*
 * Gives the dispatcher a Connection object for a node it cannot reach, so code that keeps one
 * connection per node still has one when that node is down. Nearly every JDBC method funnels into
 * down(). That method builds a new PSQLException from the node's address, port and key, with the
 * recorded error chain as its cause. The recorded errors live in one field guarded by this
 * object's monitor and grow through addSqlException. The online flag is a volatile field set with
 * setSlaveStatus and read without locking. Of the Connection methods, only close, abort, isClosed,
 * isValid, isWrapperFor and a matching unwrap return normally.
 */
package org.postgresql.dispatcher.entity;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import org.postgresql.util.PSQLException;
import org.postgresql.util.PSQLState;

/**
 * Stands in a DispatchConnection for a node that is down or offline. It keeps the node's key,
 * address and port and the errors that made it fake. It is never closed (close does nothing), it
 * is never valid, and every other call throws CONNECTION_DOES_NOT_EXIST with the held cause. Its
 * slave status turns true when the node is listed online again, which tells getSlaveConnection
 * to connect anew.
 */
public class FakeConnection implements Connection {
    /**
     * Used only as a label, in down()'s message and in toString; equals and hashCode are not
     * overridden, so it plays no part in equality.
     */
    private final String key;
    private final String slaveIP;
    private final int slavePort;
    /**
     * Starts false and is written by setSlaveStatus without a lock; volatile makes a write on one
     * thread visible to a later getSlaveStatus on another.
     */
    private volatile boolean slaveStatus = false;
    /**
     * Head of the error chain, null until the first addSqlException, in which case down() passes a
     * null cause; it is read and written only inside this object's synchronized methods.
     */
    private SQLException sqlException;

    public FakeConnection(String key, String slaveIP, int slavePort) {
        this.key = key;
        this.slaveIP = slaveIP;
        this.slavePort = slavePort;
    }

    /** Keeps the error; later ones are chained to the first with setNextException. */
    public synchronized void addSqlException(SQLException e) {
        // The first error becomes the head and is never replaced. setNextException appends to the
        // end of the head's chain, so adding A, then B, then C gives the chain A, B, C, and
        // getNextException walks it in arrival order.
        if (sqlException == null) {
            sqlException = e;
        } else {
            sqlException.setNextException(e);
        }
    }

    /**
     * Synchronized so a caller on another thread sees the head set by addSqlException; the chain
     * hanging off it can still grow after this returns.
     */
    public synchronized SQLException getSqlException() {
        return sqlException;
    }

    public String getSlaveIP() {
        return slaveIP;
    }

    public int getSlavePort() {
        return slavePort;
    }

    public boolean getSlaveStatus() {
        return slaveStatus;
    }

    public void setSlaveStatus(boolean slaveStatus) {
        this.slaveStatus = slaveStatus;
    }

    /**
     * Builds a fresh exception on each call rather than caching one, so the cause is whatever the
     * chain holds at that moment. For host h, port 5432 and key k, the message reads "The node
     * h:5432 (k) is not connected.", with state CONNECTION_DOES_NOT_EXIST.
     */
    private PSQLException down() {
        return new PSQLException("The node " + slaveIP + ":" + slavePort + " (" + key + ") is not connected.",
                PSQLState.CONNECTION_DOES_NOT_EXIST, getSqlException());
    }

    @Override
    public String toString() {
        return "FakeConnection[" + key + " " + slaveIP + ":" + slavePort + "]";
    }

    /**
     * Closing never throws, even when repeated, and it does not change what isClosed reports.
     */
    @Override
    public void close() {
    }

    @Override
    public boolean isClosed() {
        return false;
    }

    /**
     * False for any timeout, including zero, with no network wait, so a validity check rejects the
     * node at once.
     */
    @Override
    public boolean isValid(int timeout) {
        return false;
    }

    /**
     * This method and every one below it, except setClientInfo, abort, unwrap and isWrapperFor,
     * only throw a new exception from down().
     */
    @Override
    public Statement createStatement() throws SQLException {
        throw down();
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        throw down();
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        throw down();
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        throw down();
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        throw down();
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        throw down();
    }

    @Override
    public void commit() throws SQLException {
        throw down();
    }

    @Override
    public void rollback() throws SQLException {
        throw down();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        throw down();
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        throw down();
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        throw down();
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        throw down();
    }

    @Override
    public String getCatalog() throws SQLException {
        throw down();
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        throw down();
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        throw down();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        throw down();
    }

    @Override
    public void clearWarnings() throws SQLException {
        throw down();
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        throw down();
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        throw down();
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        throw down();
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        throw down();
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        throw down();
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        throw down();
    }

    @Override
    public int getHoldability() throws SQLException {
        throw down();
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        throw down();
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        throw down();
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        throw down();
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        throw down();
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        throw down();
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
                                              int resultSetHoldability) throws SQLException {
        throw down();
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
                                         int resultSetHoldability) throws SQLException {
        throw down();
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        throw down();
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        throw down();
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        throw down();
    }

    @Override
    public Clob createClob() throws SQLException {
        throw down();
    }

    @Override
    public Blob createBlob() throws SQLException {
        throw down();
    }

    @Override
    public NClob createNClob() throws SQLException {
        throw down();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        throw down();
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        // The interface lets setClientInfo throw only SQLClientInfoException, so the PSQLException
        // is wrapped. Its message becomes the reason, the failed-properties map is null, and a
        // second, separately built down() result is the cause.
        throw new SQLClientInfoException(down().getMessage(), null, down());
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        // Same wrapping as the single-property form; the given properties are never looked at.
        throw new SQLClientInfoException(down().getMessage(), null, down());
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        throw down();
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        throw down();
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        throw down();
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        throw down();
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        throw down();
    }

    @Override
    public String getSchema() throws SQLException {
        throw down();
    }

    /**
     * Like close, abort is silent and ignores the executor.
     */
    @Override
    public void abort(Executor executor) {
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        throw down();
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        throw down();
    }

    /**
     * Returns this for any type this object is an instance of, such as Connection, Wrapper or
     * FakeConnection; any other type gets the node-down exception rather than a separate
     * unsupported error.
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw down();
    }

    /**
     * Uses the same isInstance test as unwrap, so it is true exactly when unwrap would return
     * instead of throwing.
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }
}
