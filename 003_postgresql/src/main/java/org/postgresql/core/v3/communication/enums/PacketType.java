package org.postgresql.core.v3.communication.enums;

/**
 * Types of the communication packets sent to the backend.
 */
public enum PacketType {

    /**
     * Each value is the type char written first in a frame.
     */
    SAVEPOINT('5'),SYNC('S');

    private final char type;

    PacketType(char type) {
        this.type = type;
    }

    public char getType() {
        return type;
    }
}
