/*
 * A Swing window acts as a small database console: a form collects server, port, password, path,
 * database name and user, and the buttons act on them. criarConexaoObj validates the form and
 * packs it into a ConexaoObjeto, and every action builds a fresh one, so each action uses the form
 * as it is at that moment. Conectar, Criar and Deletar store their ConexaoBD in cx, and Executar
 * runs the query text against cx. Criar and Deletar first require the admin prompt in
 * senhaCorreta, then work through a connection opened with an empty database name. Backup and
 * Restaurar get a file from getPathBackup and pass it, with the form, to Operacao. configConexao
 * keeps the status label and the Backup, Restaurar and Executar buttons in step with whether a
 * connection is up.
 */
package com.mycompany.terminalsql;

import com.mycompany.terminalsql.objetos.ConexaoObjeto;

import conexao.ConexaoBD;
import conexao.Operacao;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

/**
 * The frame holds at most one working connection in cx, and each handler that replaces cx closes
 * the old one first.
 */
public class Terminal extends JFrame  {

    /**
     * Null until the first Conectar or Criar, and null again after a successful drop; executarSQL
     * reads it directly and is reached only through btExecutar, which configConexao enables only
     * after isConectado reported true.
     */
    private ConexaoBD cx;
    private JButton btBackup;
    private JButton btCriarBD;
    private JButton btDelBD;
    private JButton btExecutar;
    private JButton btRestaurar;
    private JButton btConectar;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    /**
     * Shows either the row count of the last query or the driver's no-result message.
     */
    private JLabel txResultado;
    private JPanel jPanel1;
    private JPasswordField jPasswordField;
    private JScrollPane jScrollPaneQuery;
    private JTextArea txQuery;
    private JPanel panelInfo;
    private JPanel panelRetorno;
    private JTextField txBancoDados;
    private JTextField txPath;
    private JTextField txPorta;
    private JTextField txServidor;
    /**
     * Green "Conectado" or red "Desconectado", set only by configConexao.
     */
    private JLabel txStatus;
    private JTextField txUser;

    public Terminal() {
        // The widgets must exist before tema and configConexao touch them, so this call has to
        // come first.
        initComponents();
        this.setExtendedState(JFrame.MAXIMIZED_BOTH);
        tema();
        // Starts in the disconnected state: the status text set in initComponents is replaced by
        // red "Desconectado", and Backup, Restaurar and Executar stay disabled.
        configConexao(false);
    }

    /**
     * initComponents builds every widget and nests three GroupLayouts: panelInfo holds the form
     * and its buttons, jPanel1 stacks panelInfo, the query row, panelRetorno and the status row,
     * and the content pane holds jPanel1. pack() sizes the frame before the constructor maximizes
     * it.
     */
    @SuppressWarnings("unchecked")

