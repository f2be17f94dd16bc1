/*
 * Drives the Terminal window end to end against the local server. Before each test a fresh
 * Terminal is built and shown on the EDT, and after each test every frame is disposed. Tests set
 * its private fields by reflection through SwingDriver and press its buttons with invokeLater,
 * which leaves the test thread free to answer the modal dialogs the handlers raise. Results are
 * checked in the dialogs' texts, in the status labels, and over separate JDBC connections to the
 * databases.
 */
package com.mycompany.terminalsql;

import static com.mycompany.terminalsql.SwingDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The terminal's jobs, run through the real window under Xvfb against the local PostgreSQL. */
class TerminalTest {

    // The admin password exactly as the code writes it.
    private static final String ADMIN = "<SENHA_ADMIN>";

    /**
     * Static so that links() can fill it once for the whole class; the tool links and the backup
     * files of every test share this folder.
     */
    @TempDir
    static File tmp;
    /**
     * Folder made by pgTools; fill puts it in txPath so that backup and restore find the tools
     * there.
     */
    static String tools;

    /**
     * Recreated by open() before each test, so no test sees another's field values or connection.
     */
    private Terminal terminal;

    @BeforeAll
    static void links() throws Exception {
        tools = pgTools(tmp);
    }

    @BeforeEach
    void open() throws Exception {
        // invokeAndWait makes sure the window exists and shows before the test reads any of its
        // fields.
        onEdt(() -> {
            terminal = new Terminal();
            terminal.setVisible(true);
        });
    }

    @AfterEach
    void close() throws Exception {
        // Disposes every frame, not just terminal, so a window opened by TerminalSQL.main is
        // closed as well; the login test calls this itself between its runs.
        for (Frame f : Frame.getFrames()) {
            onEdt(f::dispose);
        }
    }

    private void set(String name, String value) throws Exception {
        // The cast also covers jPasswordField, because JPasswordField is a JTextField.
        JTextField f = field(terminal, name);
        onEdt(() -> f.setText(value));
    }

    private void fill(String database) throws Exception {
        set("txServidor", HOST);
        set("txPorta", PORT);
        set("jPasswordField", PASSWORD);
        set("txPath", tools);
        set("txBancoDados", database);
        set("txUser", USER);
    }

    /**
     * The enabled check runs first because doClick on a disabled button does nothing, and the test
     * would then wait a full minute for a dialog that never shows. invokeLater, not invokeAndWait:
     * the handler may block in a modal dialog that this thread must answer, and waiting on it
     * would hang the test.
     */
    private void click(String button) throws Exception {
        JButton b = field(terminal, button);
        onEdt(() -> assertTrue(b.isEnabled(), button + " enabled"));
        javax.swing.SwingUtilities.invokeLater(b::doClick);
    }

    private String status() throws Exception {
        // The empty task returns only after the events queued before it have run, so a handler
        // started by click has finished and the label holds its result.
        onEdt(() -> { });
        return ((JLabel) field(terminal, "txStatus")).getText();
    }

    /**
     * Fails unless the first dialog is the success message; any error dialog the handler shows
     * would not match.
     */
    private void connect(String database) throws Exception {
        fill(database);
        click("btConectar");
        assertEquals("Conectado com sucesso!", nextMessage());
        assertEquals("Conectado", status());
    }

    private static void recreate(String database) throws Exception {
        // Works from the "postgres" database, because PostgreSQL refuses to drop a database that
        // has an open connection. The new database gets the table item with two rows, which the
        // execute, delete and backup tests read.
        try (Connection c = jdbc("postgres"); Statement st = c.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS " + database);
            st.execute("CREATE DATABASE " + database);
        }
        try (Connection c = jdbc(database); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE item (id int, nome text)");
            st.execute("INSERT INTO item VALUES (1, 'um'), (2, 'dois')");
        }
    }

    private static boolean exists(String database) throws Exception {
        // The count is 1 when pg_database has a row with that name and 0 otherwise.
        try (Connection c = jdbc("postgres");
             ResultSet rs = c.createStatement().executeQuery(
                     "SELECT count(*) FROM pg_database WHERE datname = '" + database + "'")) {
            rs.next();
            return rs.getInt(1) == 1;
        }
    }

    private static Frame shownTerminal() {
        // Gives null when no Terminal is showing, so the asserts can tell that no window opened.
        return Arrays.stream(Frame.getFrames()).filter(f -> f instanceof Terminal && f.isShowing())
                .findFirst().orElse(null);
    }

    @Test
    void loginOpensTerminalOnlyForTheAdminPassword() throws Exception {
        // Closes the window from open() first, so the await below can only find the Terminal that
        // main opened.
        close();
        // main runs on a thread of its own because it blocks in the password dialog that this
        // thread answers.
        Thread main = new Thread(() -> TerminalSQL.main(new String[0]));
        main.start();
        typePassword(awaitPane(), ADMIN);
        main.join(20_000);
        // await polls the showing windows until a Terminal appears, for up to a minute.
        assertNotNull(await(w -> w instanceof Terminal ? w : null));
        close();

        main = new Thread(() -> TerminalSQL.main(new String[0]));
        main.start();
        typePassword(awaitPane(), "errada");
        assertEquals("Senha incorreta.", nextMessage());
        main.join(20_000);
        assertNull(shownTerminal());

        main = new Thread(() -> TerminalSQL.main(new String[0]));
        main.start();
        answer(awaitPane(), JOptionPane.CANCEL_OPTION);
        main.join(20_000);
        // Cancel must end main without opening a window, so the thread has ended within the 20
        // seconds of the join.
        assertFalse(main.isAlive());
        assertNull(shownTerminal());
    }

