package org.postgresql.jdbc.alt.tac;

/**
 * Hears the transaction state a connection reports with each ReadyForQuery.
 */
public interface TracStateObserver {
    /**
     * @param lastReceivedPacketType 'I' idle, 'T' in a transaction, 'E' in a failed transaction
     */
    void notifyTransactionState(char lastReceivedPacketType);
}
