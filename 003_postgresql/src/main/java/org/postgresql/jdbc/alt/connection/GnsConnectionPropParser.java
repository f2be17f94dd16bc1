package org.postgresql.jdbc.alt.connection;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.postgresql.jdbc.alt.AltProperty;
import org.postgresql.jdbc.alt.util.LoggerUtil;
import org.postgresql.log.Log;
import org.postgresql.log.Logger;
import org.postgresql.util.HostSpec;

/**
 * Reads the cluster id and the GNS addresses from the connection properties.
 */
public final class GnsConnectionPropParser {
    private static final Log LOGGER = Logger.getLogger(GnsConnectionPropParser.class.getName());

    private GnsConnectionPropParser() {
    }

    public static String getAltClusterId(Properties props) {
        return AltProperty.ALT_CLUSTER_ID.get(props);
    }

    /**
     * A new, mutable list per call (callers shuffle it) of the host:port entries of the GNS
     * property; entries without a valid port are skipped with a warning.
     */
    public static List<HostSpec> getGnsHostSpecs(Properties props) {
        List<HostSpec> hostSpecs = new ArrayList<>();
        String gns = AltProperty.GNS.get(props);
        if (gns == null) {
            return hostSpecs;
        }
        for (String entry : gns.split(",")) {
            String hostPort = entry.trim();
            int colon = hostPort.lastIndexOf(':');
            try {
                String host = hostPort.substring(0, colon);
                if (host.startsWith("[") && host.endsWith("]")) {
                    host = host.substring(1, host.length() - 1);
                }
                hostSpecs.add(new HostSpec(host, Integer.parseInt(hostPort.substring(colon + 1))));
            } catch (RuntimeException e) {
                LoggerUtil.warn(LOGGER, "Skip the gns address without host:port : " + hostPort);
            }
        }
        return hostSpecs;
    }
}
