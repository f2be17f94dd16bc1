package org.postgresql.dispatcher.parser.statement;

/**
 * A parsed SQL statement: its text and the routing type that SqlParser gave it.
 */
public class Statement {
    /** A statement inside a transaction: it stays on the primary until commit or rollback. */
    public static final int IN_TRANSACTION = 0;
    /** A write inside a transaction that already wrote. */
    public static final int UPDATE_IN_TRANSACTION = 1;
    /** A read that a standby can answer. */
    public static final int SELECT = 2;
    /** Anything else: writes, DDL, transaction control; runs on the primary. */
    public static final int OTHER = 3;
    /** SET or RESET (or a call of an all-send function): runs on every node. */
    public static final int SET = 5;

    private final int sqlType;
    private final String commandText;

    public Statement(int sqlType, String commandText) {
        this.sqlType = sqlType;
        this.commandText = commandText;
    }

    public int getSQLType() {
        return sqlType;
    }

    public String getCommandText() {
        return commandText;
    }
}
