package org.postgresql.dispatcher.vendor;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.postgresql.core.ParameterList;

/**
 * A node connection's prepared statement with the members the dispatcher adds to the stock one:
 * its bound parameters can be read and replaced, and taken over from the same SQL on another node.
 */
public interface PgPreparedStatement extends PgStatement, PreparedStatement {

    /** A copy of the bound parameters. */
    ParameterList getPreParmlist();

    /** Replaces the bound parameters with those of params (the same SQL's). */
    void setPreParmlist(ParameterList params) throws SQLException;

    /** Takes the bound parameters of from. */
    void copyPreparedStatementInfo(PgPreparedStatement from) throws SQLException;
}
