package br.pro.leandrocosta.lssh.exceptions;

/**
 * Classe de exceção para execução do SSH.
 */
public class SSHException extends Exception {

    public SSHException(){
        
    }
    public SSHException(String msg) {
        super(msg);
    }
}
