/*
 * Moves an existing ALT connection onto a freshly opened server session. It opens a new query
 * executor from the connection's own properties and copies that executor's socket address, LAN
 * host and stream into the old executor. It then reapplies the GUC values captured earlier by
 * QueryGucFunction. Whether or not that succeeds, the connection is then handed to the
 * DBConnectionTracker with the properties that were used.
 */
package org.postgresql.jdbc.alt.batch;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Objects;
import java.util.Properties;

import org.postgresql.PGConnection;
import org.postgresql.core.v3.AltConnectionFactoryImpl;
import org.postgresql.jdbc.alt.AltConnection;
import org.postgresql.jdbc.alt.AltDriver;
import org.postgresql.jdbc.alt.AltProperty;
import org.postgresql.jdbc.alt.AltQueryExecutor;
import org.postgresql.jdbc.alt.exception.ALTException;
import org.postgresql.jdbc.alt.fan.DBConnectionTracker;
import org.postgresql.jdbc.alt.tac.TacReConnectInfo;
import org.postgresql.jdbc.alt.util.LoggerUtil;
import org.postgresql.log.Log;
import org.postgresql.log.Logger;
import org.postgresql.util.HostSpec;

/**
 * 重连函数
 */
public class ReConnectFunction implements Function<TacReConnectInfo, Boolean> {
    private static final Log LOGGER = Logger.getLogger(ReConnectFunction.class.getName());

    private final DBConnectionTracker dbConnectionTracker;

    public ReConnectFunction(DBConnectionTracker dbConnectionTracker) {
        this.dbConnectionTracker = dbConnectionTracker;
    }

    @Override
    public Boolean apply(TacReConnectInfo tacReConnectInfo) {
        String altClusterId = tacReConnectInfo.getAltClusterId();
        PGConnection pgConnection = tacReConnectInfo.getPgConnection();
        // A connection that is not an AltConnection is skipped with FALSE and is never registered
        // with the tracker. Every AltConnection gets TRUE, including one whose reconnect failed
        // and was marked tac-invalid.
        if (!(pgConnection instanceof AltConnection)) {
            return Boolean.FALSE;
        }

        AltConnection con = (AltConnection) pgConnection;
        // Falls back to an empty Properties when the executor has none, so the cluster id set
        // below always has a target.
        Properties properties = new Properties();
        if (con.tacGetQueryExecutor().getProps() != null) {
            properties = con.tacGetQueryExecutor().getProps();
        }

        AltProperty.ALT_CLUSTER_ID.set(properties, altClusterId);

        AltQueryExecutor queryExecutor = con.tacGetQueryExecutor();
        boolean uAltEnabled = queryExecutor.isUaltEnabled();
        // As in QueryGucFunction, UALT is off and abort skipping is on while the new session is
        // built. The finally block restores the saved UALT flag and clears skip-abort on success,
        // on ALTException or on any runtime exception.
        try {
            queryExecutor.setUaltEnabled(false);
            queryExecutor.setSkipAbort(true);
            AltQueryExecutor newQE = buildNewQueryExecutor(properties);

            // These steps run only after buildNewQueryExecutor has returned, so a failed open
            // leaves the old executor's socket, LAN host and stream untouched.
            queryExecutor.setSocketAddress(newQE.getSocketAddress());
            queryExecutor.setLanHostSpec(newQE.getLanHostSpec().getHost());
            queryExecutor.setPlannedPgStream(newQE.getPGStream());
            con.setSocketAddress(newQE.getSocketAddress());
            con.setGUCParamsInConnection(tacReConnectInfo.getGucParams());
        } catch (ALTException e) {
            LoggerUtil.warn(LOGGER, "ReConnect fail, The connection " + con.getSocketAddress()
                + " loses the ALT feature and becomes a normal connection.");
            // Only ALTException is handled here. A runtime exception skips both this branch and
            // the tracker update below, and propagates to the caller.
            con.setTacInValid(true);

        } finally {
            queryExecutor.setUaltEnabled(uAltEnabled);
            queryExecutor.setSkipAbort(false);
        }
        // 在dbConnectionTracker更新db连接队列
        dbConnectionTracker.addConnectionItem(con, properties);
        return Boolean.TRUE;
    }

 /**
  * 建立一个新的QueryExecutor
  *
  * @return QueryExecutor
 * @throws ALTException ALTException
  */
    private AltQueryExecutor buildNewQueryExecutor(Properties properties)
        throws ALTException {
        // Host list, user and database all come from the same properties, so the new session
        // targets whatever the original connection was configured with.
        HostSpec[] urlHostSpecs = AltDriver.getURLHostSpecs(properties);
        String user = AltDriver.GetUser(properties);
        String database = AltDriver.GetDatabase(properties);
        AltQueryExecutor queryExecutor = null;
        try {
            queryExecutor = AltConnectionFactoryImpl.openConnection(urlHostSpecs, user, database, properties);
            String lanHostSpec = AltConnectionFactoryImpl.queryFanInfo(queryExecutor);
            queryExecutor.setLanHostSpec(lanHostSpec);
            // dbConnectionTracker记录新的IP映射
            dbConnectionTracker.recordIPMap(queryExecutor.getHostSpec(), queryExecutor.getLanHostSpec());
            return queryExecutor;
        } catch (SQLException sqlException) {
            LoggerUtil.warn(LOGGER, "Can't build new queryExecutor with DN : " + sqlException.getMessage());
        } catch (IOException e) {
            // Only queryFanInfo throws it, after the executor has opened.
            queryExecutor.close();
            LoggerUtil.warn(LOGGER, "Can't queryFanInfo from database : " + e.getMessage());
        }
        throw new ALTException("can't build new queryExecutor : " + Arrays.toString(urlHostSpecs));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ReConnectFunction)) return false;
        ReConnectFunction that = (ReConnectFunction) o;
        return Objects.equals(dbConnectionTracker, that.dbConnectionTracker);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dbConnectionTracker);
    }

    @Override
    public String toString() {
        return "ReConnectFunction{" + ", dbConnectionTracker=" + dbConnectionTracker + '}';
    }
}
