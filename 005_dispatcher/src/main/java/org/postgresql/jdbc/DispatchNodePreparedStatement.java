/*
 * Extends the stock prepared statement with the dispatcher's members for reading, replacing and
 * taking over bound parameters. The settings copy goes to DispatchNodeStatement.copy. The static
 * replace helper is shared with DispatchNodeCallableStatement.
 */
package org.postgresql.jdbc;

import java.sql.SQLException;

import org.postgresql.core.CachedQuery;
import org.postgresql.core.ParameterList;
import org.postgresql.dispatcher.vendor.PgPreparedStatement;
import org.postgresql.dispatcher.vendor.PgStatement;

/**
 * The prepared statement of a dispatcher's node connection: the stock one with the dispatcher's
 * copy and parameter-list members.
 */
public class DispatchNodePreparedStatement extends org.postgresql.jdbc.PgPreparedStatement
        implements PgPreparedStatement {

    public DispatchNodePreparedStatement(PgConnection connection, String sql, int rsType, int rsConcurrency,
                                         int rsHoldability) throws SQLException {
        super(connection, sql, rsType, rsConcurrency, rsHoldability);
    }

    /**
     * Builds the statement from an already parsed CachedQuery instead of SQL text.
     */
    public DispatchNodePreparedStatement(PgConnection connection, CachedQuery query, int rsType,
                                         int rsConcurrency, int rsHoldability) throws SQLException {
        super(connection, query, rsType, rsConcurrency, rsHoldability);
    }

    @Override
    public void copyStatementInfo(PgStatement from) {
        DispatchNodeStatement.copy(this, (org.postgresql.jdbc.PgStatement) from);
    }

    @Override
    public ParameterList getPreParmlist() {
        return preparedParameters.copy();
    }

    @Override
    public void setPreParmlist(ParameterList params) throws SQLException {
        replace(preparedParameters, params);
    }

    @Override
    public void copyPreparedStatementInfo(PgPreparedStatement from) throws SQLException {
        // The cast to the stock class gives access to the source's protected parameter list. A
        // from of any other class throws ClassCastException.
        replace(preparedParameters, ((org.postgresql.jdbc.PgPreparedStatement) from).preparedParameters);
    }

    /**
     * Overwrites target in place: clear, then append every value of params. A null params leaves
     * target unchanged. So does params being target itself, because clearing first would empty the
     * source, and appending would then add nothing.
     */
    static void replace(ParameterList target, ParameterList params) throws SQLException {
        if (params != null && params != target) {
            target.clear();
            target.appendAll(params);
        }
    }
}
