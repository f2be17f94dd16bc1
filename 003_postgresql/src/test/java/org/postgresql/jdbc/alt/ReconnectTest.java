package org.postgresql.jdbc.alt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Duration;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.postgresql.PGConnection;
import org.postgresql.jdbc.alt.batch.QueryGucFunction;
import org.postgresql.jdbc.alt.batch.ReConnectFunction;
import org.postgresql.jdbc.alt.batch.TacBatchExecution;
import org.postgresql.jdbc.alt.exception.ALTException;
import org.postgresql.jdbc.alt.fan.DBConnectionTracker;
import org.postgresql.jdbc.alt.tac.TacReConnectInfo;

/** The TAC reconnect of one connection: a new backend with the session's settings. */
class ReconnectTest {

    @Test
    void reconnectKeepsTheSessionSettingsOrLeavesTheSessionWhenNoHostAnswers() throws Exception {
        Properties props = new Properties();
        props.setProperty("user", "postgres");
        props.setProperty("password", "postgres");
        // The casts to AltPgConnection further down depend on the connection this level gives.
        props.setProperty("altLevel", "P");
        props.setProperty("altClusterId", "p003-reconnect");
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", props);
             Statement statement = connection.createStatement()) {
            statement.execute("set work_mem = '8MB'");
            // The doubled quote checks that a captured value with a quote is escaped again when it
            // is restored.
            statement.execute("set application_name = 'it''s p003'");
            String before = Cluster.query(connection, "select pg_backend_pid()");
            ReConnectFunction reconnect = new ReConnectFunction(DBConnectionTracker.getInstance());
            // The settings are captured once, before any reconnect, and both apply calls below
            // reuse this info.
            TacReConnectInfo info = new QueryGucFunction("p003-reconnect").apply((PGConnection) connection);

            assertTrue(reconnect.apply(info));
            String after = Cluster.query(connection, "select pg_backend_pid()");
            assertNotEquals(before, after);
            assertEquals("8MB", Cluster.query(connection, "show work_mem"));
            assertEquals("it's p003", Cluster.query(connection, "show application_name"));
            assertFalse(((AltPgConnection) connection).isTacInValid());

            // The socket closes when the block ends, so the port was free a moment ago but nothing
            // listens on it and the connect is refused.
            try (ServerSocket socket = new ServerSocket(0)) {
                ((AltPgConnection) connection).tacGetQueryExecutor().getProps()
                        .setProperty("pgPortUrl", "127.0.0.1:" + socket.getLocalPort());
            }
            // Even a failed reconnect returns true; the failure shows only in isTacInValid.
            assertTrue(reconnect.apply(info));
            assertTrue(((AltPgConnection) connection).isTacInValid());
            assertEquals(after, Cluster.query(connection, "select pg_backend_pid()"));
        }
    }

    @Test
    void aBatchWhoseFunctionThrowsFailsAtOnce() {
        TacBatchExecution<String, String> batch = new TacBatchExecution<>(List.of("a"), element -> {
            throw new IllegalStateException("no " + element);
        });
        // The 10-second preemptive limit is far below the batch's 60000 ms timeout, so the test
        // fails if the exception waits for that timeout instead of ending the batch.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(ALTException.class, () -> batch.execute(60000)));
    }
}
