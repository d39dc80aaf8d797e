package br.mp.mpf.spea.simba.transmissor;

import br.mp.mpf.asspa.client.Arquivo;
import br.mp.mpf.asspa.client.exception.NegocioException;
import br.mp.mpf.pgr.util.StringUtil;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class VerificarVersaoValidador {

    @Inject
    private ControladorTransmissor controlador;

    /**
     * Whether the validator version that made the case, read from its .zip.hash file, is current
     * on the server. A hash file that does not name that version gives a NegocioException.
     */
    public boolean verificar(String caso) throws IOException {
        String versaoValidador = new Arquivo(new File(controlador.getPastaEnvio(caso), caso + ".zip.hash")).getConfig("versaoValidador");

        if (StringUtil.isEmpty(versaoValidador)) {
            throw new NegocioException("O atendimento " + caso + " não informa a versão do Validador que o gerou.<br>"
                    + "Valide o atendimento novamente e depois envie.");
        }

        return controlador.isVersaoValidador(versaoValidador);
    }
}
