/*
 * Integration tests for the SSH client class, run against in-process Apache MINA SSHD servers from
 * ServidorSSH on this machine. Before any test, user.home is pointed at a fresh temporary
 * directory with an empty .ssh folder, so the only host keys the client will accept are the lines
 * that conhecido appends to known_hosts. The tests cover connecting and the ways it can fail,
 * capturing output as a string, a stream or a writer, long and multibyte output, stderr,
 * keyboard-interactive login through a Swing dialog, and the demo main. One shared server on port
 * 2225 serves most tests and is stopped after the last one.
 */
package br.pro.leandrocosta.lssh;

import br.pro.leandrocosta.lssh.exceptions.SSHException;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import servidor.ServidorSSH;

import static org.junit.Assert.*;

public class SSHTest {

    private static SshServer servidor;

    @BeforeClass
    public static void iniciar() throws Exception {
        Path casa = Files.createTempDirectory("casa");
        Files.createDirectory(casa.resolve(".ssh"));
        // This must run before conhecido, which reads user.home to find known_hosts.
        System.setProperty("user.home", casa.toString());
        servidor = conhecido(ServidorSSH.iniciar(2225, false));
    }

    /** Põe a chave de host do servidor em ~/.ssh/known_hosts. */
    private static SshServer conhecido(SshServer s) throws Exception {
        // The "[host]:port key" form ties the trusted key to this exact port, so a server on
        // another port stays unknown until its own line is appended, even though every server
        // loads its host key from the same file.
        String linha = "[localhost]:" + s.getPort() + " " + PublicKeyEntry.toString(
                s.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()) + "\n";
        // APPEND keeps the lines written for earlier servers.
        Files.write(Paths.get(System.getProperty("user.home"), ".ssh", "known_hosts"),
                linha.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return s;
    }

    @AfterClass
    public static void parar() throws Exception {
        servidor.stop();
    }

    private static SSH ssh() {
        return new SSH("localhost", "user", "pass", 2225);
    }

    /**
     * Passes only if conectar throws SSHException and the object then reports that it is not
     * connected.
     */
    private static void falha(SSH ssh) {
        try {
            ssh.conectar();
            fail("esperava SSHException");
        } catch (SSHException ex) {
            assertFalse(ssh.isConectado());
        }
    }

    /**
     * Port 0 makes the OS pick a free port, and try-with-resources closes the socket, so nothing
     * is listening there afterwards.
     */
    private static int portaLivre() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void conecta() throws Exception {
        SSH ssh = ssh();
        assertTrue(ssh.conectar().isConectado());
        ssh.desconectar();
        assertFalse(ssh.isConectado());
        // A wrong password fails authentication.
        falha(new SSH("localhost", "user", "errada", 2225));
        // A port with no server fails the connection.
        falha(new SSH("localhost", "user", "pass", portaLivre()));
        int porta = portaLivre();
        SshServer outro = ServidorSSH.iniciar(porta, false);
        try {
            // The check fails because known_hosts has no line for this port yet.
            falha(new SSH("localhost", "user", "pass", porta)); // chave desconhecida
            conhecido(outro);
            assertTrue(new SSH("localhost", "user", "pass", porta).conectar().isConectado());
        } finally {
            outro.stop();
        }
    }

    @Test
    public void executa() throws Exception {
        SSH ssh = ssh();
        // execute is called without conectar first, and two calls on one object return separate
        // outputs.
        assertEquals("um\ndois\n", ssh.execute("echo um; echo dois"));
        assertEquals("tres\n", ssh.execute("echo tres"));
        ssh.desconectar();
    }

    @Test
    public void executaEmStreamEWriter() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        StringWriter writer = new StringWriter();
        SSH ssh = ssh();
        ssh.execute("echo um; echo dois", bytes);
        ssh.execute("echo tres; echo quatro", writer);
        ssh.desconectar();
        assertEquals("um\ndois\n", bytes.toString("UTF-8"));
        assertEquals("tres\nquatro\n", writer.toString());
    }

    @Test
    public void saidaLongaVemInteira() throws Exception {
        StringBuilder esperado = new StringBuilder();
        // The expected text is 1 to 3000, one per line, which is what seq prints. Repeating it 200
        // times on one connection checks that no run loses its tail.
        for (int i = 1; i <= 3000; i++) {
            esperado.append(i).append('\n');
        }
        SSH ssh = ssh();
        for (int i = 0; i < 200; i++) {
            assertEquals(esperado.toString(), ssh.execute("seq 1 3000"));
        }
        ssh.desconectar();
    }

