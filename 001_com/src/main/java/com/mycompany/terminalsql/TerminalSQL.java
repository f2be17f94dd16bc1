package com.mycompany.terminalsql;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * Entry point. It asks for the admin password before opening the terminal window.
 */
public class TerminalSQL {

    public static void main(String[] args) {
        JPasswordField passwordField = new JPasswordField();

        // Mensagem para o usuário inserir a senha
        Object[] message = {
            "Digite a senha:", passwordField
        };

        // Exibir diálogo de entrada de senha
        int option = JOptionPane.showConfirmDialog(null, message, "Autenticação", JOptionPane.OK_CANCEL_OPTION);

        // Cancelling or closing the prompt exits without a message. Only a matching password opens
        // Terminal.
        if (option == JOptionPane.OK_OPTION) {
            // Obter a senha digitada pelo usuário
            String senha = new String(passwordField.getPassword());
            // Verificar a senha
            if ("<SENHA_ADMIN>".equals(senha)) {
                new Terminal().setVisible(true);
            } else {
                JOptionPane.showMessageDialog(null, "Senha incorreta.");
            }
        }
       
    }
}
