/*
 * Stand-in for the MensagemErroBuilder of the maker's client framework, which no registry serves:
 * adds the requesting body's contact to an error message.
 */
package br.mp.mpf.pgr.client.http;

import br.mp.mpf.pgr.client.to.Computador;

public class MensagemErroBuilder {

    private final Computador computador;

    private MensagemErroBuilder(Computador computador) {
        this.computador = computador;
    }

    public static MensagemErroBuilder get(Computador computador) {
        return new MensagemErroBuilder(computador);
    }

    public void addDadosOrgaoRequisitante(StringBuilder msg) {
        msg.append("<br><br>Órgão requisitante: ").append(computador.getNome_orgao());
        msg.append("<br>E-mail: ").append(computador.getEmail_orgao());
    }
}
