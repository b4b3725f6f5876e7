/*
 * Wraps a JSch session to run commands on a remote host over SSH and return their standard output.
 * conectar opens one shared session, checks the server key against the user's known_hosts file,
 * and answers password and keyboard-interactive prompts through the nested SSHUserInfo. Each
 * execute overload connects on demand, so calling conectar first is optional. The String and
 * OutputStream overloads delegate to the Writer overload, which opens one exec channel per
 * command. After desconectar, the next execute reconnects.
 */
package br.pro.leandrocosta.lssh;

import br.pro.leandrocosta.lssh.exceptions.SSHException;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Classe responsável por gerenciar a conexão e execução de comandos em um 
 * servidor remoto através do protocolo SSH.
 *
 */
public class SSH {

    /**
     * Static switch shared by all instances; when true, connection steps, each command and each
     * chunk of output are echoed to standard output.
     */
    public static boolean DEBUG = false;
    private String host, usuario, senha;
    private int porta;
    /**
     * Reused for every connection, so each conectar call loads known_hosts into this same instance
     * again.
     */
    JSch jsch = new JSch();
    /**
     * Null until the first conectar, and replaced by a new session whenever the previous one is no
     * longer connected.
     */
    private Session session;

    public SSH(String host, String usuario, String senha) {
        this(host, usuario, senha, 22);
    }

    public SSH(String host, String usuario, String senha, int porta) {
        this.host = host;
        this.usuario = usuario;
        this.senha = senha;
        this.porta = porta;
    }

    /**
     * Returns this so calls can be chained. When already connected it only prints the debug lines.
     * Any JSchException, such as a rejected host key or refused credentials, is rethrown as
     * SSHException carrying only its message.
     */
    public SSH conectar() throws SSHException {
        try {
            if (DEBUG) {
                System.out.println("CONECTANDO A: " + host + ":" + porta);
            }
            if (!isConectado()) {
                // The known_hosts file lets JSch verify the server key; a key not found there goes
                // to promptYesNo, which refuses it.
                jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
                session = jsch.getSession(usuario, host, porta);
                session.setUserInfo(new SSHUserInfo(usuario, senha));
                session.connect();
            }
            if (DEBUG) {
                System.out.println("CONEXAO OK");
            }
        } catch (JSchException ex) {
            throw new SSHException(ex.getMessage());
        }
        return this;
    }

    /**
     * Does nothing when no session exists yet or it has already dropped.
     */
    public void desconectar() {
        if (isConectado()) {
            session.disconnect();
        }
    }

    public boolean isConectado() {
        return (session != null && session.isConnected());
    }

    /**
     * Buffers the whole output in memory. Stderr is not included, because the Writer overload
     * sends it to System.err.
     */
    public String execute(String cmd) throws SSHException {
        StringWriter out = new StringWriter();
        execute(cmd, out);
        return out.getBuffer().toString();
    }

    public void execute(String cmd, OutputStream out) throws SSHException {
        // The writer uses the platform default charset. Flushing after the delegate returns pushes
        // any buffered characters into out, and out is not closed here.
        Writer writer = new OutputStreamWriter(out);
        execute(cmd, writer);
        try {
            writer.flush();
        } catch (IOException ex) {
            throw new SSHException(ex.getMessage());
        }
    }

    /**
     * Opens a fresh exec channel for each command. The channel is disconnected on every exit path,
     * and out receives only standard output; it is neither flushed nor closed.
     */
    public void execute(String cmd, Writer out) throws SSHException {
        if (!isConectado()) {
            conectar();
        }
        if (DEBUG) {
            System.out.println("EXECUTANDO COMANDO:" + cmd);
        }
        InputStream in = null;
        Channel channel = null;
        try {
            channel = session.openChannel("exec");
            ((ChannelExec) channel).setCommand(cmd);

            // With no stdin attached, the remote command reads no input. Stderr goes to
            // System.err, and the true flag keeps that stream open when the channel ends.
            channel.setInputStream(null);
            ((ChannelExec) channel).setErrStream(System.err, true);

            in = channel.getInputStream();
            // The stream is taken before channel.connect(), so output from the very start of the
            // command is captured; it is decoded with the default charset.
            Reader leitor = new InputStreamReader(in);
            channel.connect();

            // Output is copied in chunks of up to 1024 chars; for example, 2500 ready chars are
            // written as 1024, 1024 and 452.
            char[] tmp = new char[1024];
            // Polls without blocking: it drains whatever is ready, then repeats until the channel
            // has closed and nothing remains, so output arriving just before the close is kept.
            while (true) {
                while (leitor.ready()) {
                    int i = leitor.read(tmp, 0, tmp.length);
                    // A negative count means end of stream, so the inner loop stops and the outer
                    // check decides whether to finish.
                    if (i < 0) {
                        break;
                    }
                    out.write(new String(tmp, 0, i));
                    if (DEBUG) {
                        System.out.println("#" + new String(tmp, 0, i));
                    }

                }
                if (channel.isClosed() && !leitor.ready()) {
                    break;
                }
            }
        } catch (IOException ex) {
            throw new SSHException(ex.getMessage());
        } catch (JSchException ex) {
            throw new SSHException(ex.getMessage());
        } finally {
            // Runs even when reading fails, releasing the channel while leaving the session open
            // for the next command.
            if (channel != null) {
                channel.disconnect();
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                throw new SSHException(ex.getMessage());
            }
        }
    }

