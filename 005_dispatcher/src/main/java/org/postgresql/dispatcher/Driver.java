package org.postgresql.dispatcher;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import org.postgresql.dispatcher.core.ConnectionManagerV2;
import org.postgresql.dispatcher.entity.DispatchConnection;
import org.postgresql.dispatcher.vendor.PGProperty;
import org.postgresql.util.HostSpec;

/**
 * The dispatcher's JDBC driver. A jdbc:postgresql: URL whose properties (from the URL or the
 * Properties) carry a nodeList gets a DispatchConnection over the primary of the URL and the
 * standbys of slaveAdd/slavePort, with the cluster's ConnectionManagerV2. Any other URL gets null,
 * so the stock driver serves it.
 *
 * <p>DriverManager tries the next driver when one throws, and the stock driver takes every
 * jdbc:postgresql: URL, so a dispatch URL whose connection failed would get a plain connection from
 * it. The stock driver is therefore registered behind this one (also when a program loaded it by
 * name first) through StockDriver, which leaves the dispatch URLs alone.
 */
public class Driver implements java.sql.Driver {

    static {
        try {
            DriverManager.registerDriver(new Driver());
            if (org.postgresql.Driver.isRegistered()) {
                org.postgresql.Driver.deregister();
            }
            DriverManager.registerDriver(new StockDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The stock driver for the URLs without the dispatcher's properties. */
    static final class StockDriver implements java.sql.Driver {
        private final org.postgresql.Driver stock = new org.postgresql.Driver();

        @Override
        public Connection connect(String url, Properties info) throws SQLException {
            return dispatchProperties(url, info) != null ? null : stock.connect(url, info);
        }

        @Override
        public boolean acceptsURL(String url) throws SQLException {
            return dispatchProperties(url, null) == null && stock.acceptsURL(url);
        }

        @Override
        public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
            return stock.getPropertyInfo(url, info);
        }

        @Override
        public int getMajorVersion() {
            return stock.getMajorVersion();
        }

        @Override
        public int getMinorVersion() {
            return stock.getMinorVersion();
        }

        @Override
        public boolean jdbcCompliant() {
            return stock.jdbcCompliant();
        }

        @Override
        public Logger getParentLogger() {
            return stock.getParentLogger();
        }
    }

    /** The URL's and the given properties, or null when this driver does not take the URL. */
    private static Properties dispatchProperties(String url, Properties info) {
        if (url == null || !url.startsWith("jdbc:postgresql:")) {
            return null;
        }
        Properties props = org.postgresql.Driver.parseURL(url, info == null ? new Properties() : info);
        if (props == null || PGProperty.NODE_LIST.get(props) == null) {
            return null;
        }
        return props;
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        Properties props = dispatchProperties(url, info);
        if (props == null) {
            return null;
        }
        // a flat copy: the connection may rewrite hosts and standbys when the primary moves
        Properties flat = new Properties();
        for (String name : props.stringPropertyNames()) {
            flat.setProperty(name, props.getProperty(name));
        }
        ConnectionManagerV2 manager = ConnectionManagerV2.getInstance(flat);
        return new DispatchConnection(null, flat.getProperty("password"), database(flat), flat, manager);
    }

    @Override
    public boolean acceptsURL(String url) {
        return dispatchProperties(url, null) != null;
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    /** The hosts and ports of PGHOST and PGPORT (comma lists, paired by position). */
    public static HostSpec[] hostSpecs(Properties props) {
        String[] hosts = PGProperty.PG_HOST.get(props).split(",");
        String[] ports = PGProperty.PG_PORT.get(props).split(",");
        HostSpec[] specs = new HostSpec[hosts.length];
        for (int i = 0; i < hosts.length; i++) {
            String port = i < ports.length ? ports[i] : ports[ports.length - 1];
            specs[i] = new HostSpec(hosts[i].trim(), Integer.parseInt(port.trim()));
        }
        return specs;
    }

    public static String user(Properties props) {
        return props.getProperty("user", "");
    }

    public static String database(Properties props) {
        return props.getProperty("PGDBNAME", "");
    }
}
