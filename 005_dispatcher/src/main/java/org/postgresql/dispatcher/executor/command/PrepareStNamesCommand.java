/*
 * Prepares a SQL text on a node connection, asking for the named columns of the rows it writes.
 */
package org.postgresql.dispatcher.executor.command;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/** prepareStatement(sql, columnNames). */
public class PrepareStNamesCommand extends StatementCreateCommand<PreparedStatement> {
    private final String sql;
    private final String[] columnNames;

    public PrepareStNamesCommand(String sql, String[] columnNames) {
        this.sql = sql;
        this.columnNames = columnNames;
    }

    @Override
    public PreparedStatement getStatement(Connection conn) throws SQLException {
        // On the vendor PgConnection, null names return all columns and an empty array falls back
        // to prepareStatement(sql).
        return conn.prepareStatement(sql, columnNames);
    }
}
