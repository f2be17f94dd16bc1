package org.postgresql.jdbc.alt.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.postgresql.PGConnection;
import org.postgresql.jdbc.alt.AltConnection;
import org.postgresql.jdbc.alt.reset.GucParam;
import org.postgresql.log.Log;
import org.postgresql.log.Logger;

/**
 * Session settings and suspension of connections for the TAC reconnect.
 */
public final class TacReConnectUtil {
    private static final Log LOGGER = Logger.getLogger(TacReConnectUtil.class.getName());

    private static final String QUERY_SESSION_GUCS =
            "select name, setting, vartype from pg_settings where source = 'session'";

    private TacReConnectUtil() {
    }

    /**
     * The settings the session changed (SET), to be restored on a new session. A failed query
     * gives what was read so far.
     */
    public static List<GucParam> queryGUCParams(PGConnection pgConnection) {
        List<GucParam> gucParams = new ArrayList<>();
        try (Statement statement = ((Connection) pgConnection).createStatement();
             ResultSet rs = statement.executeQuery(QUERY_SESSION_GUCS)) {
            while (rs.next()) {
                gucParams.add(new GucParam(rs.getString(1), rs.getString(2), rs.getString(3)));
            }
        } catch (SQLException e) {
            LoggerUtil.warn(LOGGER, "Can't query the session settings: " + e.getMessage());
        }
        return gucParams;
    }

    /**
     * Releases every suspended connection; one that fails does not keep the others locked.
     */
    public static void resetAndUnlockCons(List<PGConnection> pgConnections) {
        for (PGConnection pgConnection : pgConnections) {
            try {
                ((AltConnection) pgConnection).unlock();
            } catch (RuntimeException e) {
                LoggerUtil.warn(LOGGER, "Can't unlock the connection: " + e.getMessage());
            }
        }
    }
}