    @Test
    void connectEnablesTheButtons() throws Exception {
        assertEquals("Desconectado", status());
        connect("postgres");
        for (String b : new String[] {"btBackup", "btRestaurar", "btExecutar"}) {
            assertTrue(((JButton) field(terminal, b)).isEnabled(), b);
        }
    }

    @Test
    void validationReportsTheFirstEmptyFieldInOrder() throws Exception {
        // Each field paired with the message expected when it is the first empty one, in the order
        // the check goes through them.
        String[][] order = {{"txServidor", "Informe o servidor"}, {"txPorta", "Informe a porta"},
            {"jPasswordField", "Informe a senha"}, {"txPath", "Informe o path"},
            {"txBancoDados", "Informe o banco de dados"}, {"txUser", "Informe o user"}};
        // Clearing every field first means each click reports the first field that is still empty.
        for (String[] f : order) {
            set(f[0], "");
        }
        // Each round clicks, expects the message for the current field, then fills that field with
        // "x" so the next click moves on. For example, once txServidor and txPorta hold "x", the
        // third click gets "Informe a senha".
        for (String[] f : order) {
            click("btConectar");
            assertEquals(f[1], nextMessage());
            set(f[0], "x");
        }
        // No click follows the last fill, so the window never connects.
        assertEquals("Desconectado", status());
    }

    @Test
    void wrongPasswordOffersRetryUntilRefused() throws Exception {
        fill("postgres");
        set("jPasswordField", "errada");
        click("btConectar");
        JOptionPane retry = awaitPane();
        assertTrue(String.valueOf(retry.getMessage()).startsWith("Falha na comunicação com Banco de dados"));
        // YES retries with the same wrong password, so the question comes back; NO then gives up
        // and the window stays disconnected.
        answer(retry, JOptionPane.YES_OPTION);
        answer(awaitPane(), JOptionPane.NO_OPTION);
        assertEquals("Desconectado", status());
        assertFalse(((JButton) field(terminal, "btExecutar")).isEnabled());
    }

    @Test
    void executeFillsTheGrid() throws Exception {
        recreate("terminal_exec");
        connect("terminal_exec");
        JTextArea query = field(terminal, "txQuery");
        onEdt(() -> query.setText("SELECT id, nome FROM item ORDER BY id"));
        click("btExecutar");
        // click queued the handler first, so this empty task returns only after the query has run
        // and the grid has been built.
        onEdt(() -> { });
        JPanel grid = field(terminal, "panelRetorno");
        JTable table = find(grid, JTable.class).orElseThrow();
        assertEquals("id", table.getColumnName(0));
        assertEquals("nome", table.getColumnName(1));
        // With ORDER BY id, row 1 is id 2, whose nome is "dois".
        assertEquals("dois", table.getValueAt(1, 1));
        assertEquals("2 Linhas Retornadas", ((JLabel) field(terminal, "txResultado")).getText());
    }

    @Test
    void executeWithoutRowsShowsTheInfoAndABadStatementTheError() throws Exception {
        recreate("terminal_update");
        connect("terminal_update");
        JTextArea query = field(terminal, "txQuery");
        onEdt(() -> query.setText("UPDATE item SET nome = 'tres' WHERE id = 2"));
        click("btExecutar");
        JOptionPane pane = awaitPane();
        assertEquals(JOptionPane.INFORMATION_MESSAGE, pane.getMessageType());
        assertEquals("Nenhum resultado foi retornado pela consulta.", pane.getMessage());
        answer(pane, JOptionPane.OK_OPTION);
        // The pause and the empty task give a second dialog time to show before the check that
        // only the terminal is open.
        Thread.sleep(500);
        onEdt(() -> { });
        assertTrue(Arrays.stream(java.awt.Window.getWindows()).noneMatch(w -> w.isShowing() && w != terminal),
                "no error dialog after the info");
        assertEquals("Nenhum resultado foi retornado pela consulta.", ((JLabel) field(terminal, "txResultado")).getText());
        try (Connection c = jdbc("terminal_update");
             ResultSet rs = c.createStatement().executeQuery("SELECT nome FROM item WHERE id = 2")) {
            rs.next();
            assertEquals("tres", rs.getString(1));
        }

        // The misspelled keyword makes the server reject the statement, which must give an
        // ERROR_MESSAGE dialog.
        onEdt(() -> query.setText("SELEC * FROM item"));
        click("btExecutar");
        pane = awaitPane();
        assertEquals(JOptionPane.ERROR_MESSAGE, pane.getMessageType());
        answer(pane, JOptionPane.OK_OPTION);
    }

