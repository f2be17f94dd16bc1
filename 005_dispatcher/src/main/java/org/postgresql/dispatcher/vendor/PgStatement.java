package org.postgresql.dispatcher.vendor;

import java.sql.Statement;

/**
 * A node connection's statement with the member the dispatcher adds to the stock PgStatement: it
 * takes over the settings of the statement whose work it continues on another node.
 */
public interface PgStatement extends Statement {

    /** Takes the limits, timeout, fetch settings and escape processing of from. */
    void copyStatementInfo(PgStatement from);
}
