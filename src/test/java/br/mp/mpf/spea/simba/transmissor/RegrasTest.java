/*
 * Checks the rules that the two job tests depend on, calling the controller, the key data command
 * and the access form directly instead of through the main window. Each test builds what it needs
 * with the inherited helpers: case folders from caso, key files from novaChave, and access
 * requests from pedido. It then reads the outcome from return values, from the dialog texts
 * collected in dialogos, and from the key file or the case folder on disk. Tests that stop the
 * server restart it in a finally block, so later tests find it running.
 */
package br.mp.mpf.spea.simba.transmissor;

import static org.junit.Assert.*;

import br.mp.mpf.asspa.client.Arquivo;
import br.mp.mpf.asspa.client.Certificado;
import br.mp.mpf.asspa.client.Simetrica;
import br.mp.mpf.asspa.client.exception.NegocioException;
import br.mp.mpf.pgr.client.Context;
import br.mp.mpf.pgr.client.domain.TipoInstituicao;
import br.mp.mpf.pgr.util.progress.ProgressConsumer;
import br.mp.mpf.spea.simba.cmd.GetDadosUsuarioChavesAsbCmd;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.JTextField;

import org.junit.Test;

import telas.frmDadosUsuario;

/**
 * The rules that the jobs rest on, in the controller, the key file command and the access form.
 */
public class RegrasTest extends Ambiente {

    /**
     * Progress sink that does nothing, for sends made straight through the controller with no
     * window to show progress in.
     */
    private static final ProgressConsumer SEM_PROGRESSO = new ProgressConsumer() {
        @Override
        public void init(int minValue, int maxValue, int startValue) {
        }

        @Override
        public void step(int amount) {
        }
    };

    @Test
    public void estadoDoCasoSegueZipHashEEnvios() throws Exception {
        // An empty hash entry marks the case as not yet validated, but the case can still be sent;
        // a case number with no folder, as on the next lines, cannot be sent.
        caso("111-2026", "hash=\nversaoValidador=2.0.0\n", false);
        assertFalse(controlador.isCasoValidado("111-2026"));
        assertTrue(controlador.getProps("111-2026").contains("ainda não passaram pelo validador"));
        assertTrue(controlador.podeEnviar("111-2026"));
        assertFalse(controlador.podeEnviar("000-0000"));

        // The three flags for case 123-2026 are asserted as true, true, false, and they go with
        // the "already sent" text checked next.
        assertArrayEquals(new boolean[]{true, true, false}, controlador.getPropsBoolean("123-2026"));
        assertTrue(controlador.getProps("123-2026").contains("já foram enviados anteriormente"));
        // Case folders without a hyphen are left out of the case list.
        assertFalse(controlador.getListaCasos().contains("semhifen"));
    }

    @Test(expected = NegocioException.class)
    public void casoSemVersaoDoValidadorNaoEEnviado() throws Exception {
        // The case has a hash but no versaoValidador entry, so verificar must throw
        // NegocioException instead of letting the case be sent.
        caso("222-2026", "hash=abc\n", false);
        app.getBean(VerificarVersaoValidador.class).verificar("222-2026");
    }

    @Test
    public void envioRecusadoSemAssinaturaDoComputadorOuSemHash() throws Exception {
        Certificado chaves = novaChave(TipoInstituicao.TIPO_BANCO);
        Context context = app.getBean(Context.class);
        context.setNumeroCaso("456-2026");
        controlador.setCertCliente(chaves);
        // The new key has no signature from computer 1, so the send is refused with the permission
        // dialog.
        assertFalse(controlador.enviarCaso(controlador.getComputador(1), SEM_PROGRESSO));
        assertTrue(dialogo("Não existe  no arquivo de chaves permissão para transmitir para o computador Local 1"));

        // Once computer 1 has signed the key, the only remaining cause of failure is the empty
        // hash of case 333-2026.
        assertTrue(controlador.enviarChave(pedido(chaves), chaves.getPathArquivo(), 1));
        chaves.setAssinatura(1, controlador.buscaAssinatura(publica(chaves), 1));
        File envio = caso("333-2026", "hash=\nversaoValidador=2.0.0\n", false);
        context.setNumeroCaso("333-2026");
        assertFalse(controlador.enviarCaso(controlador.getComputador(1), SEM_PROGRESSO));
        assertTrue(dialogo("Problema ao ler atendimento"));
        // A refusal before transmission writes neither a falhas file nor an envios file in the
        // case's send folder.
        assertFalse(new File(envio, "falhas").exists());
        assertFalse(new File(envio, "envios").exists());
    }

