package org.postgresql.jdbc.alt;

import java.util.List;

import org.postgresql.PGConnection;
import org.postgresql.jdbc.alt.enums.FanEventType;
import org.postgresql.jdbc.alt.reset.GucParam;
import org.postgresql.jdbc.alt.tac.TracStateObserver;

/**
 * A connection of the ALT part: what the trackers call on a PGConnection beyond the stock
 * interface.
 */
public interface AltConnection extends PGConnection {
    /**
     * The executor behind this connection.
     */
    AltQueryExecutor tacGetQueryExecutor();

    /**
     * Calls the FanCallbackFunc the user set, if any, with this connection and the event.
     */
    void triggerFanCallback(FanEventType eventType);

    /**
     * Suspends the connection: calls made from now on wait until {@link #unlock()}.
     */
    void lock();

    void unlock();

    boolean hasLock();

    /**
     * The observer hears the type of each ReadyForQuery state the connection receives ('I' idle,
     * 'T' in a transaction, 'E' failed); a connection idle at this call reports 'I' at once.
     */
    void addTracStateObserver(TracStateObserver observer);

    String getSocketAddress();

    void setSocketAddress(String socketAddress);

    /**
     * Runs the SET statements that restore the session settings on the current session.
     */
    void setGUCParamsInConnection(List<GucParam> gucParams);

    /**
     * Marks the connection as out of TAC: it is no longer moved to new sessions.
     */
    void setTacInValid(boolean tacInValid);
}
