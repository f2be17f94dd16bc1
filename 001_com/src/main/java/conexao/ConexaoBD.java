/*
 * Opens a PostgreSQL JDBC connection as soon as it is constructed, using the host, port, database,
 * user and password held in a ConexaoObjeto. The constructor calls conectar, which calls
 * verificarServiço with the connection kept open. When the driver reports a refused connection to
 * localhost at the configured port, reiniciarServiço runs pg_ctl to restart a local Windows
 * PostgreSQL service and then connects again. Other SQL failures ask the user through a dialog
 * whether to retry. The connection and statement are fields shared by all of these methods, and
 * close or closeConexao closes both.
 */
package conexao;

import com.mycompany.terminalsql.objetos.ConexaoObjeto;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.JOptionPane;

/**
 * Implementing AutoCloseable lets callers use try-with-resources, where close delegates to
 * fechandocx.
 */
public class ConexaoBD implements AutoCloseable {

    /**
     * Assigned by verificarServiço or reiniciarServiço, and stays null when every connect attempt
     * fails or the user declines to retry.
     */
    public Connection conexao;

    private Statement stm;

    public ResultSet rs;
    private String erro;

    private final ConexaoObjeto conexaoObjeto;

    public ConexaoBD(ConexaoObjeto conexaoObjeto) {
        erro = null;
        this.conexaoObjeto = conexaoObjeto;

        // Connecting here means the object is live on return, or conexao is null if the user
        // declined to retry.
        conectar();
    }

    /**
     *
     * @param fecharConexao True caso deseje fechar imediatamente a conexão após
     * conectar com banco de dados assim livrando-o,caso queira manter a
     * conexão, deve ser falso
     * @return Retorna o status do serviço,true pra disponível e false para
     * impossível conectar
     */
    public boolean verificarServiço(boolean fecharConexao) {

        try {
            // A missing driver class returns false straight away, with no dialog and no restart.
            Class.forName("org.postgresql.Driver");
            conexao = DriverManager.getConnection("jdbc:postgresql://" + conexaoObjeto.getIpServidor() + ":"
                    + conexaoObjeto.getPorta() + "/" + conexaoObjeto.getDataBase(),
                    conexaoObjeto.getUser(), conexaoObjeto.getSenha());
            stm = conexao.createStatement();
            // With fecharConexao true the call only probes availability, and stm still refers to a
            // statement of the now closed connection.
            if (fecharConexao) {
                conexao.close();
            }
        } catch (ClassNotFoundException ex) {
            System.err.println("ClassNotFoumd: " + ex.getMessage());
            return false;

        } catch (SQLException ex) {
            System.err.println(ex.getMessage());

            // This is an exact match on the driver's message text, so only a refused connection to
            // localhost at this port leads to the restart, and any other host or wording goes to
            // the retry dialog.
            if (ex.getMessage().equals("Connection to localhost:" + conexaoObjeto.getPorta()
                    + " refused. Check that the hostname and port are correct and that the postmaster is accepting TCP/IP connections.")) {

                //servico n existe,,abrir!
                System.err.println("inicializando serviço postgres");

                return reiniciarServiço(fecharConexao);

            } else {

                System.err.println("Erro no IP? " + ex.getMessage());

                // showConfirmDialog can return yes, no or cancel, and only yes retries.
                int resposta = JOptionPane.showConfirmDialog(null,
                        "Falha na comunicação com Banco de dados\nDeseja tentar a comunicação novamente?"
                );
                // se o usuário clicar em "sim"  continuara verificando >>
                if (resposta == JOptionPane.YES_OPTION) {
                    // Each yes recurses with the same flag, so repeated retries deepen the call
                    // stack until a connect succeeds or the user answers otherwise.
                    return verificarServiço(fecharConexao);
                }
                // n faz nada caso não desjee carregar >>
                return false;

            }

        }
        return true;
    }

    /**
     * The result of verificarServiço is ignored, so this returns true even without a connection,
     * and isConectado is the real check.
     */
    private boolean conectar() {

        try {
            // verificarServiço handles its own SQLExceptions, so the catch below only sees
            // failures from createStatement.
            verificarServiço(false);
            // A failed connect leaves conexao unassigned; isConectado then reports it.
            if (conexao != null) {
                stm = conexao.createStatement();
            }

        } catch (SQLException ex) {
            System.err.println(ex.getMessage());

            if (ex.getMessage().equals("Connection to localhost:" + conexaoObjeto.getPorta()
                    + " refused. Check that the hostname and port are correct and that the postmaster is accepting TCP/IP connections.")) {

                //servico n existe,,abrir!
                System.err.println("inicializando serviço postgres");

                // The restart result is ignored, and the retry dialog below is shown either way.
                reiniciarServiço(false);
            }

            System.err.println("Erro no IP? " + ex.getMessage());

            int resposta = JOptionPane.showConfirmDialog(null,
                    "Falha na comunicação com Banco de dados\nDeseja tentar a comunicação novamente?"
            );
            if (resposta == JOptionPane.YES_OPTION) {
                return conectar();
            }
        }

        return true;
    }