    private void initComponents() {
        jPanel1 = new JPanel();
        panelInfo = new JPanel();
        jLabel1 = new JLabel();
        txServidor = new JTextField();
        jLabel2 = new JLabel();
        txPath = new JTextField();
        jLabel3 = new JLabel();
        txBancoDados = new JTextField();
        jLabel4 = new JLabel();
        txUser = new JTextField();
        jLabel5 = new JLabel();
        txPorta = new JTextField();
        jLabel6 = new JLabel();
        jPasswordField = new JPasswordField();
        btConectar = new JButton();
        btBackup = new JButton();
        btRestaurar = new JButton();
        btCriarBD = new JButton();
        btDelBD = new JButton();
        jScrollPaneQuery = new JScrollPane();
        txQuery = new JTextArea();
        btExecutar = new JButton();
        panelRetorno = new JPanel();
        txStatus = new JLabel();
        txResultado = new JLabel();

        // Closing the window ends the whole JVM, not just this frame.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

        jLabel1.setText("Servidor");

        txServidor.setText("localhost");

        jLabel2.setText("Path");

        txPath.setText("C:\\AppVendor\\PostgreSQL-min");

        jLabel3.setText("Banco De Dados");

        txBancoDados.setText("bd_isa");

        jLabel4.setText("User");

        txUser.setText("postgres");

        jLabel5.setText("Porta");

        txPorta.setText("15432");

        jLabel6.setText("Senha");

        // The field starts non-empty, so validar's password check passes unless the user clears
        // it.
        jPasswordField.setText("<SENHA_BD>");

        btConectar.setText("Conectar");
        btConectar.addActionListener(this::btConectarActionPerformed);

        btBackup.setText("Backup");
        // Backup and Restaurar start disabled, and from then on only configConexao changes them.
        btBackup.setEnabled(false);
        btBackup.addActionListener(this::btBackupActionPerformed);

        btRestaurar.setText("Restaurar");
        btRestaurar.setEnabled(false);
        btRestaurar.addActionListener(this::btRestaurarActionPerformed);

        btCriarBD.setText("Criar Banco de Dados");
        // Criar and Deletar are never disabled by configConexao and can be used while
        // disconnected; the admin prompt guards them instead.
        btCriarBD.addActionListener(this::btCriarBDActionPerformed);

        btDelBD.setText("Deletar Banco de Dados");
        btDelBD.addActionListener(this::btDelBDActionPerformed);

        GroupLayout panelInfoLayout = new GroupLayout(panelInfo);
        panelInfo.setLayout(panelInfoLayout);
        // The left column stacks the labels and fields, and txPath sets its preferred width of 273
        // and can grow. The right column has port, password and Conectar on top, with the action
        // buttons below. Restaurar and Criar stretch to the 243 width of Backup because their
        // group is not resizable.
        panelInfoLayout.setHorizontalGroup(
            panelInfoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelInfoLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelInfoLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jLabel1)
                    .addComponent(jLabel2)
                    .addComponent(jLabel3)
                    .addComponent(jLabel4)
                    .addComponent(txServidor)
                    .addComponent(txPath, GroupLayout.DEFAULT_SIZE, 273, Short.MAX_VALUE)
                    .addComponent(txBancoDados)
                    .addComponent(txUser))
                .addGap(18, 18, 18)
                .addGroup(panelInfoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(panelInfoLayout.createSequentialGroup()
                        .addGroup(panelInfoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(txPorta, GroupLayout.PREFERRED_SIZE, 85, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel5))
                        .addGap(18, 18, 18)
                        .addGroup(panelInfoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel6)
                            .addGroup(panelInfoLayout.createSequentialGroup()
                                .addComponent(jPasswordField, GroupLayout.PREFERRED_SIZE, 140, GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addComponent(btConectar, GroupLayout.PREFERRED_SIZE, 243, GroupLayout.PREFERRED_SIZE))))
                    .addGroup(panelInfoLayout.createSequentialGroup()
                        .addGroup(panelInfoLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                            .addComponent(btRestaurar, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(btCriarBD, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(btBackup, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 243, GroupLayout.PREFERRED_SIZE))
                        .addGap(18, 18, 18)
                        .addComponent(btDelBD, GroupLayout.PREFERRED_SIZE, 243, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(79, Short.MAX_VALUE))
        );
        // Each field row pairs with a button row: path with Backup, database with Restaurar, and
        // user with both Criar and Deletar.
        panelInfoLayout.setVerticalGroup(
            panelInfoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelInfoLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelInfoLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(jLabel5)
                    .addComponent(jLabel6))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelInfoLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(txServidor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(txPorta, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jPasswordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btConectar))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelInfoLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(txPath, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btBackup))
                .addGap(18, 18, 18)
                .addComponent(jLabel3)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelInfoLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(txBancoDados, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btRestaurar))
                .addGap(18, 18, 18)
                .addComponent(jLabel4)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelInfoLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(txUser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btCriarBD)
                    .addComponent(btDelBD))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        txQuery.setColumns(20);
        txQuery.setLineWrap(true);
        txQuery.setRows(5);
        jScrollPaneQuery.setViewportView(txQuery);

