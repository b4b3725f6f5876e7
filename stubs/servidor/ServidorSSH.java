package servidor;

import java.nio.file.Paths;
import java.util.Collections;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.keyboard.UserAuthKeyboardInteractiveFactory;
import org.apache.sshd.server.auth.password.UserAuthPasswordFactory;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;

/**
 * Substituto do servidor SSH, sobre o Apache MINA SSHD, para testes e para
 * a demonstração: escuta em localhost (porta 2225), aceita só o usuário
 * "user" com a senha "pass" e executa cada comando com /bin/sh -c nesta
 * máquina, com a chave de host em target/chave-do-servidor. Oferece
 * autenticação por senha, ou keyboard-interactive (um prompt "Password:")
 * quando recebe o argumento "keyboard-interactive".
 */
public class ServidorSSH {

    public static SshServer iniciar(int porta, boolean teclado) throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("localhost");
        sshd.setPort(porta);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(
                Paths.get("target", "chave-do-servidor")));
        sshd.setPasswordAuthenticator((usuario, senha, sessao)
                -> "user".equals(usuario) && "pass".equals(senha));
        sshd.setUserAuthFactories(Collections.singletonList(teclado
                ? UserAuthKeyboardInteractiveFactory.INSTANCE
                : UserAuthPasswordFactory.INSTANCE));
        sshd.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
        sshd.start();
        return sshd;
    }

    public static void main(String[] args) throws Exception {
        iniciar(2225, args.length > 0 && args[0].equals("keyboard-interactive"));
        System.out.println("SERVIDOR SSH EM localhost:2225");
        Thread.currentThread().join();
    }
}
