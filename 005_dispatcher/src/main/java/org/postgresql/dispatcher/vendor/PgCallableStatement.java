package org.postgresql.dispatcher.vendor;

import java.sql.CallableStatement;
import java.sql.SQLException;

/**
 * A node connection's callable statement with the member the dispatcher adds to the stock one: it
 * takes over the out parameters registered on the same call on another node.
 */
public interface PgCallableStatement extends PgPreparedStatement, CallableStatement {

    /** Registers the out parameters that from has registered. */
    void copyCallableStatementInfo(PgCallableStatement from) throws SQLException;
}
