/*
 * Gives tests a connection to their own database on the local server, creating it first if
 * pg_database lacks it. The existence check and the create run over a connection to the postgres
 * database, since the target database may not exist yet.
 */
package org.postgresql.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The local PostgreSQL that .ci/postgres starts (127.0.0.1:5432, postgres/postgres) and this
 * module's own test database on it.
 */
final class LocalPg {
  static final String HOST = "127.0.0.1";
  static final int PORT = 5432;
  static final String DATABASE = "p003_postgresql_test";

  private LocalPg() {
  }

  static Connection connect() throws SQLException {
    createDatabase();
    return DriverManager.getConnection(url(DATABASE), "postgres", "postgres");
  }

  private static String url(String database) {
    return "jdbc:postgresql://" + HOST + ":" + PORT + "/" + database;
  }

  /**
   * Synchronized so that two callers in one JVM cannot both find the database missing and both
   * issue create database. The name is the constant DATABASE, concatenated because create database
   * takes no bind parameter.
   */
  private static synchronized void createDatabase() throws SQLException {
    try (Connection conn = DriverManager.getConnection(url("postgres"), "postgres", "postgres");
         PreparedStatement ps = conn.prepareStatement("select 1 from pg_database where datname = ?")) {
      ps.setString(1, DATABASE);
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) {
          try (Statement st = conn.createStatement()) {
            st.execute("create database " + DATABASE);
          }
        }
      }
    }
  }
}