    // Reinicia o serviço postgres local, procurando a versão instalada
    private boolean reiniciarServiço(boolean fecharConexao) {
        // The x86 directories are checked first, from version 16 down to 10 and then 9.3, followed
        // by the same list under Program Files, and the first existing bin directory wins; with
        // only C:\Program Files\PostgreSQL\15\bin present, versao becomes 15 and sufixx becomes
        // empty.
        String versao = "9.3";
        String sufixx = " (x86)";
        if (new File("C:\\Program Files (x86)\\PostgreSQL\\" + 16 + "\\bin").exists()) {
            versao = "16";
        } else if (new File("C:\\Program Files (x86)\\PostgreSQL\\" + 15 + "\\bin").exists()) {
            versao = "15";
        } else if (new File("C:\\Program Files (x86)\\PostgreSQL\\" + 14 + "\\bin").exists()) {
            versao = "14";
        } else if (new File("C:\\Program Files (x86)\\PostgreSQL\\" + 13 + "\\bin").exists()) {
            versao = "13";
        } else if (new File("C:\\Program Files (x86)\\PostgreSQL\\" + 12 + "\\bin").exists()) {
            versao = "12";
        } else if (new File("C:\\Program Files (x86)\\PostgreSQL\\" + 11 + "\\bin").exists()) {
            versao = "11";
        } else if (new File("C:\\Program Files (x86)\\PostgreSQL\\" + 10 + "\\bin").exists()) {
            versao = "10";
        } else if (new File("C:\\Program Files (x86)\\PostgreSQL\\9.3\\bin").exists()) {
            versao = "9.3";
        } else if (new File("C:\\Program Files\\PostgreSQL\\" + 16 + "\\bin").exists()) {
            sufixx = "";
            versao = "16";
        } else if (new File("C:\\Program Files\\PostgreSQL\\" + 15 + "\\bin").exists()) {
            sufixx = "";
            versao = "15";
        } else if (new File("C:\\Program Files\\PostgreSQL\\" + 14 + "\\bin").exists()) {
            sufixx = "";
            versao = "14";
        } else if (new File("C:\\Program Files\\PostgreSQL\\" + 13 + "\\bin").exists()) {
            sufixx = "";
            versao = "13";
        } else if (new File("C:\\Program Files\\PostgreSQL\\" + 12 + "\\bin").exists()) {
            sufixx = "";
            versao = "12";
        } else if (new File("C:\\Program Files\\PostgreSQL\\" + 11 + "\\bin").exists()) {
            sufixx = "";
            versao = "11";
        } else if (new File("C:\\Program Files\\PostgreSQL\\" + 10 + "\\bin").exists()) {
            sufixx = "";
            versao = "10";
        } else if (new File("C:\\Program Files\\PostgreSQL\\9.3\\bin").exists()) {
            sufixx = "";
            versao = "9.3";
        }
        try {
            // The service name is postgresql- followed by the version, the data directory sits in
            // the same install, and -w makes pg_ctl wait for the restart to finish.
            Process ps = Runtime.getRuntime().
                    exec("\"C:\\Program Files" + sufixx + "\\PostgreSQL\\" + versao + "\\bin\\pg_ctl.exe\" restart  -N \"postgresql-" + versao + "\" -D \"C:/Program Files" + sufixx + "/PostgreSQL/" + versao + "/data\" -w");
            // waitFor blocks until pg_ctl exits, and a nonzero exit code skips the reconnect.
            if (ps.waitFor() != 0) {
                return false;
            }

            System.err.println("Comando ligar o serviço postgresql manualmente");

            Class.forName("org.postgresql.Driver");
            // The reconnect uses the configured IP, not localhost, with the same URL as
            // verificarServiço.
            conexao = DriverManager.getConnection("jdbc:postgresql://" + conexaoObjeto.getIpServidor() + ":"
                    + conexaoObjeto.getPorta() + "/" + conexaoObjeto.getDataBase(),
                    conexaoObjeto.getUser(), conexaoObjeto.getSenha());
            stm = conexao.createStatement();
            // As in verificarServiço, the connection stays open unless the caller asked to close it.
            if (fecharConexao) {
                conexao.close();
            }
            return true;
        } catch (Exception ex) {

            // Any failure, including driver loading and SQL errors, is printed and turned into
            // false.
            System.err.println(ex);
            return false;
        }
    }

    public boolean isConectado() {
        try {
            // When conexao is null the NullPointerException is caught below, so an object that
            // never connected reports false.
            if (conexao.isClosed()) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            System.err.println();
        }
        return false;
    }

    /**
     * Exceptions from closing are printed and swallowed here, while close passes them to the
     * caller.
     */
    public void closeConexao() {
        try {
            fechandocx();//Esse é o método que encerra a conexão
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
        }
    }

    public String getErroCodSQL() {
        return erro;
    }

    public void setErroNullCodSQL() {
        // In this class erro is only ever set to null.
        erro = null;
    }

    public ResultSet getResultado() {
        return rs;
    }

    private void fechandocx() throws Exception {
        // The connection is closed before the statement, and if conexao is null the exception is
        // thrown before stm.close runs.
        conexao.close();
        stm.close();

    }

    /**
     * When used in try-with-resources, exceptions from fechandocx propagate out of the block.
     */
    @Override
    public void close() throws Exception {
        fechandocx();
    }
}
