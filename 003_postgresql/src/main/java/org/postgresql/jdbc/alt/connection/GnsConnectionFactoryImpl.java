/*
 * Opens a connection to one of the configured GNS servers. It builds a socket factory from the
 * properties, reads the server list and cluster id, shuffles the list, and tries each server in
 * turn. It returns the first GnsConnectionImpl whose connect call succeeds, and that connection
 * has already sent its startup packet.
 */
package org.postgresql.jdbc.alt.connection;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.net.SocketFactory;

import org.postgresql.core.SocketFactoryFactory;
import org.postgresql.jdbc.alt.AltProperty;
import org.postgresql.jdbc.alt.exception.ALTException;
import org.postgresql.jdbc.alt.util.LoggerUtil;
import org.postgresql.log.Log;
import org.postgresql.log.Logger;
import org.postgresql.util.HostSpec;
import org.postgresql.util.PSQLException;

/**
 * GnsConnectionFactoryImpl，implement GnsConnectionFactory interface.
 */
public class GnsConnectionFactoryImpl implements GnsConnectionFactory {
    private static final Log LOGGER = Logger.getLogger(GnsConnectionFactoryImpl.class.getName());

    @Override
    public GnsConnection openGnsConnection(Properties properties, long timeout) throws ALTException {
        // get Socket factory
        SocketFactory socketFactory = null;
        try {
            // A PSQLException here is rethrown as an ALTException carrying that exception's
            // message and its cause.
            socketFactory = SocketFactoryFactory.getSocketFactory(properties);
        } catch (PSQLException e) {
            throw new ALTException(e.getMessage(), e.getCause());
        }
        String altClusterId = GnsConnectionPropParser.getAltClusterId(properties);

        // get gns Hostspecs
        List<HostSpec> gnsServers = GnsConnectionPropParser.getGnsHostSpecs(properties);
        if (gnsServers.isEmpty()) {
            throw new ALTException("No gns is available. Check whether " + AltProperty.GNS.get(properties) + " are "
                    + "correct.");
        }
        // Shuffling changes the order of attempts between calls, so with servers A and B either
        // one may be tried first.
        Collections.shuffle(gnsServers);
        // try to connect gns ,until gns host active successfully or exit;
        for (HostSpec hostSpec : gnsServers) {
            GnsConnection connection = new GnsConnectionImpl(altClusterId, hostSpec, properties);
            try {
                LoggerUtil.debug(LOGGER, "Connect to gns:" + hostSpec);
                connection.connect(socketFactory, timeout);
                return connection;
            } catch (IOException ace) {
                // The failed attempt is closed before the next server is tried; if every server
                // fails, the loop ends and the ALTException below is thrown.
                connection.close();
                LoggerUtil.warn(LOGGER, "Can't connect to gns : " + hostSpec);
            }
        }
        throw new ALTException("Could not find a active gns:" + AltProperty.GNS.get(properties));
    }
}