    @Test
    public void formularioDeAcessoRecusaDadosInvalidosSemGravar() throws Exception {
        Certificado corretora = novaChave(TipoInstituicao.TIPO_CORRETORA);
        frmDadosUsuario form = app.getBean(frmDadosUsuario.class);
        form.init(publica(corretora), corretora, 1);
        // Under the CPF check-digit rule, 529982247 must end in 25, and CNPJ 112223330001 must end
        // in 81, so -24 and -80 fail here.
        preenche(form, "529.982.247-24", "outro@banco.example", "000", "11.222.333/0001-80");
        botao(form, "Enviar chave").doClick();

        assertTrue(dialogo("O CPF informado não é válido"));
        assertTrue(dialogo("O campo e-mail e confirmação não estão corretos"));
        assertTrue(dialogo("O CNPJ da institução está inválido"));
        assertTrue(dialogo("O Número do banco não pode ser zero"));

        // Clears the first round's dialogs so that the second round's messages are checked on
        // their own.
        dialogos.clear();
        // Same as the first round, but with valid CPF, CNPJ and bank values, so their messages
        // must not reappear; only the e-mail confirmation and the now empty telephone are
        // rejected.
        preenche(form, "529.982.247-25", "outro@banco.example", "001", "11.222.333/0001-81");
        ((JTextField) campo(form, "telefone_usuario")).setText("");
        botao(form, "Enviar chave").doClick();
        assertTrue(dialogo("O campo e-mail e confirmação não estão corretos"));
        assertTrue(dialogo("O Número do telefone é obrigatório"));
        assertFalse(dialogo("CPF") || dialogo("CNPJ") || dialogo("Número do banco"));
        // A rejected form writes no CPF entry to the key file.
        assertNull(new Arquivo(corretora.getPathArquivo()).getConfig("CPF"));
        form.dispose();
    }

    @Test
    public void pedidoDeAcessoIncompletoOuSemServidorNaoEGuardado() throws Exception {
        Certificado chaves = novaChave(TipoInstituicao.TIPO_BANCO);
        ArrayList<String[]> semCpf = pedido(chaves);
        // Drops the CPF pair from the request, so the controller must reject it with a message
        // naming the missing field.
        semCpf.removeIf(parametro -> parametro[0].equals("CPF"));
        assertFalse(controlador.enviarChave(semCpf, chaves.getPathArquivo(), 1));
        assertTrue(dialogo("Campo obrigatório ausente: CPF"));

        try {
            // With the server stopped, a request for computer 2 must fail as well; the finally
            // block restarts the server for the next tests.
            reiniciaServidor(null);
            assertFalse(controlador.enviarChave(pedido(chaves), chaves.getPathArquivo(), 2));
        } finally {
            reiniciaServidor("servidor");
        }
        // Neither failed request leaves a pedido entry for its computer in the key file.
        assertNull(new Arquivo(chaves.getPathArquivo()).getConfig("pedido.1"));
        assertNull(new Arquivo(chaves.getPathArquivo()).getConfig("pedido.2"));
    }

    @Test
    public void dadosDoUsuarioVoltamDecifradosDoArquivoDeChaves() throws Exception {
        Certificado chaves = novaChave(TipoInstituicao.TIPO_BANCO);
        GetDadosUsuarioChavesAsbCmd cmd = app.getBean(GetDadosUsuarioChavesAsbCmd.class);
        // A new key file holds no user data, so the command returns null rather than a map.
        assertNull(cmd.get(chaves));

        // Stores the e-mail encrypted with the key's 16-character secret, the form the command is
        // expected to decrypt.
        new Arquivo(chaves.getPathArquivo()).setConfig("email", Simetrica.encriptaSimples("a@b.example", chaves.getChaveSecreta16carac()));
        Map<String, String> dadosUsuario = cmd.get(chaves);
        assertEquals("a@b.example", dadosUsuario.get("email"));
        // CPF is present as a key with a null value because it was never stored, while
        // cnpjCorretora is absent altogether for a bank key.
        assertTrue(dadosUsuario.containsKey("CPF"));
        assertNull(dadosUsuario.get("CPF"));
        assertFalse(dadosUsuario.containsKey("cnpjCorretora"));
    }
}
