/*
 * Stand-in for the Arquivo of the maker's key and file library, which no registry serves:
 * a properties file whose entries are written to disk at once.
 */
package br.mp.mpf.asspa.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class Arquivo {

    private final File arquivo;

    public Arquivo(String caminho) {
        this(new File(caminho));
    }

    public Arquivo(File arquivo) {
        this.arquivo = arquivo;
    }

    /** Null when the entry or the file is missing. */
    public String getConfig(String chave) {
        return ler().getProperty(chave);
    }

    public void setConfig(String chave, String valor) {
        Properties propriedades = ler();
        propriedades.setProperty(chave, valor);
        try (OutputStream out = new FileOutputStream(arquivo)) {
            propriedades.store(out, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Appends a line to the file. */
    public void escreve(String texto) {
        try {
            Files.write(arquivo.toPath(), (texto + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Each write already went to disk, so nothing is left open here. */
    public void fecha() {
    }

    /** The names of the folder's sub-folders (or of all its entries), sorted; empty when it is missing. */
    public static List<String> listar(String pasta, boolean somentePastas) {
        List<String> nomes = new ArrayList<>();
        File[] itens = new File(pasta).listFiles();
        if (itens != null) {
            for (File item : itens) {
                if (!somentePastas || item.isDirectory()) {
                    nomes.add(item.getName());
                }
            }
        }
        Collections.sort(nomes);
        return nomes;
    }

    private Properties ler() {
        Properties propriedades = new Properties();
        if (arquivo.isFile()) {
            try (InputStream in = new FileInputStream(arquivo)) {
                propriedades.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return propriedades;
    }
}
