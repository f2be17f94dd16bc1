/*
 * The stock plain statement plus copyStatementInfo. Its static copy is also used by the prepared
 * and callable node statements.
 */
package org.postgresql.jdbc;

import java.sql.SQLException;

import org.postgresql.dispatcher.vendor.PgStatement;

/**
 * The statement of a dispatcher's node connection (vendor PgConnection): the stock statement with
 * the dispatcher's copy member.
 */
public class DispatchNodeStatement extends org.postgresql.jdbc.PgStatement implements PgStatement {

    public DispatchNodeStatement(PgConnection c, int rsType, int rsConcurrency, int rsHoldability)
            throws SQLException {
        super(c, rsType, rsConcurrency, rsHoldability);
    }

    @Override
    public void copyStatementInfo(PgStatement from) {
        copy(this, (org.postgresql.jdbc.PgStatement) from);
    }

    /**
     * Copies six settings between stock statements by direct field access in the same package.
     * These are max rows, max field size, timeout, fetch size, fetch direction and escape
     * processing. Nothing else is copied.
     */
    static void copy(org.postgresql.jdbc.PgStatement st, org.postgresql.jdbc.PgStatement from) {
        st.maxrows = from.maxrows;
        st.maxFieldSize = from.maxFieldSize;
        st.timeout = from.timeout;
        st.fetchSize = from.fetchSize;
        st.fetchdirection = from.fetchdirection;
        st.replaceProcessingEnabled = from.replaceProcessingEnabled;
    }
}
