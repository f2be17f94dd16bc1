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

    @Test
    void isConectadoIsFalseForAMissingOrClosedConnection() throws Exception {
        CompletableFuture<ConexaoBD> falha = CompletableFuture.supplyAsync(() -> new ConexaoBD(objeto("errada", "")));
        answer(awaitPane(), JOptionPane.NO_OPTION);
        assertFalse(falha.get().isConectado());

        ConexaoBD cx = new ConexaoBD(objeto(PASSWORD, ""));
        assertTrue(cx.isConectado());
        cx.closeConexao();
        assertFalse(cx.isConectado());
    }

    @Test
    void missingExecutableFailsBackupAndRestore() {
        Operacao op = new Operacao();
        ConexaoObjeto obj = objeto(PASSWORD, new File(tmp, "sem-ferramentas").getPath());
        assertFalse(op.backup(obj, new File(tmp, "x.backup").getPath()));
        assertFalse(op.restore(obj, new File(tmp, "x.backup").getPath()));
    }
}
