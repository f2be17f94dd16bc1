package com.mycompany.terminalsql;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Optional;
import java.util.function.Function;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/**
 * Test helper: drives the real windows as a user does, by finding the open dialogs and
 * answering them, against the local PostgreSQL that .ci/run starts.
 */
public final class SwingDriver {

    public static final String HOST = "127.0.0.1";
    public static final String PORT = "5432";
    public static final String USER = "postgres";
    public static final String PASSWORD = "postgres";

    private SwingDriver() {
    }

    public static Connection jdbc(String database) throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://" + HOST + ":" + PORT + "/" + database, USER, PASSWORD);
    }

    /** Folder whose "\pg_dump.exe" and "\pg_restore.exe" resolve, made by the stubs script. */
    public static String pgTools(File tmp) throws Exception {
        String dir = new File(tmp, "pgtools").getPath();
        Process p = new ProcessBuilder("sh", "../stubs/pg-tools-link.sh", dir).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("pg-tools-link.sh failed");
        }
        return dir;
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    public static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    public static <T> T await(Function<Window, T> finder) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                T found = w.isShowing() ? finder.apply(w) : null;
                if (found != null) {
                    return found;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog appeared");
    }

    /** The option pane of the next dialog that shows. */
    public static JOptionPane awaitPane() throws Exception {
        return await(w -> w instanceof JDialog ? find(w, JOptionPane.class).orElse(null) : null);
    }

    public static JFileChooser awaitChooser() throws Exception {
        return await(w -> w instanceof JDialog ? find(w, JFileChooser.class).orElse(null) : null);
    }

    /**
     * Closes the pane's dialog as if the given button were pressed. It first waits until the EDT
     * runs the dialog's modal loop: a dialog shown off the EDT and hidden before its loop starts
     * keeps its thread waiting. Then again while it shows: a dialog that has just opened resets
     * its value once.
     */
    public static void answer(JOptionPane pane, int option) throws Exception {
        Thread[] edt = new Thread[1];
        onEdt(() -> edt[0] = Thread.currentThread());
        while (Arrays.stream(edt[0].getStackTrace()).noneMatch(f -> f.getClassName().startsWith("java.awt.WaitDispatchSupport"))) {
            Thread.sleep(20);
        }
        Window dialog = SwingUtilities.getWindowAncestor(pane);
        do {
            onEdt(() -> pane.setValue(option));
            Thread.sleep(100);
        } while (dialog.isShowing());
    }

    /** Types the text into the pane's password field and presses OK. */
    public static void typePassword(JOptionPane pane, String text) throws Exception {
        onEdt(() -> find(pane, JPasswordField.class).orElseThrow().setText(text));
        answer(pane, JOptionPane.OK_OPTION);
    }

    /** Shows the next message dialog's text and closes it. */
    public static String nextMessage() throws Exception {
        JOptionPane pane = awaitPane();
        answer(pane, JOptionPane.OK_OPTION);
        return String.valueOf(pane.getMessage());
    }

    public static void choose(File file) throws Exception {
        JFileChooser chooser = awaitChooser();
        onEdt(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    public static <T extends Component> Optional<T> find(Component c, Class<T> type) {
        if (type.isInstance(c)) {
            return Optional.of(type.cast(c));
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                Optional<T> found = find(child, type);
                if (found.isPresent()) {
                    return found;
                }
            }
        }
        return Optional.empty();
    }
}
