package org.postgresql.jdbc.alt;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.StringJoiner;

import org.postgresql.Driver;
import org.postgresql.PGProperty;
import org.postgresql.core.v3.AltConnectionFactoryImpl;
import org.postgresql.core.v3.connect.PreConnectFilterChain;
import org.postgresql.core.v3.connect.PreFilterCondition;
import org.postgresql.hostchooser.DomainResolveTask;
import org.postgresql.hostchooser.GlobalDomainResolveTracker;
import org.postgresql.hostchooser.HostRequirement;
import org.postgresql.jdbc.alt.cluster.ALTClusterContext;
import org.postgresql.jdbc.alt.cluster.ALTContext;
import org.postgresql.jdbc.alt.connection.GnsConnectionMonitor;
import org.postgresql.jdbc.alt.connection.GnsConnectionPropParser;
import org.postgresql.jdbc.alt.connection.GnsConnectionTimerTask;
import org.postgresql.jdbc.alt.exception.ALTException;
import org.postgresql.jdbc.alt.fan.DBConnectionTracker;
import org.postgresql.jdbc.alt.util.LoggerUtil;
import org.postgresql.log.Log;
import org.postgresql.log.Logger;
import org.postgresql.util.HostSpec;
import org.postgresql.util.PSQLException;
import org.postgresql.util.PSQLState;

/**
 * The driver of the ALT part, registered in META-INF/services/java.sql.Driver: it takes the
 * jdbc:postgresql: URLs whose properties (in the URL or the Properties) set the part's level
 * (altLevel C, P or U) or enableAlt, and gives null for the others, so the stock driver serves
 * them. With altClusterId and gns it connects the cluster's GNS first; the connection is then
 * opened on the hosts the node statuses allow and tracked for FAN and TAC. Also the property
 * readers the part uses.
 */
public class AltDriver extends Driver {
    private static final Log LOGGER = Logger.getLogger(AltDriver.class.getName());

    private static final ALTContext CONTEXT = new ALTClusterContext();

    /**
     * Seconds a resolved primary domain stays cached before DomainResolveTask resolves it again.
     */
    private static final long DOMAIN_UPDATE_INTERVAL = 30;

    private static final String PLAIN_URL = "jdbc:postgresql://localhost/postgres";

