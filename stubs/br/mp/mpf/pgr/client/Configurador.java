/*
 * Stand-in for the Configurador of the maker's client framework, which no registry serves.
 * Reads the program's settings file (configuracao.properties on the classpath).
 */
package br.mp.mpf.pgr.client;

import br.mp.mpf.pgr.client.to.Computador;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public abstract class Configurador {

    public static final String ARQUIVO_CONFIGURACAO = "/configuracao.properties";

    private Properties configuracao;

    public abstract String getVersao();

    public abstract String getCodigoPrograma();

    public abstract String getNomePrograma();

    public abstract String getSplashScreenImagePath();

    public File getPastaDadosValidador() {
        return new File(System.getProperty("user.home"), "dadosValidador");
    }

    public File getPastaCasos() {
        return new File(getPastaDadosValidador(), "casos");
    }

    /** Null when the settings file has no such entry. */
    public String getTextoAmbiente() {
        return getConfiguracao().getProperty("textoAmbiente");
    }

    public String getVersaoArquivoCertificados() {
        return getConfiguracao().getProperty("versaoArquivoCertificados");
    }

    public String getUrlServidor() {
        return getConfiguracao().getProperty("servidor.url");
    }

    /** The computers computador.1, computador.2, ... up to the first number that is missing. */
    public List<Computador> getComputadores() {
        List<Computador> computadores = new ArrayList<>();
        Properties p = getConfiguracao();
        for (int n = 1; p.getProperty("computador." + n + ".url") != null; n++) {
            String prefixo = "computador." + n + ".";
            computadores.add(new Computador(n, p.getProperty(prefixo + "nome"), p.getProperty(prefixo + "orgao"),
                    p.getProperty(prefixo + "email"), p.getProperty(prefixo + "url")));
        }
        return computadores;
    }

    private synchronized Properties getConfiguracao() {
        if (configuracao == null) {
            configuracao = lerConfiguracao();
        }
        return configuracao;
    }

    public static Properties lerConfiguracao() {
        Properties p = new Properties();
        try (InputStream in = Configurador.class.getResourceAsStream(ARQUIVO_CONFIGURACAO)) {
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("Arquivo de configuração " + ARQUIVO_CONFIGURACAO + " não encontrado.", e);
        }
        return p;
    }
}
