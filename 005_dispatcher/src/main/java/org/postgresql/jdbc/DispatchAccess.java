package org.postgresql.jdbc;

import java.sql.SQLException;

/**
 * Two members the dispatcher calls on stock objects that it does not make itself and whose classes
 * lack them: the row count of a result set and the copy of a savepoint. It lives in the stock
 * package to read the result set's rows.
 */
public final class DispatchAccess {
    private DispatchAccess() {
    }

    /** The number of rows the result set holds. */
    public static int getTupleCount(PgResultSet rs) {
        return rs.rows == null ? 0 : rs.rows.size();
    }

    /**
     * A new savepoint object for the same savepoint, so that each node's release can invalidate
     * its own copy.
     */
    public static PSQLSavepoint copySavepoint(PSQLSavepoint savepoint) throws SQLException {
        try {
            return new PSQLSavepoint(savepoint.getSavepointId());
        } catch (SQLException named) {
            return new PSQLSavepoint(savepoint.getSavepointName());
        }
    }
}
