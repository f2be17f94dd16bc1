/*
 * Prepares a SQL text on a node connection, asking for the generated values of the listed column
 * indexes.
 */
package org.postgresql.dispatcher.executor.command;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/** prepareStatement(sql, columnIndexes). */
public class PrepareStIndexCommand extends StatementCreateCommand<PreparedStatement> {
    private final String sql;
    private final int[] columnIndexes;

    public PrepareStIndexCommand(String sql, int[] columnIndexes) {
        this.sql = sql;
        this.columnIndexes = columnIndexes;
    }

    @Override
    public PreparedStatement getStatement(Connection conn) throws SQLException {
        // The inherited settings stay at 0 and are not passed here; the array goes on as given.
        return conn.prepareStatement(sql, columnIndexes);
    }
}
