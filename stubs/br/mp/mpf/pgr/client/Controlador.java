/*
 * Stand-in for the Controlador of the maker's client framework, which no registry serves:
 * the computers of the settings file and the server's notices.
 */
package br.mp.mpf.pgr.client;

import br.mp.mpf.pgr.client.http.IsVersaoAtual;
import br.mp.mpf.pgr.client.to.Computador;
import br.mp.mpf.pgr.util.ViewUtil;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Controlador {

    private static final Logger log = LoggerFactory.getLogger(Controlador.class);

    @Inject
    private Configurador configuradorBase;

    @Inject
    private IsVersaoAtual versaoAtual;

    public List<Computador> getComputadores() {
        return configuradorBase.getComputadores();
    }

    /** Null when no computer has this code. */
    public Computador getComputador(int codigo) {
        for (Computador computador : getComputadores()) {
            if (computador.getCodigo_computador() == codigo) {
                return computador;
            }
        }
        return null;
    }

    /** Each line of the server's notices for this program as an info dialog. */
    public void exibeMensagens() {
        try {
            String mensagens = versaoAtual.consultar("mensagens", configuradorBase.getCodigoPrograma());
            for (String mensagem : mensagens.split("\r?\n")) {
                if (!mensagem.trim().isEmpty()) {
                    ViewUtil.showInfoDialog(mensagem);
                }
            }
        } catch (IOException e) {
            log.error("Não foi possível buscar as mensagens do servidor.", e);
        }
    }
}
