package org.postgresql.hostchooser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * The stock host chooser with the part's classes first on the class path, as the terminal has them:
 * plain URLs through the stock driver, and the part's own URLs (altLevel) through its driver.
 */
class TargetServerTypeTest {

    private static String inRecovery(String url) throws SQLException {
        try (Connection connection = DriverManager.getConnection(url, "postgres", "postgres");
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("select pg_is_in_recovery()")) {
            rs.next();
            return rs.getString(1);
        }
    }

    @Test
    void targetServerTypeChoosesTheNodeByItsRole() throws Exception {
        assertTrue(HostStatus.class.getProtectionDomain().getCodeSource().getLocation().getPath().endsWith("/classes/"));
        assertEquals("f", inRecovery("jdbc:postgresql://127.0.0.1:5432,127.0.0.1:5433/postgres?targetServerType=primary"));
        assertEquals("t", inRecovery("jdbc:postgresql://127.0.0.1:5433,127.0.0.1:5434/postgres"
                + "?targetServerType=secondary&altLevel=C"));
    }
}
