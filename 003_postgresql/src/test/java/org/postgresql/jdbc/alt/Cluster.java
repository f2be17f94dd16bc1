package org.postgresql.jdbc.alt;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * What the cluster tests share: the part's properties for a cluster whose GNS is the stand-in
 * (stubs.gns.GnsServer) and whose nodes are the local PostgreSQL servers (127.0.0.1:5432, and the
 * primary 5433 and standbys 5434, 5435 that .ci/standbys starts), user postgres, password postgres.
 */
final class Cluster {
    static final String HOST = "127.0.0.1";
    static final int NODE = 5432;
    static final int OTHER_NODE = 5433;

    private Cluster() {
    }

    static Properties props(String level, String altClusterId, int gnsPort) {
        Properties props = new Properties();
        props.setProperty("user", "postgres");
        props.setProperty("password", "postgres");
        props.setProperty("altLevel", level);
        props.setProperty("altClusterId", altClusterId);
        props.setProperty("gns", HOST + ":" + gnsPort);
        return props;
    }

    static Connection connect(Properties props, int... ports) throws SQLException {
        StringBuilder hosts = new StringBuilder();
        for (int port : ports) {
            hosts.append(hosts.length() == 0 ? "" : ",").append(HOST).append(':').append(port);
        }
        return DriverManager.getConnection("jdbc:postgresql://" + hosts + "/postgres", props);
    }

    static String query(Connection connection, String sql) throws SQLException {
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            rs.next();
            return rs.getString(1);
        }
    }
}
