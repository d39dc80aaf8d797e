/*
 * Stand-in for the Computador of the maker's client framework, which no registry serves:
 * a receiving computer as the settings file describes it.
 */
package br.mp.mpf.pgr.client.to;

public class Computador {

    private final int codigo_computador;
    private final String nome_computador;
    private final String nome_orgao;
    private final String email_orgao;
    private final String url;

    public Computador(int codigo_computador, String nome_computador, String nome_orgao, String email_orgao, String url) {
        this.codigo_computador = codigo_computador;
        this.nome_computador = nome_computador;
        this.nome_orgao = nome_orgao;
        this.email_orgao = email_orgao;
        this.url = url;
    }

    public int getCodigo_computador() {
        return codigo_computador;
    }

    public String getNome_computador() {
        return nome_computador;
    }

    public String getNome_orgao() {
        return nome_orgao;
    }

    public String getEmail_orgao() {
        return email_orgao;
    }

    public String getUrl() {
        return url;
    }
}
