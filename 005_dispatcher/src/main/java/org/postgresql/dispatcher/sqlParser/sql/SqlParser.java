package org.postgresql.dispatcher.sqlParser.sql;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.postgresql.core.TransactionState;
import org.postgresql.dispatcher.entity.DispatchConnection;
import org.postgresql.dispatcher.parser.statement.Statement;
import org.postgresql.dispatcher.vendor.PgConnection;

/**
 * Gives a SQL text its routing type (see parser.statement.Statement) for a DispatchConnection.
 *
 * <ul>
 * <li>SET and RESET, and a call of a function of the all-send list, go to every node.</li>
 * <li>A text holding the primary keyword, or naming an entry of the black list, goes to the
 * primary.</li>
 * <li>A read (SELECT, WITH, VALUES, TABLE or SHOW that neither writes, nor locks rows with FOR
 * UPDATE/SHARE, nor makes a table with SELECT INTO) can go to a standby, unless it calls a function
 * of the primary-function list or names a temporary table of the temp-table list; a name of the
 * white list lifts these two checks.</li>
 * <li>Without autocommit, strategy 1 keeps every statement on the primary (in transaction);
 * strategy 2 lets reads go to a standby until the transaction's first write. With autocommit, a
 * transaction opened in SQL (BEGIN) keeps the statements on the primary until it ends.</li>
 * </ul>
 * Names in the lists are compared as initFunctionList writes them: lower case unless quoted.
 */
public class SqlParser {
    private static final Set<String> READ_WORDS = Set.of("select", "with", "values", "table", "show");
    private static final Set<String> WRITE_WORDS = Set.of("insert", "update", "delete", "merge");

    private final String sql;
    private String strategyValue;

    public SqlParser(String sql, String strategyValue) {
        this.sql = sql;
        this.strategyValue = strategyValue;
    }

    /** The transaction strategy in force: "2", or "1" for any other or no value. */
    public String getStrategyValue() {
        return strategyValue;
    }

    public Statement doParse(DispatchConnection conn) throws SQLException {
        strategyValue = "2".equals(strategyValue == null ? null : strategyValue.trim()) ? "2" : "1";
        List<String> names = new ArrayList<>();
        Set<String> functions = new HashSet<>();
        scan(sql == null ? "" : sql, names, functions);
        if (names.isEmpty()) {
            return new Statement(Statement.OTHER, sql);
        }
        if (conn.masterKeyword != null && !conn.masterKeyword.isEmpty()
                && sql.toLowerCase(Locale.ROOT).contains(conn.masterKeyword.toLowerCase(Locale.ROOT))) {
            return new Statement(Statement.OTHER, sql);
        }
        String first = names.get(0);
        if (first.equals("set") || first.equals("reset") || any(functions, conn.allSendFunctionList)) {
            return new Statement(Statement.SET, sql);
        }
        if (any(names, conn.blackList)) {
            return new Statement(Statement.OTHER, sql);
        }
        boolean read = READ_WORDS.contains(first) && !writesOrLocks(first, names);
        if (read && !any(names, conn.whiteList)
                && (any(functions, conn.masterFunctionList) || any(names, conn.tempTables))) {
            read = false;
        }
        if (!conn.getAutoCommit()) {
            if (conn.isHasUpdate()) {
                return new Statement(read ? Statement.IN_TRANSACTION : Statement.UPDATE_IN_TRANSACTION, sql);
            }
            if ("2".equals(strategyValue)) {
                return new Statement(read ? Statement.SELECT : Statement.OTHER, sql);
            }
            return new Statement(read ? Statement.IN_TRANSACTION : Statement.OTHER, sql);
        }
        if (read && inSqlTransaction(conn)) {
            return new Statement(Statement.OTHER, sql);
        }
        return new Statement(read ? Statement.SELECT : Statement.OTHER, sql);
    }

    /** A transaction opened in SQL on the primary (its state is not idle). */
    private static boolean inSqlTransaction(DispatchConnection conn) throws SQLException {
        return conn.getMainConn() instanceof PgConnection
                && ((PgConnection) conn.getMainConn()).getTransactionState() != TransactionState.IDLE;
    }

    private static boolean writesOrLocks(String first, List<String> names) {
        for (int i = 1; i < names.size(); i++) {
            String name = names.get(i);
            if (first.equals("with") && WRITE_WORDS.contains(name)) {
                return true;
            }
            if (first.equals("select") && name.equals("into")) {
                return true;
            }
            if (name.equals("for") && i + 1 < names.size()
                    && Set.of("update", "share", "no", "key").contains(names.get(i + 1))) {
                return true;
            }
        }
        return false;
    }

    private static boolean any(Iterable<String> names, List<String> list) {
        if (list == null) {
            return false;
        }
        for (String name : names) {
            if (list.contains(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the words and identifiers of the text in order (lower case unless double-quoted),
     * and the names followed by "(" as function calls; string literals and comments are skipped.
     * Of a qualified name (schema.name) each part counts as a name.
     */
    static void scan(String s, List<String> names, Set<String> functions) {
        int n = s.length();
        int i = 0;
        while (i < n) {
            char c = s.charAt(i);
            if (c == '-' && i + 1 < n && s.charAt(i + 1) == '-') {
                while (i < n && s.charAt(i) != '\n') {
                    i++;
                }
            } else if (c == '/' && i + 1 < n && s.charAt(i + 1) == '*') {
                int depth = 0;
                do {
                    if (s.startsWith("/*", i)) {
                        depth++;
                        i += 2;
                    } else if (s.startsWith("*/", i)) {
                        depth--;
                        i += 2;
                    } else {
                        i++;
                    }
                } while (i < n && depth > 0);
            } else if (c == '\'') {
                boolean backslash = i > 0 && (s.charAt(i - 1) == 'E' || s.charAt(i - 1) == 'e');
                i++;
                while (i < n) {
                    char d = s.charAt(i);
                    if (backslash && d == '\\') {
                        i += 2;
                    } else if (d == '\'' && i + 1 < n && s.charAt(i + 1) == '\'') {
                        i += 2;
                    } else if (d == '\'') {
                        break;
                    } else {
                        i++;
                    }
                }
                i++;
            } else if (c == '$' && (i == 0 || !Character.isLetterOrDigit(s.charAt(i - 1)))
                    && s.indexOf('$', i + 1) > 0 && s.substring(i + 1, s.indexOf('$', i + 1)).matches("[A-Za-z_]*")) {
                String tag = s.substring(i, s.indexOf('$', i + 1) + 1);
                int end = s.indexOf(tag, i + tag.length());
                i = end < 0 ? n : end + tag.length();
            } else if (c == '"') {
                int end = s.indexOf('"', i + 1);
                end = end < 0 ? n : end;
                i = addName(s, s.substring(i + 1, end), end + 1, names, functions);
            } else if (Character.isLetter(c) || c == '_') {
                int start = i;
                while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '$')) {
                    i++;
                }
                i = addName(s, s.substring(start, i).toLowerCase(Locale.ROOT), i, names, functions);
            } else {
                i++;
            }
        }
    }

    private static int addName(String s, String name, int next, List<String> names, Set<String> functions) {
        names.add(name);
        int j = next;
        while (j < s.length() && Character.isWhitespace(s.charAt(j))) {
            j++;
        }
        if (j < s.length() && s.charAt(j) == '(') {
            functions.add(name);
        }
        return next;
    }
}
