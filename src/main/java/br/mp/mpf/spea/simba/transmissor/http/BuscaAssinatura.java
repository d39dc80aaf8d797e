package br.mp.mpf.spea.simba.transmissor.http;

import br.mp.mpf.pgr.client.to.Computador;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class BuscaAssinatura {

    /** The computer's signature of the key, or empty text while the key is not authorised. */
    public String buscaAssinatura(String chavePublica, Computador computador) throws IOException {
        List<String[]> parametros = new ArrayList<>();
        parametros.add(new String[]{"chavePublica", chavePublica});
        return ConexaoHttp.post(computador.getUrl() + "/assinatura", parametros).trim();
    }
}
