/*
 * Tests, against the cluster that Cluster reaches, how the dispatcher's parser assigns a statement
 * type to SQL text, how transaction state and strategy change that type, and how connection
 * properties are checked. Each test unwraps the connection to DispatchConnection so the parser
 * sees its lists and flags, then compares the type codes that type returns. The last test also
 * checks whether DriverManager hands back a DispatchConnection or the stock one, with nodeList
 * given in properties or in the URL, or not at all.
 */
package org.postgresql.dispatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.postgresql.dispatcher.entity.DispatchConnection;
import org.postgresql.dispatcher.sqlParser.sql.SqlParser;
import org.postgresql.util.PSQLException;

/** The rules the jobs rest on: the SQL classification, the node-list checks and the driver's choice. */
class DispatchRulesTest {

    /**
     * Builds a new parser for each call, so no earlier parse carries over, and reads the type
     * against the connection's current lists and transaction state.
     */
    private static int type(DispatchConnection dc, String sql, String strategy) throws SQLException {
        return new SqlParser(sql, strategy).doParse(dc).getSQLType();
    }

    @Test
    void sqlTypesFollowTheTextAndTheLists() throws SQLException {
        Properties p = Cluster.props();
        p.setProperty("masterFunctionList", "nextval;My_Fn");
        p.setProperty("tempTable", "tmp_x");
        p.setProperty("allSendFunctionList", "set_config");
        p.setProperty("blackList", "hot_t");
        p.setProperty("whiteList", "\"Cold_T\"");
        p.setProperty("masterKeyword", "/*master*/");
        try (Connection c = Cluster.connect(p)) {
            DispatchConnection dc = c.unwrap(DispatchConnection.class);
            // Unquoted names are lowercased ("My_Fn" becomes "my_fn"), while a quoted name keeps
            // its case and loses its quotes ("\"Cold_T\"" becomes "Cold_T").
            assertEquals(List.of("nextval", "my_fn"), dc.masterFunctionList);
            assertEquals(List.of("Cold_T"), dc.whiteList);
            int select = org.postgresql.dispatcher.parser.statement.Statement.SELECT;
            int other = org.postgresql.dispatcher.parser.statement.Statement.OTHER;
            int set = org.postgresql.dispatcher.parser.statement.Statement.SET;
            // Neither a leading line comment nor "for update" inside a string literal changes the
            // type.
            assertEquals(select, type(dc, " -- note\n SELECT x FROM t where y = 'for update'", "1"));
            assertEquals(select, type(dc, "with a as (select 1) select * from a", "1"));
            // A whitelisted table keeps this a SELECT even next to the temp table and the master
            // function, though each of those alone makes a query OTHER, as the cases below show.
            assertEquals(select, type(dc, "select * from \"Cold_T\", tmp_x where my_fn(1)", "1"));
            // A writing CTE makes the whole statement OTHER, even though it ends in a select.
            assertEquals(other, type(dc, "with a as (insert into t values (1) returning *) select * from a", "1"));
            assertEquals(other, type(dc, "select * from t for update", "1"));
            assertEquals(other, type(dc, "select 1 into new_t", "1"));
            assertEquals(other, type(dc, "select nextval('s')", "1"));
            assertEquals(other, type(dc, "select * from tmp_x", "1"));
            assertEquals(other, type(dc, "select * from hot_t", "1"));
            assertEquals(other, type(dc, "/*master*/ select 1", "1"));
            assertEquals(other, type(dc, "insert into t values ('select')", "1"));
            // Empty text falls to OTHER.
            assertEquals(other, type(dc, "", "1"));
            assertEquals(set, type(dc, "set search_path = public", "1"));
            assertEquals(set, type(dc, "RESET ALL", "1"));
            // A call to a function in allSendFunctionList turns a plain select into SET.
            assertEquals(set, type(dc, "select set_config('a.b', 'c', false)", "1"));
        }
    }

    @Test
    void transactionsKeepStatementsOnThePrimaryByStrategy() throws SQLException {
        int inTransaction = org.postgresql.dispatcher.parser.statement.Statement.IN_TRANSACTION;
        int updateInTransaction = org.postgresql.dispatcher.parser.statement.Statement.UPDATE_IN_TRANSACTION;
        int select = org.postgresql.dispatcher.parser.statement.Statement.SELECT;
        int other = org.postgresql.dispatcher.parser.statement.Statement.OTHER;
        try (Connection c = Cluster.connect(Cluster.props())) {
            DispatchConnection dc = c.unwrap(DispatchConnection.class);
            try (Statement st = c.createStatement()) {
                st.execute("begin");
                // A BEGIN sent as SQL, with autocommit still on, already makes reads OTHER.
                assertEquals(other, type(dc, "select 1", "1"), "a transaction begun in SQL stays on the primary");
                st.execute("commit");
            }
            assertEquals(select, type(dc, "select 1", "1"));
            c.setAutoCommit(false);
            // With autocommit off, strategy 1 marks every read IN_TRANSACTION.
            assertEquals(inTransaction, type(dc, "select 1", "1"));
            assertEquals(select, type(dc, "select 1", "2"), "strategy 2 reads on a standby before a write");
            assertEquals(other, type(dc, "update t set x = 1", "2"));
            // Marks a write as done; after it, strategy 2 also keeps reads in the transaction and
            // gives updates their own type.
            dc.setHasUpdate(true);
            assertEquals(inTransaction, type(dc, "select 1", "2"));
            assertEquals(updateInTransaction, type(dc, "update t set x = 1", "2"));
            // Ends the transaction opened by setAutoCommit(false).
            c.rollback();
        }
    }

    @Test
    void nodeListChecksAndTheDriversChoice() throws SQLException {
        Properties empty = Cluster.props();
        empty.setProperty("nodeList", "");
        PSQLException e = assertThrows(PSQLException.class, () -> Cluster.connect(empty));
        assertTrue(e.getMessage().contains("nodeList cannot be empty"), e.getMessage());

        Properties ports = Cluster.props();
        // Changes only slavePort to a single port while keeping the other properties from
        // Cluster.props(), which must fail the count check.
        ports.setProperty("slavePort", String.valueOf(Cluster.STANDBY1));
        e = assertThrows(PSQLException.class, () -> Cluster.connect(ports));
        assertTrue(e.getMessage().contains("does not match the number of ports"), e.getMessage());

        try (Connection c = DriverManager.getConnection(Cluster.url(Cluster.PRIMARY), "postgres", "postgres")) {
            assertFalse(c instanceof DispatchConnection, "a URL without a nodeList gets the stock driver");
        }
        // Three node names with two standby addresses and two ports, all in the URL query.
        String url = Cluster.url(Cluster.PRIMARY) + "?nodeList=n1,n2,n3&slaveAdd=127.0.0.1,127.0.0.1&slavePort="
                + Cluster.STANDBY1 + "," + Cluster.STANDBY2;
        try (Connection c = DriverManager.getConnection(url, "postgres", "postgres")) {
            assertInstanceOf(DispatchConnection.class, c, "the properties may come in the URL");
        }
    }
}
