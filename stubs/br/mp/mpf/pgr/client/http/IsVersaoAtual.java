/*
 * Stand-in for the IsVersaoAtual of the maker's client framework, which no registry serves:
 * asks the server of servidor.url for the current version of a program.
 */
package br.mp.mpf.pgr.client.http;

import br.mp.mpf.pgr.client.Configurador;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class IsVersaoAtual {

    private static final Logger log = LoggerFactory.getLogger(IsVersaoAtual.class);

    @Inject
    private Configurador configurador;

    /**
     * This program's own version. An unreachable server is logged and counts as current, so a
     * network fault does not end the program.
     */
    public boolean isAtual() {
        try {
            return isAtual(configurador.getVersao(), configurador.getCodigoPrograma(), false);
        } catch (IOException e) {
            log.error("Impossível verificar a versão do programa no servidor.", e);
            return true;
        }
    }

    /**
     * True when versao is not older than the one the server gives for codigoPrograma. The
     * stand-in shows no warning itself (exibeAviso): its callers pass false and warn on their own.
     */
    public boolean isAtual(String versao, String codigoPrograma, boolean exibeAviso) throws IOException {
        String versaoServidor = consultar("versao", codigoPrograma).trim();
        log.debug("Versão de {}: local {}, servidor {}", codigoPrograma, versao, versaoServidor);
        return comparaVersoes(versao, versaoServidor) >= 0;
    }

    /** GET <servidor.url>/<recurso>?programa=<codigoPrograma>, the answer as text. */
    public String consultar(String recurso, String codigoPrograma) throws IOException {
        URL url = new URL(configurador.getUrlServidor() + "/" + recurso + "?programa=" + URLEncoder.encode(codigoPrograma, "UTF-8"));
        HttpURLConnection conexao = (HttpURLConnection) url.openConnection();
        conexao.setConnectTimeout(5000);
        conexao.setReadTimeout(15000);
        if (conexao.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("Servidor respondeu " + conexao.getResponseCode() + " para " + url);
        }
        try (InputStream in = conexao.getInputStream()) {
            ByteArrayOutputStream resposta = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1;) {
                resposta.write(buffer, 0, n);
            }
            return resposta.toString("UTF-8");
        }
    }

    /** Compares dotted versions number by number: "3.10" is newer than "3.9". */
    static int comparaVersoes(String a, String b) {
        String[] partesA = a.trim().split("\\.");
        String[] partesB = b.trim().split("\\.");
        for (int i = 0; i < Math.max(partesA.length, partesB.length); i++) {
            int x = i < partesA.length ? Integer.parseInt(partesA[i]) : 0;
            int y = i < partesB.length ? Integer.parseInt(partesB[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }
}