    @Test
    void createDatabaseAsksAdminAndReconnects() throws Exception {
        // Dropped first so that the create below can succeed.
        try (Connection c = jdbc("postgres")) {
            c.createStatement().execute("DROP DATABASE IF EXISTS terminal_novo");
        }
        fill("terminal_novo");
        click("btCriarBD");
        typePassword(awaitPane(), ADMIN);
        assertEquals("Banco de dados terminal_novo criado com sucesso!", nextMessage());
        assertTrue(exists("terminal_novo"));
        assertEquals("Conectado", status());
        // getCatalog gives the database the live connection is on, which shows the window
        // reconnected to the new one.
        conexao.ConexaoBD cx = field(terminal, "cx");
        assertEquals("terminal_novo", cx.conexao.getCatalog());

        // A failed CREATE (the name exists) leaves the terminal on the database it had.
        click("btCriarBD");
        // Same name a second time, so the CREATE fails.
        typePassword(awaitPane(), ADMIN);
        assertTrue(nextMessage().startsWith("Erro ao criar o banco de dados"));
        assertEquals("Conectado", status());
        cx = field(terminal, "cx");
        assertEquals("terminal_novo", cx.conexao.getCatalog());
    }

    @Test
    void createDatabaseWithWrongAdminPasswordDoesNothing() throws Exception {
        fill("terminal_negado");
        click("btCriarBD");
        typePassword(awaitPane(), "errada");
        // The handler goes on running on the EDT after the dialog closes; this empty task waits
        // for it to finish before the checks.
        onEdt(() -> { });
        assertFalse(exists("terminal_negado"));
        assertEquals("Desconectado", status());
    }

    @Test
    void deleteDatabaseDropsTheConnectedOne() throws Exception {
        recreate("terminal_apagar");
        connect("terminal_apagar");
        // Deletes the database the window is connected to; afterwards the status must be back to
        // disconnected.
        click("btDelBD");
        typePassword(awaitPane(), ADMIN);
        assertEquals("Banco de dados terminal_apagar deletado com sucesso!", nextMessage());
        assertFalse(exists("terminal_apagar"));
        assertEquals("Desconectado", status());
    }

    @Test
    void backupAddsTheSuffixAndRestoreLoadsIt() throws Exception {
        recreate("terminal_origem");
        connect("terminal_origem");
        click("btBackup");
        // A name without the suffix; the file is expected as copia.backup.
        choose(new File(tmp, "copia"));
        assertEquals("Backup concluída com sucesso", nextMessage());
        File dump = new File(tmp, "copia.backup");
        assertTrue(dump.length() > 0);

        try (Connection c = jdbc("postgres")) {
            c.createStatement().execute("DROP DATABASE IF EXISTS terminal_destino");
            c.createStatement().execute("CREATE DATABASE terminal_destino");
        }
        set("txBancoDados", "terminal_destino");
        // The restore targets the database named in txBancoDados, now terminal_destino, while the
        // window is still connected to terminal_origem.
        click("btRestaurar");
        choose(dump);
        assertEquals("Restauração concluído com sucesso", nextMessage());
        try (Connection c = jdbc("terminal_destino");
             ResultSet rs = c.createStatement().executeQuery("SELECT count(*) FROM item")) {
            rs.next();
            assertEquals(2, rs.getInt(1));
        }
    }

    @Test
    void backupKeepsANameThatHasTheSuffix() throws Exception {
        connect("postgres");
        click("btBackup");
        // A name already ending in .backup must not get a second suffix.
        choose(new File(tmp, "pronto.backup"));
        assertEquals("Backup concluída com sucesso", nextMessage());
        assertTrue(new File(tmp, "pronto.backup").isFile());
        assertFalse(new File(tmp, "pronto.backup.backup").exists());
    }

    @Test
    void failedDumpOrRestoreShowsTheFailureDialog() throws Exception {
        connect("postgres");
        JPasswordField senha = field(terminal, "jPasswordField");
        // The password changes only after connecting, so the buttons stay enabled but pg_dump gets
        // a wrong password.
        onEdt(() -> senha.setText("errada"));
        click("btBackup");
        choose(new File(tmp, "falha"));
        assertEquals("Erro ao criar backup", nextMessage());

        File dump = new File(tmp, "postgres.backup");
        // Names the tool as the folder joined with "\\pg_dump.exe", the name the stubs script
        // makes resolve, and passes the password in PGPASSWORD.
        ProcessBuilder pgDump = new ProcessBuilder(tools + "\\pg_dump.exe", "-h", HOST, "-p", PORT, "-U", USER,
                "-F", "c", "-f", dump.getPath(), "postgres");
        pgDump.environment().put("PGPASSWORD", PASSWORD);
        assertEquals(0, pgDump.inheritIO().start().waitFor());
        set("jPasswordField", PASSWORD);
        set("txBancoDados", "terminal_inexistente");
        // The dump itself is valid, so the restore can only fail because the target database does
        // not exist.
        click("btRestaurar");
        choose(dump);
        assertEquals("Erro ao restaurar o backup", nextMessage());
    }
}
