/*
 * Tests ConexaoBD and Operacao directly, without the window. objeto builds the settings for the
 * local server on the "postgres" database. A failing connection asks to retry in a dialog, so
 * those constructors and calls run on other threads while this thread refuses with NO.
 */
package conexao;

import static com.mycompany.terminalsql.SwingDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mycompany.terminalsql.objetos.ConexaoObjeto;

import java.io.File;
import java.util.concurrent.CompletableFuture;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules under the terminal's jobs: the connection state and the tools' failures. */
class ConexaoTest {

    @TempDir
    File tmp;

    private static ConexaoObjeto objeto(String senha, String path) {
        ConexaoObjeto obj = new ConexaoObjeto();
        obj.setIpServidor(HOST);
        obj.setPorta(PORT);
        obj.setDataBase("postgres");
        obj.setUser(USER);
        obj.setSenha(senha);
        obj.setPath(path);
        return obj;
    }

    /**
     * The constructor with a wrong password blocks in the retry dialog, so it runs in supplyAsync;
     * NO leaves it unconnected. verificarServiço(true) asks again, and NO makes it return false.
     */
    @Test
    void isConectadoIsFalseForAMissingOrClosedConnection() throws Exception {
        CompletableFuture<ConexaoBD> falha = CompletableFuture.supplyAsync(() -> new ConexaoBD(objeto("errada", "")));
        answer(awaitPane(), JOptionPane.NO_OPTION);
        assertFalse(falha.get().isConectado());
        CompletableFuture<Boolean> servico = CompletableFuture.supplyAsync(() -> falha.join().verificarServiço(true));
        answer(awaitPane(), JOptionPane.NO_OPTION);
        assertFalse(servico.get());

        // A good password connects, and closeConexao makes isConectado false again.
        ConexaoBD cx = new ConexaoBD(objeto(PASSWORD, ""));
        assertTrue(cx.isConectado());
        cx.closeConexao();
        assertFalse(cx.isConectado());
    }

    @Test
    void databaseFieldPropertiesReachTheDriverParts() throws Exception {
        // The text after "?" in the database name is expected to pick the driver's connection
        // class, which is checked here by its name; dispatch also uses port 5433.
        ConexaoObjeto alt = objeto(PASSWORD, "");
        alt.setDataBase("postgres?altLevel=C&altClusterId=p001-join");
        ConexaoObjeto dispatch = objeto(PASSWORD, "");
        dispatch.setPorta("5433");
        dispatch.setDataBase("postgres?nodeList=n1,n2,n3&slaveAdd=127.0.0.1,127.0.0.1&slavePort=5434,5435");
        try (ConexaoBD plain = new ConexaoBD(objeto(PASSWORD, ""));
             ConexaoBD part003 = new ConexaoBD(alt);
             ConexaoBD part005 = new ConexaoBD(dispatch)) {
            assertEquals("org.postgresql.jdbc.PgConnection", plain.conexao.getClass().getName());
            assertEquals("org.postgresql.jdbc.alt.AltPgConnection", part003.conexao.getClass().getName());
            assertEquals("org.postgresql.dispatcher.entity.DispatchConnection", part005.conexao.getClass().getName());
        }
    }

    @Test
    void missingExecutableFailsBackupAndRestore() {
        // With a tools folder that does not exist, both backup and restore return false instead of
        // throwing.
        Operacao op = new Operacao();
        ConexaoObjeto obj = objeto(PASSWORD, new File(tmp, "sem-ferramentas").getPath());
        assertFalse(op.backup(obj, new File(tmp, "x.backup").getPath()));
        assertFalse(op.restore(obj, new File(tmp, "x.backup").getPath()));
    }
}
