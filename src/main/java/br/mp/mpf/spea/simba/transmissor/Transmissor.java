package br.mp.mpf.spea.simba.transmissor;

import br.mp.mpf.pgr.client.Configurador;
import br.mp.mpf.pgr.client.ui.frmEntrada;

import java.io.File;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import telas.frmPrincipal;

/**
 * Starts the program: an optional first argument is the data folder of the validator.
 */
public class Transmissor {

    public static void main(String[] args) {
        ConfiguradorTransmissor configurador = new ConfiguradorTransmissor();
        if (args.length > 0) {
            configurador.setPastaDadosValidador(new File(args[0]));
        }

        frmEntrada entrada = new frmEntrada(configurador.getSplashScreenImagePath(), configurador.getNomePrograma());
        entrada.setVisible(true);

        AnnotationConfigApplicationContext app = criaContexto(configurador);

        entrada.dispose();
        app.getBean(frmPrincipal.class).setVisible(true);
    }

    /**
     * The Spring context of the program's packages and of the client libraries, with the given
     * Configurador as its Configurador bean.
     */
    public static AnnotationConfigApplicationContext criaContexto(Configurador configurador) {
        AnnotationConfigApplicationContext app = new AnnotationConfigApplicationContext();
        app.registerBean(Configurador.class, () -> configurador);
        app.scan("telas", "br.mp.mpf.spea", "br.mp.mpf.pgr", "br.mp.mpf.asspa");
        app.refresh();
        return app;
    }
}
