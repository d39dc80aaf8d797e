/*
 * Stand-in for the Config of the maker's client framework, which no registry serves: the user's
 * settings, kept in a properties file in the user's home folder.
 */
package br.mp.mpf.pgr.util;

import br.mp.mpf.asspa.client.Arquivo;

import java.io.File;

import org.springframework.stereotype.Component;

@Component
public class Config {

    private final Arquivo arquivo = new Arquivo(new File(System.getProperty("user.home"), ".transmissor.properties"));

    public String get(String chave) {
        return arquivo.getConfig(chave);
    }

    public void set(String chave, String valor) {
        arquivo.setConfig(chave, valor);
    }
}
