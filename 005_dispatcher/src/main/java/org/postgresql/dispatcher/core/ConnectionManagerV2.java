package org.postgresql.dispatcher.core;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.postgresql.dispatcher.Driver;
import org.postgresql.dispatcher.vendor.PGProperty;
import org.postgresql.dispatcher.vendor.PgConnection;
import org.postgresql.util.HostSpec;
import org.postgresql.util.LOGGER;
import org.postgresql.util.PSQLException;
import org.postgresql.util.PSQLState;

/**
 * What the DispatchConnections of one cluster share: the node names by "ip:port", which nodes are
 * online as primary and as standby, each node's connection version, the counters and rates that
 * spread the reads, and the last errors of the monitor. The monitor asks every node with its own
 * connection (property isMonitor) whether it is in recovery, at creation and then every
 * MONITOR_INTERVAL_SECONDS seconds.
 */
public class ConnectionManagerV2 {
    static final int MONITOR_INTERVAL_SECONDS = 5;
    private static final Map<String, ConnectionManagerV2> MANAGERS = new ConcurrentHashMap<>();
    private static final ScheduledExecutorService MONITOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "dispatcher-monitor");
        t.setDaemon(true);
        return t;
    });

    public final String clusterKey;
    /** "ip:port" to node name. */
    public final Map<String, String> nodeMap = new ConcurrentHashMap<>();
    /** The node name of the online primary, "" when there is none. */
    public volatile String master_online_ip = "";
    /** The node names of the online standbys, each followed by a comma. */
    public volatile String slave_online_ip = "";

    /** Whether slave_online_ip lists this very node name (not one that merely ends with it). */
    public boolean isSlaveOnline(String node) {
        return ("," + slave_online_ip).contains("," + node + ",");
    }
    /** Per node, a version that grows each time the node goes down or comes back. */
    public final Map<String, AtomicInteger> connVersion = new ConcurrentHashMap<>();
    /** Shared start counter for picking standbys. */
    public final AtomicInteger lastSlaveID = new AtomicInteger(0);
    /** Configured share of each node in percent, and "all" for their sum (strategy 3). */
    public final Map<String, BigDecimal> loadRateMap = new ConcurrentHashMap<>();
    /** The shares of the online nodes, an offline node's share spread over the others. */
    public final Map<String, BigDecimal> actualLoadRateMap = new ConcurrentHashMap<>();
    /** Statements sent to each node, and "all" for their sum (strategy 3). */
    public final Map<String, AtomicInteger> actualCounts = new ConcurrentHashMap<>();
    /** Per count key (cluster and hostLoadRate): all counted statements, and those on the primary. */
    public final Map<String, AtomicInteger> totalCount = new ConcurrentHashMap<>();
    public final Map<String, AtomicInteger> hostCount = new ConcurrentHashMap<>();

    private final Properties monitorProps;
    private final List<String> addresses = new ArrayList<>();
    private volatile SQLException sqlException;
    private volatile Exception exception;

    /**
     * The cluster's key: its node list and the sorted addresses of all its nodes, so it stays the
     * same when the primary changes places with a standby.
     */
    public static String getClusterKey(Properties props) throws SQLException {
        String nodeList = PGProperty.NODE_LIST.get(props);
        if (nodeList == null || nodeList.isEmpty()) {
            throw new PSQLException("The nodeList cannot be empty.", PSQLState.INVALID_PARAMETER_VALUE);
        }
        TreeSet<String> sorted = new TreeSet<>(addresses(props));
        return "nodeList=" + nodeList + " nodes=" + String.join(",", sorted)
                + " db=" + Driver.database(props);
    }

    /** Primary hosts then standbys, as "ip:port", in the order of the node list. */
    private static List<String> addresses(Properties props) throws SQLException {
        List<String> list = new ArrayList<>();
        for (HostSpec spec : Driver.hostSpecs(props)) {
            list.add(spec.getHost() + ":" + spec.getPort());
        }
        String slaves = PGProperty.SLAVE_ADD.get(props);
        String ports = PGProperty.SLAVE_PORT.get(props);
        if (slaves != null && !slaves.isEmpty() && ports != null) {
            String[] s = slaves.split(",");
            String[] p = ports.split(",");
            for (int i = 0; i < s.length && i < p.length; i++) {
                list.add(s[i].trim() + ":" + p[i].trim());
            }
        }
        return list;
    }

    /**
     * The manager of the cluster the properties name, for their user, password and hostLoadRate
     * (its monitor connects with them, its strategy-3 weights follow the rate), made (and checked
     * once) on first use. Its count key for these properties' hostLoadRate is made ready too.
     */
    public static ConnectionManagerV2 getInstance(Properties props) throws SQLException {
        String key = getClusterKey(props);
        String managerKey = key + "\0" + Driver.user(props) + "\0" + props.getProperty("password") + "\0"
                + PGProperty.HOSTLOADRATE.get(props);
        ConnectionManagerV2 manager = MANAGERS.get(managerKey);
        if (manager == null) {
            synchronized (MANAGERS) {
                manager = MANAGERS.get(managerKey);
                if (manager == null) {
                    manager = new ConnectionManagerV2(key, props);
                    manager.checkNodes();
                    ConnectionManagerV2 m = manager;
                    MONITOR.scheduleWithFixedDelay(m::checkNodes, MONITOR_INTERVAL_SECONDS,
                            MONITOR_INTERVAL_SECONDS, TimeUnit.SECONDS);
                    MANAGERS.put(managerKey, manager);
                }
            }
        }
        String countKey = key + " hostLoadRate=" + PGProperty.HOSTLOADRATE.get(props);
        manager.totalCount.putIfAbsent(countKey, new AtomicInteger(0));
        manager.hostCount.putIfAbsent(countKey, new AtomicInteger(0));
        return manager;
    }

    private ConnectionManagerV2(String clusterKey, Properties props) throws SQLException {
        this.clusterKey = clusterKey;
        String[] nodes = PGProperty.NODE_LIST.get(props).split(",");
        addresses.addAll(addresses(props));
        int primaries = Driver.hostSpecs(props).length;
        int rate = PGProperty.HOSTLOADRATE.getIntNoCheck(props);
        int standbys = Math.max(addresses.size() - primaries, 1);
        for (int i = 0; i < nodes.length && i < addresses.size(); i++) {
            String node = nodes[i].trim();
            nodeMap.put(addresses.get(i), node);
            connVersion.putIfAbsent(node, new AtomicInteger(0));
            actualCounts.putIfAbsent(node, new AtomicInteger(0));
            // strategy 3 weights: the primary takes hostLoadRate percent, the standbys share the rest
            BigDecimal share = i < primaries ? new BigDecimal(rate)
                    : new BigDecimal(100 - rate).divide(new BigDecimal(standbys), 2, BigDecimal.ROUND_DOWN);
            if (share.signum() > 0) {
                loadRateMap.put(node, share);
                actualLoadRateMap.put(node, share);
            }
        }
        BigDecimal all = BigDecimal.ZERO;
        for (BigDecimal share : loadRateMap.values()) {
            all = all.add(share);
        }
        loadRateMap.put("all", all);
        actualCounts.put("all", new AtomicInteger(0));
        monitorProps = new Properties();
        for (String name : props.stringPropertyNames()) {
            monitorProps.setProperty(name, props.getProperty(name));
        }
        monitorProps.setProperty("isMonitor", "true");
        monitorProps.setProperty("connectTimeout", "5");
        monitorProps.setProperty("socketTimeout", "10");
    }

    /**
     * Asks each node whether it is in recovery and rewrites the online lists: the node that is not
     * is the primary, those that are are standbys, and a node that cannot be reached is in
     * neither. The errors of the last round are kept for getSqlException and getException.
     */
    public synchronized void checkNodes() {
        StringBuilder master = new StringBuilder();
        StringBuilder slaves = new StringBuilder();
        SQLException errors = null;
        Exception other = null;
        for (String address : addresses) {
            String node = nodeMap.get(address);
            if (node == null) {
                continue;
            }
            int colon = address.lastIndexOf(':');
            Properties props = new Properties(monitorProps);
            props.setProperty("PGHOST", address.substring(0, colon));
            props.setProperty("PGPORT", address.substring(colon + 1));
            Boolean recovery = null;
            try (Connection conn = new PgConnection(Driver.hostSpecs(props), Driver.user(props),
                    Driver.database(props), props, "jdbc:postgresql://" + address + "/", 0, this);
                 Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery("select pg_is_in_recovery()")) {
                rs.next();
                recovery = rs.getBoolean(1);
            } catch (SQLException e) {
                LOGGER.log(Level.INFO, "monitor: node " + node + " (" + address + ") is down: " + e.getMessage());
                if (errors == null) {
                    errors = e;
                } else {
                    errors.setNextException(e);
                }
            } catch (RuntimeException e) {
                other = e;
            }
            boolean wasOnline = master_online_ip.equals(node) || slave_online_ip.contains(node + ",");
            if (recovery == null) {
                if (wasOnline) {
                    connVersion.get(node).incrementAndGet();
                }
            } else {
                if (!wasOnline) {
                    connVersion.get(node).incrementAndGet();
                }
                if (recovery) {
                    slaves.append(node).append(',');
                } else if (master.length() == 0) {
                    master.append(node);
                }
            }
        }
        master_online_ip = master.toString();
        slave_online_ip = slaves.toString();
        sqlException = errors;
        exception = other;
    }

    /** The connection errors of the monitor's last round, chained; null when every node answered. */
    public SQLException getSqlException() {
        return sqlException;
    }

    /** Any other error of the monitor's last round. */
    public Exception getException() {
        return exception;
    }
}
