package br.mp.mpf.spea.simba.transmissor.http;

import br.mp.mpf.asspa.client.Arquivo;
import br.mp.mpf.pgr.client.http.MensagemErroBuilder;
import br.mp.mpf.pgr.client.to.Computador;
import br.mp.mpf.pgr.util.ViewUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class EnviarChave {

    private static final Logger log = LoggerFactory.getLogger(EnviarChave.class);

    /**
     * Sends the access request (the user's data and the public key) to the computer. When it is
     * accepted, the date of the request is kept in the key file as pedido.<codigo>.
     */
    public boolean mandaChave(ArrayList<String[]> parametros, String pathArquivoChaves, Computador computador) {
        try {
            ConexaoHttp.post(computador.getUrl() + "/chave", parametros);
        } catch (IOException e) {
            log.error("Erro ao enviar a chave ao computador " + computador.getNome_computador() + ".", e);
            StringBuilder msg = new StringBuilder("O pedido de acesso não foi aceito.<br>").append(e.getMessage());
            MensagemErroBuilder.get(computador).addDadosOrgaoRequisitante(msg);
            ViewUtil.showErrorDialog(msg.toString());
            return false;
        }

        new Arquivo(pathArquivoChaves).setConfig("pedido." + computador.getCodigo_computador(),
                new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date()));
        return true;
    }
}