        btExecutar.setText("Executar");
        // Stays disabled until configConexao(true), which also keeps executarSQL from running
        // while cx is null.
        btExecutar.setEnabled(false);
        btExecutar.addActionListener(this::btExecutarActionPerformed);

        GroupLayout panelRetornoLayout = new GroupLayout(panelRetorno);
        panelRetorno.setLayout(panelRetornoLayout);
        // Until the first successful query, panelRetorno is an empty area with a preferred height
        // of 243 that can grow. executarSQL swaps this layout for a BorderLayout.
        panelRetornoLayout.setHorizontalGroup(
            panelRetornoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        panelRetornoLayout.setVerticalGroup(
            panelRetornoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 243, Short.MAX_VALUE)
        );

        txStatus.setFont(new Font("Segoe UI", Font.BOLD, 14)); // NOI18N
        txStatus.setForeground(new Color(0, 204, 51));
        // This text never shows, because the constructor's configConexao(false) overwrites it
        // before the frame is made visible.
        txStatus.setText("Fulana");

        txResultado.setFont(new Font("Segoe UI", Font.BOLD, 14)); // NOI18N

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // The status row puts txResultado on the left, and an elastic gap pushes txStatus to the
        // right edge.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(panelInfo, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jScrollPaneQuery)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btExecutar)
                        .addGap(12, 12, 12))
                    .addComponent(panelRetorno, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(txResultado)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(txStatus)))
                .addContainerGap())
        );
        // The query area is fixed at 116 tall, so panelRetorno absorbs all the remaining height of
        // the maximized window.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(panelInfo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGap(18, 18, 18)
                        .addComponent(jScrollPaneQuery, GroupLayout.PREFERRED_SIZE, 116, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGap(51, 51, 51)
                        .addComponent(btExecutar)))
                .addGap(18, 18, 18)
                .addComponent(panelRetorno, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(txStatus)
                    .addComponent(txResultado))
                .addGap(19, 19, 19))
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        // Packing gives the frame a preferred size first; the constructor then maximizes it.
        pack();
    }

    /**
     * Colours applied after layout. Setting the background on txResultado has no visible effect unless
     * the label is made opaque.
     */
    private void tema() {
        this.jPanel1.setBackground(Color.BLACK);
        this.panelInfo.setBackground(Color.GRAY);
        this.panelRetorno.setBackground(Color.GRAY);
        this.txResultado.setBackground(Color.WHITE);

    }

    /**
     * Runs the whole text area as one parameterless prepared statement and shows the result as a
     * new table. Only statements that return a result set fill the table; for others executeQuery
     * raises SQLException, handled below.
     */
    private void executarSQL() {

        // No connection is opened here; the statement depends on cx being up, which the enabled
        // state of btExecutar stands for.
        Connection conn = cx.conexao;
        // Closing the statement also closes its result set, whether the query worked or not.
        try (PreparedStatement stmt = conn.prepareStatement(txQuery.getText())) {
            ResultSet rs = stmt.executeQuery();

            DefaultTableModel model = new DefaultTableModel();
            ResultSetMetaData metaData = rs.getMetaData();
            // JDBC columns are numbered from 1, so both loops below run 1..columnCount.
            int columnCount = metaData.getColumnCount();

            // Adicionar colunas à tabela
            for (int i = 1; i <= columnCount; i++) {
                // Column names are added as returned, so a join giving two "id" columns shows two
                // headers both named id.
                model.addColumn(metaData.getColumnName(i));
            }

            // Adicionar linhas à tabela
            while (rs.next()) {
                Object[] row = new Object[columnCount];
                for (int i = 1; i <= columnCount; i++) {
                    // Shifts from JDBC's 1-based index to the array's 0-based one: with 3 columns,
                    // getObject(1..3) fills row[0..2].
                    row[i - 1] = rs.getObject(i);
                }
                model.addRow(row);
            }

            JTable result = new JTable(model);
            // With auto-resize off, columns keep their natural widths, and a wide result scrolls
            // horizontally instead of being squeezed.
            result.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            JScrollPane scrollPane = new JScrollPane(result, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

            
            // A SELECT that matches nothing still returns a result set, so it shows a header-only
            // table and "0 Linhas Retornadas".
            txResultado.setText(result.getRowCount()+ " Linhas Retornadas");
            
            // Each run throws away the previous table, and the BorderLayout makes the new scroll
            // pane fill the whole panel.
            panelRetorno.removeAll();
            panelRetorno.setLayout(new BorderLayout());
            panelRetorno.add(scrollPane, BorderLayout.CENTER);
            // The panel's children changed after it was shown, so it has to be laid out and
            // repainted again, or the old contents would stay on screen.
            panelRetorno.revalidate();
            panelRetorno.repaint();
        } catch (SQLException ex) {
            // This matches the exact driver message for a statement that returned no rows. In that
            // case an info dialog is shown and the label is updated, and no error dialog.
            if (ex.getMessage().equals("Nenhum resultado foi retornado pela consulta.")) {
                JOptionPane.showMessageDialog(this, ex.getMessage());
                txResultado.setText(ex.getMessage());
                // Returning here skips the error dialog, and the table from the previous query
                // stays in panelRetorno.
                return;
            }
            // For any other error, txResultado and panelRetorno keep what they showed before.
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);

        }

    }

    //botoes////////////////////////////////////////////////////////////////////
    private void btConectarActionPerformed(ActionEvent evt) {
        // criarConexaoObj returns null after showing its validation error.
        ConexaoObjeto obj = criarConexaoObj();
        if (obj == null) {
            return;
        }

        // The previous connection is closed first; on failure the terminal stays disconnected,
        // and no dialog is shown from this method.
        if (cx != null) {
            cx.closeConexao();
            configConexao(false);
        }
        // Success is judged only by isConectado; nothing is caught here.
        cx = new ConexaoBD(obj);
        if (cx.isConectado()) {
            configConexao(true);
            // No message is shown when isConectado is false; the label keeps "Desconectado".
            JOptionPane.showMessageDialog(this, "Conectado com sucesso!");

        }

    }

    private void btExecutarActionPerformed(ActionEvent evt) {
        executarSQL();
    }

    /**
     * The admin password prompt must pass first. The admin connection is then opened with an empty
     * database name, so CREATE DATABASE runs outside the database being created, and closed after
     * it. Only once the database exists does the terminal replace its connection with one to it.
     */
    private void btCriarBDActionPerformed(ActionEvent evt) {
        // False both when the prompt is cancelled and when the text does not match.
        boolean senhaOk = senhaCorreta();
        if (senhaOk) {
            ConexaoObjeto obj = criarConexaoObj();
            if (obj == null) {
                return;
            }
            obj.setDataBase("");
            ConexaoBD admin = new ConexaoBD(obj);
            if (admin.isConectado()) {
                // Try-with-resources closes the admin connection at the end, whether CREATE
                // DATABASE works or throws.
                try ( Connection conn = admin.conexao) {
                    // The database name is read from the field at click time and appended to the
                    // statement text as typed.
                    PreparedStatement stmt = conn.prepareStatement("CREATE DATABASE " + txBancoDados.getText());
                    stmt.execute();
                    // Restores the real name, so the new cx connects to the database that was just
                    // created and not to the admin target.
                    obj.setDataBase(txBancoDados.getText());
                    if (cx != null) {
                        cx.closeConexao();
                    }
                    cx = new ConexaoBD(obj);
                    // The status follows whether the new connection came up, but the success
                    // dialog is shown in either case.
                    configConexao(cx.isConectado());
                    JOptionPane.showMessageDialog(this, "Banco de dados " + obj.getDataBase() + " criado com sucesso!");

                } catch (SQLException ex) {
                    // Because the failure happens before cx is touched, the previous connection
                    // and its status stay as they were.
                    JOptionPane.showMessageDialog(this, "Erro ao criar o banco de dados \n" + ex.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);

                }

            }
        }

    }

    private void btRestaurarActionPerformed(ActionEvent evt) {
        Operacao op = new Operacao();
        // An empty string means the chooser was cancelled, and then nothing else happens.
        String path = getPathBackup();
        if (!path.equals("")) {

            // The form is read again here, so the restore targets the database named in the fields
            // now, which may differ from the one cx is connected to.
            boolean restore = op.restore(criarConexaoObj(), path);
            if (restore) {
                JOptionPane.showMessageDialog(this, "Restauração concluído com sucesso");
            } else {
                JOptionPane.showMessageDialog(this, "Erro ao restaurar o backup", "Erro", JOptionPane.ERROR_MESSAGE);
            }

        }
    }

    /**
     * Uses the same admin prompt as database creation, then drops the database named in the field
     * through a connection opened with an empty database name.
     */
    private void btDelBDActionPerformed(ActionEvent evt) {
        boolean senhaOk = senhaCorreta();
        if (senhaOk) {
            ConexaoObjeto obj = criarConexaoObj();
            if (obj == null) {
                return;
            }
            obj.setDataBase("");
            // The terminal's own connection to that database would block the drop, so it is closed
            // and the terminal stays disconnected, whether the drop works or not.
            if (cx != null) {
                cx.closeConexao();
                configConexao(false);
            }
            // cx itself becomes the admin connection here, so the terminal is no longer tied to
            // the database being dropped.
            cx = new ConexaoBD(obj);
            if (cx.isConectado()) {

                try ( Connection conn = cx.conexao) {

                    PreparedStatement stmt = conn.prepareStatement("DROP DATABASE " + txBancoDados.getText());
                    stmt.execute();
                    // Clearing cx lets the next Conectar skip closing a connection that the try
                    // block has already closed.
                    cx = null;
                    configConexao(false);
                    JOptionPane.showMessageDialog(this, "Banco de dados " + txBancoDados.getText() + " deletado com sucesso!");
                } catch (SQLException ex) {
                    // On failure the status stays "Desconectado", and the user has to press
                    // Conectar again to get back to work.
                    JOptionPane.showMessageDialog(this, "Erro ao deletar o banco de dados \n" + ex.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);

                }
            }
        }

    }

    private void btBackupActionPerformed(ActionEvent evt) {
        String path = getPathBackup();
        if (!path.equals("")) {
            // Adds the extension when the chosen name lacks it: "dump" becomes "dump.backup", and
            // "x.backup" stays as it is.
            if (!path.contains(".backup")) {
                path += ".backup";
            }
            // As with restore, the connection details come from the current form and not from cx.
            if (new Operacao().backup(criarConexaoObj(), path)) {
                JOptionPane.showMessageDialog(this, "Backup concluída com sucesso");
            } else {
                JOptionPane.showMessageDialog(this, "Erro ao criar backup", "Erro", JOptionPane.ERROR_MESSAGE);
            }

        }

    }

    //funcoes////////////////////////////////////////////////////////////////////
    private ConexaoObjeto criarConexaoObj() {
        try {
            // validar throws on the first empty field, and the catch below turns its message into
            // the dialog the callers rely on.
            this.validar();
            ConexaoObjeto obj = new ConexaoObjeto();

            obj.setIpServidor(txServidor.getText());
            obj.setPath(txPath.getText());
            obj.setDataBase(txBancoDados.getText());
            obj.setUser(txUser.getText());
            obj.setPorta(txPorta.getText());
            // getPassword returns a char array, which becomes a String here because ConexaoObjeto
            // takes the password as text.
            obj.setSenha(new String(jPasswordField.getPassword()));
            return obj;

        } catch (Exception e) {
            // Any exception from the setters lands here too and is reported the same way, with
            // null returned.
            JOptionPane.showMessageDialog(this, e.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }

    /**
     * Checks in a fixed order and reports only the first empty field: if server and port are both
     * blank, only "Informe o servidor" is shown. Only the length is tested, so a field holding
     * just spaces passes.
     */
    private void validar() throws Exception {
        if (txServidor.getText().length() == 0) {
            throw new Exception("Informe o servidor");
        }

        if (txPorta.getText().length() == 0) {
            throw new Exception("Informe a porta");
        }

        if (new String(jPasswordField.getPassword()).length() == 0) {
            throw new Exception("Informe a senha");
        }

        if (txPath.getText().length() == 0) {
            throw new Exception("Informe o path");
        }

        if (txBancoDados.getText().length() == 0) {
            throw new Exception("Informe o banco de dados");
        }

        if (txUser.getText().length() == 0) {
            throw new Exception("Informe o user");
        }
    }

    /**
     * Only the three buttons that need a live database are toggled; Conectar, Criar and Deletar
     * are left alone.
     */
    private void configConexao(boolean status) {
        if (status) {
            txStatus.setForeground(Color.GREEN);
            txStatus.setText("Conectado");

        } else {
            txStatus.setForeground(Color.RED);
            txStatus.setText("Desconectado");
        }

        btBackup.setEnabled(status);
        btRestaurar.setEnabled(status);
        btExecutar.setEnabled(status);

    }

    /**
     * Builds its own option pane instead of using showConfirmDialog, so that a window listener can
     * put focus in the password field as soon as the dialog opens.
     */
    private boolean senhaCorreta() {
        JPanel panel = new JPanel();
        JLabel label = new JLabel("Digite a senha:");
        JPasswordField passwordField = new JPasswordField(10);

        panel.add(label);
        panel.add(passwordField);

        JOptionPane optionPane = new JOptionPane(
                panel,
                JOptionPane.PLAIN_MESSAGE,
                JOptionPane.OK_CANCEL_OPTION);

        // The dialog is modal, so setVisible below blocks until a button is pressed or the window
        // is closed.
        final JDialog dialog = optionPane.createDialog("");

        // Este listener será executado quando o diálogo for aberto
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                passwordField.requestFocus();
            }
        });

        dialog.setVisible(true);

        // Any value other than an Integer equal to OK_OPTION, such as the one left when the window
        // is closed, falls through to false.
        Object selectedValue = optionPane.getValue();

        if (selectedValue instanceof Integer && (int) selectedValue == JOptionPane.OK_OPTION) {
            char[] senhaChars = passwordField.getPassword();
            String senha = new String(senhaChars);
            // The typed text is compared with a fixed string in the code, independent of the
            // database password in the form.
            return senha.equals("<SENHA_ADMIN>");
        }

        return false;
    }

    /**
     * Shared by Backup and Restaurar, so both see the same "Salvar como" title and button even
     * when a file is being opened for restore.
     */
    private String getPathBackup() {
        JFileChooser fileChooser = new javax.swing.JFileChooser();

        // If the Desktop folder is missing, JFileChooser walks up to the nearest existing parent.
        String defaultDirectory = System.getProperty("user.home") + "/Desktop";
        File directory = new File(defaultDirectory);
        fileChooser.setCurrentDirectory(directory);

        // Only the .backup filter is offered, but a typed name can still lack the extension, which
        // is why btBackupActionPerformed adds it.
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setFileSelectionMode(javax.swing.JFileChooser.FILES_ONLY);
        FileNameExtensionFilter filtroBackup
                = new FileNameExtensionFilter("Arquivo backup (*.backup)", "backup");
        fileChooser.setFileFilter(filtroBackup);
        fileChooser.setDialogTitle("Salvar como");

        fileChooser.setApproveButtonText("Salvar");
        fileChooser.setApproveButtonToolTipText("Salvar como");

        int returnVal = fileChooser.showOpenDialog(this);
        if (returnVal == javax.swing.JFileChooser.APPROVE_OPTION) {
            return fileChooser.getSelectedFile().getAbsolutePath();

        } else {

            // Callers treat the empty string as a cancel and check for it before doing anything.
            return "";

        }
    }
}
