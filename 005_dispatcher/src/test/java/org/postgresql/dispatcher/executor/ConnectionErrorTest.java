/*
 * Tests which SQLExceptions DispatchStatementV2.isConnectionError counts as connection failures. A
 * missing SQL state and the 08 and 57P states listed count, while a syntax error, a read-only
 * transaction and a unique violation do not.
 */
package org.postgresql.dispatcher.executor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

/** The SQL states that count as connection errors, which decide retries and fake standbys. */
class ConnectionErrorTest {

    @Test
    void connectionErrorStates() {
        DispatchStatementV2 st = new DispatchStatementV2(null);
        // An exception without a SQL state counts as a connection error.
        assertTrue(st.isConnectionError(new SQLException("no state")));
        for (String state : new String[]{"08006", "08001", "57P01", "57P02", "57P03"}) {
            assertTrue(st.isConnectionError(new SQLException("x", state)), state);
        }
        for (String state : new String[]{"42601", "25006", "23505"}) {
            assertFalse(st.isConnectionError(new SQLException("x", state)), state);
        }
    }
}
