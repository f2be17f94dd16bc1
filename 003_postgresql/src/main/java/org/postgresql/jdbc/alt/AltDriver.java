package org.postgresql.jdbc.alt;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.postgresql.Driver;
import org.postgresql.PGProperty;
import org.postgresql.util.HostSpec;

/**
 * The driver of the ALT part: on top of the stock driver, the property readers the part uses.
 */
public class AltDriver extends Driver {

    /**
     * The hosts of the connection properties (PGHOST and PGPORT, comma separated and paired by
     * index; a missing port takes the last one given).
     */
    public static HostSpec[] GetHostSpecs(Properties props) {
        String[] hosts = PGProperty.PG_HOST.getOrDefault(props).split(",");
        String[] ports = PGProperty.PG_PORT.getOrDefault(props).split(",");
        HostSpec[] hostSpecs = new HostSpec[hosts.length];
        for (int i = 0; i < hosts.length; i++) {
            String port = ports[Math.min(i, ports.length - 1)].trim();
            hostSpecs[i] = new HostSpec(hosts[i].trim(), Integer.parseInt(port));
        }
        return hostSpecs;
    }

    /**
     * The host:port entries of the URL (PG_PORT_URL), or the hosts of the properties when the
     * URL list is not set.
     */
    public static HostSpec[] getURLHostSpecs(Properties props) {
        String url = AltProperty.PG_PORT_URL.get(props);
        if (url == null || url.trim().isEmpty()) {
            return GetHostSpecs(props);
        }
        List<HostSpec> hostSpecs = new ArrayList<>();
        for (String entry : url.split(",")) {
            String hostPort = entry.trim();
            int colon = hostPort.lastIndexOf(':');
            if (colon > 0) {
                hostSpecs.add(new HostSpec(hostPort.substring(0, colon),
                        Integer.parseInt(hostPort.substring(colon + 1))));
            } else if (!hostPort.isEmpty()) {
                hostSpecs.add(new HostSpec(hostPort, Integer.parseInt(PGProperty.PG_PORT.getOrDefault(props))));
            }
        }
        return hostSpecs.toArray(new HostSpec[0]);
    }

    public static String GetUser(Properties props) {
        return PGProperty.USER.getOrDefault(props);
    }

    public static String GetDatabase(Properties props) {
        return PGProperty.PG_DBNAME.getOrDefault(props);
    }
}
