package org.postgresql.jdbc.alt.fan;

import java.sql.Connection;

import org.postgresql.jdbc.alt.enums.FanEventType;
import org.postgresql.jdbc.alt.exception.ALTException;

/**
 * Callback invoked on FAN events
 *
 */
public interface FanCallbackFunc {
    /**
     * callback
     *
     * @param conn   connection
     * @param event  FanEvent
     * @throws ALTException ALTException
     */
    void call(Connection conn, FanEventType event) throws ALTException;
}
