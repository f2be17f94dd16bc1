package conexao;

import com.mycompany.terminalsql.objetos.ConexaoObjeto;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Operacao {

    /**
     * Writes a custom-format dump (-F c) with large objects (-b) to DirSave. The password goes
     * through the PGPASSWORD environment variable, so pg_dump does not stop to ask for it.
     */
    public boolean backup(ConexaoObjeto conexaoObjeto, String DirSave) {
        try {
            String Execute = conexaoObjeto.getPath() + "\\pg_dump.exe";
            ProcessBuilder pB = new ProcessBuilder(Execute, "-h", conexaoObjeto.getIpServidor(), "-p", conexaoObjeto.getPorta(),
                    "-U", conexaoObjeto.getUser(), "-F", "c", "-b", "-v", "-f", DirSave, conexaoObjeto.getDataBase());
           
            pB.environment().put("PGPASSWORD", conexaoObjeto.getSenha());
            // stderr is merged into stdout, so the error stream stays empty and the exit status
            // below tells whether pg_dump succeeded.
            pB.redirectErrorStream(true);
            Process proc = pB.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
            String linha = reader.readLine();
            if (linha != null) {

                System.err.println(linha);
                return false;
            } else {
               
                reader.close();
                reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                linha = reader.readLine();
                // Drains all output until end of stream. This keeps pg_dump from blocking on a
                // full pipe while it runs with -v.
                while (linha != null) {
                   
                    linha = reader.readLine();
                }
                // Stdout has already reached end of stream here; a nonzero exit status means the
                // dump failed (wrong password, missing database, ...).
                return proc.waitFor() == 0;
            }
        } catch (Exception ex) {

            System.err.println("Erro ao gerar arq de backup " + ex.getMessage());
           
        }
        return false;
    }

    /**
     * Restores the file DirSave into an existing database given by -d. It reads and drains the
     * output in the same way as backup.
     */
    public boolean restore(ConexaoObjeto conexaoObjeto, String DirSave) {
        
        try {

            // Caminho para o executável pg_restore.exe
            String executavel = conexaoObjeto.getPath() + "\\pg_restore.exe";

            // Monta o comando com os parâmetros
            ProcessBuilder builder = new ProcessBuilder(
                    executavel,
                    "-h", conexaoObjeto.getIpServidor(),
                    "-p", conexaoObjeto.getPorta(),
                    "-U", conexaoObjeto.getUser(),
                    "-d", conexaoObjeto.getDataBase(),
                    "-v", // Modo verbose opcional
                    DirSave // Nome do arquivo de backup
            );

            // Define a senha como variável de ambiente
            builder.environment().put("PGPASSWORD", conexaoObjeto.getSenha());

            // Redireciona a saída padrão e a saída de erro para o mesmo fluxo
            builder.redirectErrorStream(true);

            // Executa o comando
            Process processo = builder.start();

            // Lê a saída de erro do processo
            BufferedReader leitor = new BufferedReader(new InputStreamReader(processo.getErrorStream()));
            String linha = leitor.readLine();

            // With the merged stream this stays empty; errors reported by pg_restore show in its
            // exit status below.
            if (linha != null) {
                // Em caso de erro
                System.err.println(linha);
                return false;
            }
            leitor.close();
            leitor = new BufferedReader(new InputStreamReader(processo.getInputStream()));
            linha = leitor.readLine();
            while (linha != null) {
                linha = leitor.readLine();
            }
            // Aguarda o término do processo
            return processo.waitFor() == 0;

        } catch (Exception ex) {
            // Trata as exceções e exibe o erro
            System.err.println("Erro ao restaurar backup: " + ex.getMessage());

        }
        return false;

    }

}
