/*
 * Stand-in for the NegocioException of the maker's key and file library, which no registry
 * serves: a fault whose message is meant for the user.
 */
package br.mp.mpf.asspa.client.exception;

public class NegocioException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NegocioException(String mensagem) {
        super(mensagem);
    }
}
