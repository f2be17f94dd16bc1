/*
 * Holds a SQL text and, optionally, result set settings, then prepares it on a given node
 * connection with the prepareStatement overload matching the constructor used.
 * StatementCreateCommand stores the settings and counts them as 0, 2 or 3, and getStatement
 * switches on that count.
 */
package org.postgresql.dispatcher.executor.command;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/** prepareStatement(sql), (sql, type, concurrency) or (sql, type, concurrency, holdability). */
public class PrepareStCommand extends StatementCreateCommand<PreparedStatement> {
    protected final String sql;

    public PrepareStCommand(String sql) {
        // Sets settings to 0, so getStatement falls to the default branch.
        super();
        this.sql = sql;
    }

    public PrepareStCommand(String sql, int resultSetType, int resultSetConcurrency) {
        super(resultSetType, resultSetConcurrency);
        this.sql = sql;
    }

    public PrepareStCommand(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) {
        super(resultSetType, resultSetConcurrency, resultSetHoldability);
        this.sql = sql;
    }

    @Override
    public PreparedStatement getStatement(Connection conn) throws SQLException {
        // Any count other than 2 or 3 takes plain prepareStatement(sql); for example, the
        // four-argument constructor gives 3 and passes holdability too.
        switch (settings) {
            case 2:
                return conn.prepareStatement(sql, resultSetType, resultSetConcurrency);
            case 3:
                return conn.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
            default:
                return conn.prepareStatement(sql);
        }
    }
}
