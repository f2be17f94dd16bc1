package org.postgresql.dispatcher.executor.command;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Makes a dispatch statement's statement on a node connection, with the createStatement overload
 * the caller used (no arguments, type and concurrency, or those and holdability). The subclasses
 * do the same for prepareStatement and prepareCall.
 */
public class StatementCreateCommand<T extends Statement> {
    protected final int resultSetType;
    protected final int resultSetConcurrency;
    protected final int resultSetHoldability;
    /** How many of the three settings the caller gave: 0, 2 or 3. */
    protected final int settings;

    public StatementCreateCommand() {
        this(0, 0, 0, 0);
    }

    public StatementCreateCommand(int resultSetType, int resultSetConcurrency) {
        this(resultSetType, resultSetConcurrency, 0, 2);
    }

    public StatementCreateCommand(int resultSetType, int resultSetConcurrency, int resultSetHoldability) {
        this(resultSetType, resultSetConcurrency, resultSetHoldability, 3);
    }

    protected StatementCreateCommand(int resultSetType, int resultSetConcurrency, int resultSetHoldability,
                                     int settings) {
        this.resultSetType = resultSetType;
        this.resultSetConcurrency = resultSetConcurrency;
        this.resultSetHoldability = resultSetHoldability;
        this.settings = settings;
    }

    @SuppressWarnings("unchecked")
    public T getStatement(Connection conn) throws SQLException {
        switch (settings) {
            case 2:
                return (T) conn.createStatement(resultSetType, resultSetConcurrency);
            case 3:
                return (T) conn.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
            default:
                return (T) conn.createStatement();
        }
    }
}
