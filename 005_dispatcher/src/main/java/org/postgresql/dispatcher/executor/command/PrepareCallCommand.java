/*
 * Holds a SQL call text and, optionally, result set settings, then makes the callable statement on
 * a given node connection with the prepareCall overload that matches the constructor used. The
 * superclass keeps the settings and their count, and getStatement picks the call from that count.
 */
package org.postgresql.dispatcher.executor.command;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

/** prepareCall(sql), (sql, type, concurrency) or (sql, type, concurrency, holdability). */
public class PrepareCallCommand extends StatementCreateCommand<CallableStatement> {
    private final String sql;

    /**
     * The implicit superclass constructor sets settings to 0, so getStatement calls plain
     * prepareCall(sql).
     */
    public PrepareCallCommand(String sql) {
        this.sql = sql;
    }

    public PrepareCallCommand(String sql, int resultSetType, int resultSetConcurrency) {
        super(resultSetType, resultSetConcurrency);
        this.sql = sql;
    }

    public PrepareCallCommand(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) {
        super(resultSetType, resultSetConcurrency, resultSetHoldability);
        this.sql = sql;
    }

    @Override
    public CallableStatement getStatement(Connection conn) throws SQLException {
        // For example, the three-argument constructor sets settings to 2, so the two-setting
        // overload runs and holdability, left at 0, is ignored.
        switch (settings) {
            case 2:
                return conn.prepareCall(sql, resultSetType, resultSetConcurrency);
            case 3:
                return conn.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
            default:
                return conn.prepareCall(sql);
        }
    }
}
