/*
 * Maps each savepoint action to the one-byte code written in the savepoint message body.
 */
package org.postgresql.core.v3.communication.enums;

public enum SavepointCommand {
    CREATE_SAVEPOINT((byte) 1),ROLLBACK_TO_SAVEPOINT((byte) 2);
    private final byte command;

    SavepointCommand(byte command) {
        this.command = command;
    }

    public byte getCommand() {
        return command;
    }
}
