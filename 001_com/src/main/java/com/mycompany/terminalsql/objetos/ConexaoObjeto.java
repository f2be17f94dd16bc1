package com.mycompany.terminalsql.objetos;

/**
 * Connection settings shared by ConexaoBD and Operacao. Every field is a String and goes into the
 * JDBC URL or the command line unchanged, so the port must be numeric text. Path is the directory
 * that holds pg_dump.exe and pg_restore.exe, with no trailing backslash, because "\\pg_dump.exe"
 * is appended to it.
 */
public class ConexaoObjeto {

    private String ipServidor;

    private String porta;

    private String dataBase;

    private String user;
    private String senha;
    private String path;

    /**
     * @return the ipServidor
     */
    public String getIpServidor() {
        return ipServidor;
    }

    /**
     * @param valor the ipServidor to set
     */
    public void setIpServidor(String valor) {
        ipServidor = valor;
    }

    /**
     * @return the porta
     */
    public String getPorta() {
        return porta;
    }

    /**
     * @param valor the porta to set
     */
    public void setPorta(String valor) {
        porta = valor;
    }

    /**
     * @return the dataBase
     */
    public String getDataBase() {
        return dataBase;
    }

    /**
     * @param valor the dataBase to set
     */
    public void setDataBase(String valor) {
        dataBase = valor;
    }

    /**
     * @return the user
     */
    public String getUser() {
        return user;
    }

    /**
     * @param valor the user to set
     */
    public void setUser(String valor) {
        user = valor;
    }

    /**
     * @return the senha
     */
    public String getSenha() {
        return senha;
    }

    /**
     * @param valor the senha to set
     */
    public void setSenha(String valor) {
        senha = valor;
    }

    /**
     * @return the path
     */
    public String getPath() {
        return path;
    }

    /**
     * @param valor the path to set
     */
    public void setPath(String valor) {
        path = valor;
    }

}