    /**
     * Classe utilitária para execução do protocolo SSH.
     */
    public static class SSHUserInfo implements UserInfo, UIKeyboardInteractive {

        String user, passwd;

        public SSHUserInfo(String user, String passwd) {
            this.user = user;
            this.passwd = passwd;
        }

        @Override
        public String getPassword() {
            return passwd;
        }

        // Recusa chave de host que não esteja em ~/.ssh/known_hosts.
        @Override
        public boolean promptYesNo(String message) {
            return false;
        }

        @Override
        public String getPassphrase() {
            return null;
        }

        @Override
        public boolean promptPassphrase(String message) {
            return true;
        }

        @Override
        public boolean promptPassword(String message) {
            // Returning true lets JSch proceed to call getPassword.
            return true;
        }

        @Override
        public void showMessage(String s) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
        private java.awt.Container panel;
        final java.awt.GridBagConstraints gbc
                = new java.awt.GridBagConstraints(0, 0, 1, 1, 1, 1,
                        java.awt.GridBagConstraints.NORTHWEST,
                        java.awt.GridBagConstraints.NONE,
                        new java.awt.Insets(0, 0, 0, 0), 0, 0);

        /**
         * Shows a modal Swing dialog, so it needs a graphical environment. The instruction sits on
         * the first row, then one label and one field per prompt; prompt and echo are indexed
         * together. Returns the answers in prompt order, or null when the dialog is cancelled or
         * closed.
         */
        @Override
        public String[] promptKeyboardInteractive(String destination,
                String name,
                String instruction,
                String[] prompt,
                boolean[] echo) {
            panel = new javax.swing.JPanel();
            panel.setLayout(new java.awt.GridBagLayout());

            gbc.weightx = 1.0;
            // REMAINDER lets the instruction span the whole row; RELATIVE below puts each prompt
            // label in the next-to-last cell, leaving its field last in the row.
            gbc.gridwidth = java.awt.GridBagConstraints.REMAINDER;
            gbc.gridx = 0;
            panel.add(new javax.swing.JLabel(instruction), gbc);
            gbc.gridy++;

            gbc.gridwidth = java.awt.GridBagConstraints.RELATIVE;

            javax.swing.JTextField[] texts = new javax.swing.JTextField[prompt.length];
            for (int i = 0; i < prompt.length; i++) {
                gbc.fill = java.awt.GridBagConstraints.NONE;
                gbc.gridx = 0;
                gbc.weightx = 1;
                panel.add(new javax.swing.JLabel(prompt[i]), gbc);

                gbc.gridx = 1;
                gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
                gbc.weighty = 1;
                // When echo is false the answer is secret, so a JPasswordField masks the typed
                // characters.
                if (echo[i]) {
                    texts[i] = new javax.swing.JTextField(20);
                } else {
                    texts[i] = new javax.swing.JPasswordField(20);
                }
                panel.add(texts[i], gbc);
                gbc.gridy++;
            }

            if (javax.swing.JOptionPane.showConfirmDialog(null, panel,
                    destination + ": " + name,
                    javax.swing.JOptionPane.OK_CANCEL_OPTION,
                    javax.swing.JOptionPane.QUESTION_MESSAGE)
                    == javax.swing.JOptionPane.OK_OPTION) {
                String[] response = new String[prompt.length];
                for (int i = 0; i < prompt.length; i++) {
                    response[i] = texts[i].getText();
                }
                return response;
            } else {
                return null;  // cancel
            }
        }
    }

    /**
     * Demo that runs two commands over one session, connecting implicitly on the first execute,
     * then disconnects.
     */
    public static void main(String[] args) throws SSHException {
        System.out.println("INICIANDO A BAGAÇA");
        SSH ssh = new SSH("localhost", "user", "pass", 2225);
        System.out.println("====================================================");
        System.out.println("SYSTEM \n" + ssh.execute("w"));
        System.out.println("====================================================");
        System.out.println("MEMORY \n" + ssh.execute("free -m"));
        System.out.println("====================================================");
        ssh.desconectar();
        System.out.println("TERMINEI");
    }
}
