/*
 * Watches notifications of the last received packet type and locks the wrapped connection whenever
 * that type is 'I'; any other type is ignored.
 */
package org.postgresql.jdbc.alt.tac;

import org.postgresql.PGConnection;
import org.postgresql.jdbc.alt.AltConnection;

/**
 * ConnTracStateObserver
 */
public class ConnTracStateObserver implements TracStateObserver {
    /**
     * ConnTracStateObserver
     *
     * @param connection connection
     */
    public ConnTracStateObserver(PGConnection connection) {
        this.connection = connection;
    }

    PGConnection connection;

    @Override
    public void notifyTransactionState(char lastReceivedPacketType) {
        // The cast requires the connection given to the constructor to be an AltConnection,
        // otherwise a ClassCastException is thrown here.
        if (lastReceivedPacketType == 'I') {
            // lock
            ((AltConnection) connection).lock();
        }
    }

    @Override
    public String toString() {
        return "ConnTracStateObserver{}";
    }
}
