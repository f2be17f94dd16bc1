package org.postgresql.dispatcher.vendor;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.postgresql.dispatcher.core.ConnectionManagerV2;
import org.postgresql.dispatcher.entity.DispatchConnection;
import org.postgresql.core.CachedQuery;
import org.postgresql.jdbc.DispatchNodeCallableStatement;
import org.postgresql.jdbc.DispatchNodePreparedStatement;
import org.postgresql.jdbc.DispatchNodeStatement;
import org.postgresql.jdbc.DynamicOid;
import org.postgresql.util.HostSpec;

/**
 * One node's connection (the primary's or a standby's) inside a DispatchConnection: the stock
 * PgConnection plus the members the dispatcher calls, which tell the node's address, its role and
 * the DispatchConnection it belongs to. Its statements are the dispatcher's node statements
 * (vendor PgStatement, PgPreparedStatement, PgCallableStatement), which the dispatcher can copy
 * onto another node.
 */
public class PgConnection extends org.postgresql.jdbc.PgConnection implements BaseConnection {
    private final HostSpec[] hostSpecs;
    private final Properties info;
    private final int connVersion;
    private final ConnectionManagerV2 manager;
    private volatile DispatchConnection dispatchConn;
    private volatile Connection masterConnection;
    private volatile boolean slave;
    private DynamicOid dynamicOid;

    /**
     * @param connVersion the node's connection version in the manager when this connection was made
     */
    public PgConnection(HostSpec[] hostSpecs, String user, String database, Properties info, String url,
                        int connVersion, ConnectionManagerV2 manager) throws SQLException {
        super(hostSpecs, withLogin(info, user, database), url);
        this.hostSpecs = hostSpecs;
        this.info = info;
        this.connVersion = connVersion;
        this.manager = manager;
    }

    private static Properties withLogin(Properties info, String user, String database) {
        Properties props = new Properties(info);
        if (user != null) {
            props.setProperty("user", user);
        }
        if (database != null) {
            props.setProperty("PGDBNAME", database);
        }
        return props;
    }

    public void setDispatchConn(DispatchConnection dispatchConn) {
        this.dispatchConn = dispatchConn;
    }

    /** The host this connection reached (the first of its hosts that answered). */
    public String getHostIp() {
        return getQueryExecutor().getHostSpec().getHost();
    }

    public int getHostPort() {
        return getQueryExecutor().getHostSpec().getPort();
    }

    /** All hosts this connection was given, comma separated, as in the PGHOST property. */
    public String getHostIpst() {
        StringBuilder sb = new StringBuilder();
        for (HostSpec spec : hostSpecs) {
            sb.append(sb.length() == 0 ? "" : ",").append(spec.getHost());
        }
        return sb.toString();
    }

    /** The ports of getHostIpst, comma separated, as in the PGPORT property. */
    public String getHostPorts() {
        StringBuilder sb = new StringBuilder();
        for (HostSpec spec : hostSpecs) {
            sb.append(sb.length() == 0 ? "" : ",").append(spec.getPort());
        }
        return sb.toString();
    }

    @Override
    public String getUsbkeypin() {
        return info.getProperty("usbKeyPin");
    }

    @Override
    public Connection getMasterConnection() {
        return masterConnection != null ? masterConnection : this;
    }

    @Override
    public void setMasterConnection(Connection conn) {
        this.masterConnection = conn;
    }

    @Override
    public boolean isSlave() {
        return slave;
    }

    @Override
    public void setIsSlave(boolean isSlave) {
        this.slave = isSlave;
    }

    /** The stock base has no zero-resend setting: a standby's empty result is the answer. */
    @Override
    public boolean isZeroResend() {
        return false;
    }

    @Override
    public String getCompatibleLevel() {
        return getParameterStatus("compatible_level");
    }

    /** PostgreSQL has no ROWID pseudo column. */
    @Override
    public boolean isDatabaseSupportRowid() {
        return false;
    }

    @Override
    public synchronized DynamicOid getDynamicOid() {
        if (dynamicOid == null) {
            dynamicOid = new DynamicOid(getTypeInfo());
        }
        return dynamicOid;
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        checkClosed();
        return new DispatchNodeStatement(this, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
                                              int resultSetHoldability) throws SQLException {
        checkClosed();
        return new DispatchNodePreparedStatement(this, sql, resultSetType, resultSetConcurrency,
                resultSetHoldability);
    }

    /** A statement that returns the named columns (all of them for null) of the rows it writes. */
    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        if (columnNames != null && columnNames.length == 0) {
            return prepareStatement(sql);
        }
        checkClosed();
        CachedQuery query = createQuery(sql, true, true, columnNames == null ? new String[]{"*"} : columnNames);
        DispatchNodePreparedStatement ps = new DispatchNodePreparedStatement(this, query,
                ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, getHoldability());
        ps.wantsGeneratedKeysAlways = true;
        return ps;
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
                                         int resultSetHoldability) throws SQLException {
        checkClosed();
        return new DispatchNodeCallableStatement(this, sql, resultSetType, resultSetConcurrency,
                resultSetHoldability);
    }
}
