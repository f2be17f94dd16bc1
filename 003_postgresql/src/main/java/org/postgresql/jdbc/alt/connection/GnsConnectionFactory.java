package org.postgresql.jdbc.alt.connection;

import java.util.Properties;

import org.postgresql.jdbc.alt.exception.ALTException;

/**
 * used to establish a connection with GNS.
 */
public interface GnsConnectionFactory {
    /**
     * Open a GNS connection.
     *
     * @return A connection that GNS part completes.
     * @throws ALTException it will throw a ALTException when no gns can be connected.
     */
    GnsConnection openGnsConnection(Properties props, long connectTimeOut) throws ALTException;
}