    static {
        try {
            // While DriverManager loads the drivers, this loads the others first.
            List<java.sql.Driver> others = Collections.list(DriverManager.getDrivers());
            DriverManager.registerDriver(new AltDriver());
            // The stock driver (and any wrapper of it) takes every jdbc:postgresql: URL, also one of
            // this part whose connect failed, and may have been registered first: register it again,
            // behind this driver and leaving this part's URLs alone.
            for (java.sql.Driver driver : others) {
                if (!(driver instanceof AltDriver) && !(driver instanceof PlainDriver) && driver.acceptsURL(PLAIN_URL)) {
                    DriverManager.deregisterDriver(driver);
                    DriverManager.registerDriver(new PlainDriver(driver));
                }
            }
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * A driver of plain jdbc:postgresql: URLs that gives null for the URLs of this part.
     */
    static final class PlainDriver implements java.sql.Driver {
        private final java.sql.Driver driver;

        PlainDriver(java.sql.Driver driver) {
            this.driver = driver;
        }

        @Override
        public Connection connect(String url, Properties info) throws SQLException {
            return altProperties(url, info) != null ? null : driver.connect(url, info);
        }

        @Override
        public boolean acceptsURL(String url) throws SQLException {
            return altProperties(url, null) == null && driver.acceptsURL(url);
        }

        @Override
        public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
            return driver.getPropertyInfo(url, info);
        }

        @Override
        public int getMajorVersion() {
            return driver.getMajorVersion();
        }

        @Override
        public int getMinorVersion() {
            return driver.getMinorVersion();
        }

        @Override
        public boolean jdbcCompliant() {
            return driver.jdbcCompliant();
        }

        @Override
        public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
            return driver.getParentLogger();
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        Properties props = altProperties(url, info);
        if (props == null) {
            return null;
        }
        if (AltProperty.PG_PORT_URL.get(props) == null) {
            StringJoiner hosts = new StringJoiner(",");
            for (HostSpec hostSpec : GetHostSpecs(props)) {
                hosts.add(hostSpec.getHost() + ":" + hostSpec.getPort());
            }
            AltProperty.PG_PORT_URL.set(props, hosts.toString());
        }
        resolveDomains(props);
        connectGns(props);

        AltPgConnection connection = new AltPgConnection(candidateHosts(props), props, url);
        AltQueryExecutor executor = connection.tacGetQueryExecutor();
        try {
            executor.setLanHostSpec(AltConnectionFactoryImpl.queryFanInfo(executor));
        } catch (IOException e) {
            LoggerUtil.warn(LOGGER, e.getMessage());
        }
        executor.setUaltEnabled(DBConnectionTracker.enableUALT(props));
        DBConnectionTracker tracker = CONTEXT.getDBConnectionTracker();
        tracker.recordIPMap(executor.getHostSpec(), executor.getLanHostSpec());
        tracker.addConnectionItem(connection, props);
        return connection;
    }

    @Override
    public boolean acceptsURL(String url) {
        return altProperties(url, null) != null;
    }

    /**
     * The URL's and the given properties as one flat set, or null when the part is not on.
     */
    private static Properties altProperties(String url, Properties info) {
        if (url == null || !url.startsWith("jdbc:postgresql:")) {
            return null;
        }
        // parseURL keeps the given properties as defaults and leaves them unchanged
        Properties parsed = parseURL(url, info == null ? new Properties() : info);
        if (parsed == null || !(DBConnectionTracker.enableALT(parsed) || DBConnectionTracker.enableFan(parsed))) {
            return null;
        }
        Properties props = new Properties();
        for (String name : parsed.stringPropertyNames()) {
            props.setProperty(name, parsed.getProperty(name));
        }
        return props;
    }

    /**
     * With primaryDomains set, the first primaryDomains entries of the URL are domain names: they
     * are resolved into the DNS cache, which DomainResolveTask keeps current.
     */
    private static void resolveDomains(Properties props) throws SQLException {
        if (!GlobalDomainResolveTracker.isValidPrimaryDomains(props)) {
            return;
        }
        if (!GlobalDomainResolveTracker.isValidPriorityAndPrimaryDomains(props)) {
            throw new PSQLException("Invalid " + AltProperty.PRIMARY_DOMAINS.getName() + " or "
                    + AltProperty.PRIORITY_DOMAINS.getName() + " for the hosts " + AltProperty.PG_PORT_URL.get(props),
                    PSQLState.INVALID_PARAMETER_VALUE);
        }
        HostSpec[] urlHostSpecs = getURLHostSpecs(props);
        for (int i = 0; i < AltProperty.PRIMARY_DOMAINS.getInt(props); i++) {
            GlobalDomainResolveTracker.refreshOrCreateResolveInfo(urlHostSpecs[i].getHost(), DOMAIN_UPDATE_INTERVAL);
        }
        DomainResolveTask.startTask();
    }

    /**
     * Registers the cluster's GNS monitor and lock (once per cluster) and waits for the first
     * connect to the GNS to end; without a connected GNS the connection is a plain one.
     */
    private static void connectGns(Properties props) {
        String altClusterId = GnsConnectionPropParser.getAltClusterId(props);
        int gnsNum = GnsConnectionPropParser.getGnsHostSpecs(props).size();
        if (altClusterId == null || gnsNum == 0) {
            return;
        }
        CONTEXT.getGnsLockManager().register(altClusterId);
        GnsConnectionMonitor monitor = CONTEXT.getGnsConnectionMonitor();
        Properties gnsProps = (Properties) props.clone();
        monitor.register(gnsProps, new GnsConnectionTimerTask(gnsProps, CONTEXT));
        try {
            long deadline = System.currentTimeMillis() + monitor.getAllGnsConnectTimeout(altClusterId, gnsNum);
            while (monitor.findGnsConnectTask(altClusterId) == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            if (!monitor.isGnsConnected(altClusterId)) {
                throw new ALTException("No GNS of cluster " + altClusterId + " is connected: " + AltProperty.GNS.get(props));
            }
        } catch (ALTException e) {
            LoggerUtil.warn(LOGGER, e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The hosts of the URL that the pre-connect filters pass, ordered by the node roles for the
     * target server type.
     */
    private static HostSpec[] candidateHosts(Properties props) throws SQLException {
        HostRequirement target = HostRequirement.getTargetServerType(PGProperty.TARGET_SERVER_TYPE.getOrDefault(props));
        PreFilterCondition condition = new PreFilterCondition();
        condition.setTargetType(target);
        List<HostSpec> hostSpecs = new ArrayList<>();
        for (HostSpec hostSpec : GetHostSpecs(props)) {
            if (PreConnectFilterChain.filter(hostSpec, condition, props)) {
                hostSpecs.add(hostSpec);
            }
        }
        if (hostSpecs.isEmpty()) {
            throw new PSQLException("No host of " + AltProperty.PG_PORT_URL.get(props) + " is available",
                    PSQLState.CONNECTION_UNABLE_TO_CONNECT);
        }
        HostSpec[] candidates = hostSpecs.toArray(new HostSpec[0]);
        CONTEXT.getDBConnectionTracker().sortByRequiredServerType(candidates, target);
        return candidates;
    }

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