    @Test
    public void caracteresMultibyteInteiros() throws Exception {
        StringBuilder esperado = new StringBuilder();
        for (int i = 0; i < 3000; i++) {
            esperado.append("x\u00e7\u00e3o ");
        }
        SSH ssh = ssh();
        String saida = ssh.execute("printf 'x\\303\\247\\303\\243o %.0s' $(seq 1 3000)");
        ssh.desconectar();
        assertTrue(esperado.toString().equals(saida));
    }

    @Test
    public void stderrDeCadaComando() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream capturado = new ByteArrayOutputStream();
        // With autoflush on, the text reaches the buffer without an explicit flush. The finally
        // restores the real stderr even if a command throws.
        System.setErr(new PrintStream(capturado, true));
        try {
            SSH ssh = ssh();
            ssh.execute("echo err1 >&2");
            ssh.execute("echo err2 >&2");
            ssh.desconectar();
        } finally {
            System.setErr(err);
        }
        assertEquals("err1\nerr2\n", capturado.toString());
    }

    /** Põe "pass" no diálogo do SSHUserInfo assim que ele aparece e aperta o botão dado. */
    private static void responder(final int botao) {
        // Polls every 300 ms and handles only the first showing JDialog, then ends. The extra 300
        // ms wait lets the dialog lay out. The fields are filled and the button clicked on the
        // event thread through invokeLater.
        new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(300);
                    for (Window w : Window.getWindows()) {
                        if (w instanceof JDialog && w.isShowing()) {
                            Thread.sleep(300);
                            SwingUtilities.invokeLater(() -> {
                                List<AbstractButton> botoes = new ArrayList<>();
                                preencher(w, botoes);
                                botoes.get(botao).doClick();
                            });
                            return;
                        }
                    }
                }
            } catch (InterruptedException ex) {
            }
        }).start();
    }

    /**
     * Depth-first, so the button indices follow component order. Buttons are collected and not
     * searched inside, because the AbstractButton check comes before the Container one.
     */
    private static void preencher(Container c, List<AbstractButton> botoes) {
        for (Component filho : c.getComponents()) {
            if (filho instanceof JPasswordField) {
                ((JPasswordField) filho).setText("pass");
            } else if (filho instanceof AbstractButton) {
                botoes.add((AbstractButton) filho);
            } else if (filho instanceof Container) {
                preencher((Container) filho, botoes);
            }
        }
    }

    @Test
    public void dialogoKeyboardInteractive() throws Exception {
        int porta = portaLivre();
        SshServer teclado = conhecido(ServidorSSH.iniciar(porta, true));
        try {
            // The server offers only keyboard-interactive, so this password is not used. The
            // dialog supplies "pass".
            SSH ssh = new SSH("localhost", "user", "ignorada", porta);
            responder(0); // OK
            assertEquals("ok\n", ssh.execute("echo ok"));
            ssh.desconectar();
            responder(1); // Cancelar
            // Reuses the same object after desconectar. Cancelling the dialog must make conectar
            // throw.
            falha(ssh);
        } finally {
            teclado.stop();
        }
    }

    @Test
    public void demonstracao() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream capturado = new ByteArrayOutputStream();
        System.setOut(new PrintStream(capturado, true));
        try {
            // With DEBUG off, the connection trace must not be printed.
            SSH.main(new String[0]);
            assertFalse(capturado.toString().contains("CONECTANDO A:"));
            SSH.DEBUG = true;
            SSH.main(new String[0]);
        } finally {
            // DEBUG is static, so it is reset to keep other tests from printing traces.
            SSH.DEBUG = false;
            System.setOut(out);
        }
        String saida = capturado.toString();
        // "Mem:" comes from free -m run on the server, so this test needs free installed.
        for (String trecho : new String[]{"SYSTEM \n", "MEMORY \n", "Mem:", "TERMINEI",
            "CONECTANDO A: localhost:2225", "EXECUTANDO COMANDO:free -m"}) {
            assertTrue(trecho, saida.contains(trecho));
        }
    }
}
