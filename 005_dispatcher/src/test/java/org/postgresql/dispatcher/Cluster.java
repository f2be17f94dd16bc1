package org.postgresql.dispatcher;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * The primary (127.0.0.1:5433) and the two standbys (5434, 5435) that .ci/standbys starts, and the
 * test database on them.
 */
final class Cluster {
    static final String HOST = "127.0.0.1";
    static final int PRIMARY = 5433;
    static final int STANDBY1 = 5434;
    static final int STANDBY2 = 5435;
    static final String DB = "dispatcher_test";
    private static boolean ready;

    private Cluster() {
    }

    /** The part's properties for the primary and both standbys. */
    static Properties props() {
        Properties p = new Properties();
        p.setProperty("user", "postgres");
        p.setProperty("password", "postgres");
        p.setProperty("nodeList", "n1,n2,n3");
        p.setProperty("slaveAdd", HOST + "," + HOST);
        p.setProperty("slavePort", STANDBY1 + "," + STANDBY2);
        return p;
    }

    static String url(int port) {
        return "jdbc:postgresql://" + HOST + ":" + port + "/" + DB;
    }

    static Connection connect(Properties p) throws SQLException {
        ready();
        return DriverManager.getConnection(url(PRIMARY), p);
    }

    /**
     * Stops the primary at once ("stop"), or starts it again as .ci/standbys does and waits until
     * both standbys stream from it ("start").
     */
    static void primary(String action) {
        String command = "stop".equals(action)
                ? "runuser -u postgres -- $(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)/pg_ctl"
                        + " -D ${STANDBYS_DIR:-/var/tmp/standbys}/primary stop -m immediate"
                : "bash ../.ci/standbys";
        try {
            if (new ProcessBuilder("bash", "-c", command).inheritIO().start().waitFor() != 0) {
                throw new IllegalStateException(command + " failed");
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A plain (stock) connection to one node. */
    static Connection plain(int port, String db) throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://" + HOST + ":" + port + "/" + db, "postgres", "postgres");
    }

    /** The port of the node that answered the query (its first column must be inet_server_port()). */
    static int port(ResultSet rs) throws SQLException {
        rs.next();
        return rs.getInt(1);
    }

    /** Makes the test database and table on the primary and waits until both standbys have them. */
    static synchronized void ready() throws SQLException {
        if (ready) {
            return;
        }
        try (Connection c = plain(PRIMARY, "postgres"); Statement st = c.createStatement()) {
            ResultSet rs = st.executeQuery("select 1 from pg_database where datname = '" + DB + "'");
            if (!rs.next()) {
                st.execute("create database " + DB);
            }
        }
        try (Connection c = plain(PRIMARY, DB); Statement st = c.createStatement()) {
            st.execute("create table if not exists dispatcher_t (id int, port int)");
            st.execute("create schema if not exists dispatcher_s");
        }
        for (int port : new int[]{STANDBY1, STANDBY2}) {
            SQLException last = null;
            for (int i = 0; i < 100; i++) {
                try (Connection c = plain(port, DB); Statement st = c.createStatement()) {
                    st.executeQuery("select 1 from dispatcher_t, pg_namespace where nspname = 'dispatcher_s'").close();
                    last = null;
                    break;
                } catch (SQLException e) {
                    last = e;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ie) {
                        throw new IllegalStateException(ie);
                    }
                }
            }
            if (last != null) {
                throw last;
            }
        }
        ready = true;
    }
}
