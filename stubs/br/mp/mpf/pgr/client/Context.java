/*
 * Stand-in for the Context of the maker's client framework, which no registry serves:
 * the case and the computer chosen for the send that is running.
 */
package br.mp.mpf.pgr.client;

import java.io.File;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class Context {

    @Inject
    private Configurador configurador;

    private String numeroCaso;
    private int numeroComputador;

    public String getNumeroCaso() {
        return numeroCaso;
    }

    public void setNumeroCaso(String numeroCaso) {
        this.numeroCaso = numeroCaso;
    }

    public int getNumeroComputador() {
        return numeroComputador;
    }

    public void setNumeroComputador(int numeroComputador) {
        this.numeroComputador = numeroComputador;
    }

    /** <pastaCasos>/<numeroCaso>/envio */
    public File getPastaEnvio() {
        return new File(new File(configurador.getPastaCasos(), numeroCaso), "envio");
    }
}
