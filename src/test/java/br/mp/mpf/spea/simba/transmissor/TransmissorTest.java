/*
 * Runs the program's jobs the way a user does: each test builds the program's Spring context,
 * clicks buttons in its windows and fills fields. It then asserts on the dialogs collected in
 * dialogos, on the files under the data folder, and on the server's folders under pasta. passo3
 * brings a new main window to the point where a key is authorised by computer 1 and the case list
 * is enabled. escolhe and envia drive that list and the background send, and envia waits until the
 * send has rebuilt the list and finished. Tests that alter the server's files or stop it put them
 * back, and restart the server, in finally blocks.
 */
package br.mp.mpf.spea.simba.transmissor;

import static org.junit.Assert.*;

import br.mp.mpf.asspa.client.Certificado;
import br.mp.mpf.pgr.client.domain.TipoInstituicao;
import br.mp.mpf.pgr.client.ui.components.JListWithImages;
import br.mp.mpf.pgr.util.Config;
import br.mp.mpf.spea.simba.transmissor.http.GetChavePublicaServidor;

import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import telas.frmCriaChaves;
import telas.frmDadosUsuario;
import telas.frmGerenciaChaves;
import telas.frmPrincipal;

/**
 * The program's jobs, run from its Spring context and windows as a user runs them, against the
 * server stand-in.
 */
public class TransmissorTest extends Ambiente {

    @Test
    public void inicioMostraAvisosVersaoAmbientePastaECasosComHifen() throws Exception {
        // The notice file is written before the program starts and deleted right after, so only
        // this start shows the notice.
        File mensagens = new File(pasta, "servidor/mensagens.txt");
        Files.write(mensagens.toPath(), "Aviso do servidor\n".getBytes());
        frmPrincipal principal = novoPrograma().getBean(frmPrincipal.class);
        mensagens.delete();
        assertTrue(dialogo("Aviso do servidor"));
        JListWithImages casos = procura(principal, JListWithImages.class).get(0);

        List<String> nomes = new ArrayList<>();
        for (int i = 0; i < casos.getModel().getSize(); i++) {
            nomes.add(casos.getModel().getElementAt(i).getName());
        }
        // Only case folders whose names contain a hyphen are listed, in name order.
        assertEquals(Arrays.asList("123-2026", "456-2026", "789-2026", "900-2026"), nomes);
        // Each case's icon reflects its state: already sent, validated and waiting, or not yet
        // through the validator.
        assertTrue(icone(casos, 0).endsWith("ico_send.gif"));
        assertTrue(icone(casos, 1).endsWith("ico_yes.gif"));
        assertTrue(icone(casos, 2).endsWith("ico_no.gif"));
        // The list stays disabled until a key authorised by a computer is chosen.
        assertFalse(casos.enabled);

        List<String> textos = new ArrayList<>();
        for (JLabel rotulo : procura(principal, JLabel.class)) {
            textos.add(rotulo.getText());
        }
        // The folder path is wrapped in html tags, so the label can wrap a long path.
        assertTrue(textos.containsAll(Arrays.asList("Versão: 3.6.16", "Ambiente de testes local",
                "<html>" + dados.getAbsolutePath() + "</html>")));
    }

    @Test
    public void criaArquivoDeChavesEAbreOGerenciador() throws Exception {
        AnnotationConfigApplicationContext programa = novoPrograma();
        frmCriaChaves cria = programa.getBean(frmCriaChaves.class);
        cria.setFrameRetorno(programa.getBean(frmPrincipal.class));
        File pastaChave = Files.createTempDirectory(pasta.toPath(), "nova").toFile();
        File arquivo = new File(pastaChave, "chaves.ASB");
        // Points the form's private key folder at a new temporary directory, so the key file is
        // created there.
        define(cria, "pathArquivoChaves", pastaChave.getPath());
        JTextField texto = campo(cria, "fieldTextoAleatorio");
        JButton gerar = campo(cria, "btGerar");

        // This text has 26 characters, so the generate button stays disabled; the 41-character
        // text on the next line enables it.
        texto.setText("menos de trinta caracteres");
        assertFalse(gerar.isEnabled());
        texto.setText("um texto com pelo menos trinta caracteres");
        // A password of five characters falls outside the 8 to 16 range, so no key file is
        // written.
        senha = "curta";
        gerar.doClick();
        assertTrue(dialogo("entre 8 e 16"));
        assertFalse(arquivo.exists());

        senha = "senha123";
        gerar.doClick();
        // The file opens with senha123 written twice, 16 characters, and fails when one digit is
        // changed.
        assertNotNull(controlador.abrirCertificado(arquivo.getPath(), "senha123senha123"));
        assertNull(controlador.abrirCertificado(arquivo.getPath(), "senha124senha124"));
        assertFalse(new String(Files.readAllBytes(arquivo.toPath())).contains("privada=3082"));
        janela(frmGerenciaChaves.class).dispose();
    }

    @Test
    public void abreArquivoDeChavesSoComASenhaCerta() throws Exception {
        Certificado chaves = novaChave(TipoInstituicao.TIPO_BANCO);
        AnnotationConfigApplicationContext programa = novoPrograma();
        frmPrincipal principal = programa.getBean(frmPrincipal.class);
        // The file the test returns when the program asks which key file to open.
        arquivoEscolhido = new File(chaves.getPathArquivo());

        senha = "outrasenha";
        botao(principal, "Possuo um arquivo").doClick();
        // The wrong password shows an error and does not open the key manager.
        assertTrue(dialogo("Senha inválida"));
        assertNull(janela(frmGerenciaChaves.class));

        senha = "senha123";
        botao(principal, "Possuo um arquivo").doClick();
        assertNotNull(janela(frmGerenciaChaves.class));
        // A successful open saves the file's path under pasta.chavesASB.
        assertEquals(chaves.getPathArquivo(), programa.getBean(Config.class).get("pasta.chavesASB"));
        janela(frmGerenciaChaves.class).dispose();
    }

    @Test
    public void pedidoDeAcessoAutorizaAChaveEGuardaOsDadosCifrados() throws Exception {
        Certificado chaves = novaChave(TipoInstituicao.TIPO_BANCO);
        frmGerenciaChaves gerencia = app.getBean(frmGerenciaChaves.class);
        gerencia.init(chaves, app.getBean(frmPrincipal.class));
        JTable tabela = procura(gerencia, JTable.class).get(0);
        // Column 2 of each computer row holds that computer's access state, which starts as not
        // requested.
        assertEquals("Acesso não solicitado", tabela.getValueAt(0, 2));

        tabela.setRowSelectionInterval(0, 0);
        botao(gerencia, "Pedir acesso").doClick();
        // A bank key is submitted with an empty CNPJ; the test expects the request to be
        // authorised anyway.
        preenche(janela(frmDadosUsuario.class), "529.982.247-25", "maria@banco.example", "001", "");
        botao(janela(frmDadosUsuario.class), "Enviar chave").doClick();

        // If the assertion fails, its message shows every dialog collected, which helps find the
        // one that stopped the request.
        assertTrue(dialogos.toString(), dialogo("autorizada"));
        assertEquals("Autorizada", tabela.getValueAt(0, 2));
        // The signature stored for computer 1 must verify against that computer's server public
        // key.
        assertTrue(chaves.verificarAssinatura(app.getBean(GetChavePublicaServidor.class)
                .getChavePublicaServidor(controlador.getComputador(1)), 1));
        // The file is read as ISO-8859-1 so that any byte decodes. The CPF, e-mail and name must
        // not appear in plain text, only inside the encrypted pedido.1 entry.
        String arquivo = new String(Files.readAllBytes(new File(chaves.getPathArquivo()).toPath()), "ISO-8859-1");
        assertTrue(arquivo.contains("pedido.1="));
        assertFalse(arquivo.contains("529.982.247-25") || arquivo.contains("maria@banco") || arquivo.contains("Maria da Silva"));

        // A request for the second computer reuses the stored data: the CPF arrives filled in and
        // cannot be edited.
        tabela.setRowSelectionInterval(1, 1);
        botao(gerencia, "Pedir acesso").doClick();
        JTextField cpf = campo(janela(frmDadosUsuario.class), "jTextCPF");
        assertEquals("529.982.247-25", cpf.getText());
        assertFalse(cpf.isEditable());
        janela(frmDadosUsuario.class).dispose();
        gerencia.dispose();
    }

    @Test
    public void escolheEEnviaCasoAoComputadorAutorizado() throws Exception {
        frmPrincipal principal = passo3();
        JListWithImages casos = procura(principal, JListWithImages.class).get(0);
        JTextArea informacao = procura(principal, JTextArea.class).get(0);
        JButton enviar = botao(principal, "Enviar dados");

        escolhe(casos, "789-2026");
        // The information area shows a text that depends on the selected case's state, and the
        // send button is enabled only for a validated case.
        assertTrue(informacao.getText().contains("ainda não passaram pelo validador"));
        escolhe(casos, "900-2026");
        assertEquals("Estes dados já foram validados e ainda não foram enviados.", informacao.getText());
        assertTrue(enviar.isEnabled());

        envia(principal);
        assertTrue(dialogo("Aguarde processamento"));
        // A successful send records itself in the envios file of the case's send folder.
        File envio = new File(dados, "casos/900-2026/envio");
        assertTrue(new File(envio, "envios").exists());
        JProgressBar barra = procura(principal, JProgressBar.class).get(0);
        assertTrue(barra.getMaximum() > 100000);
        // At the end the progress bar sits at its maximum, a value above 100000.
        assertEquals(barra.getMaximum(), barra.getValue());
        File[] recebidos = new File(pasta, "servidor/1/recebidos").listFiles();
        // The zip the server received, in its first receiving folder, matches the local zip byte
        // for byte.
        assertArrayEquals(Files.readAllBytes(new File(envio, "900-2026.zip").toPath()),
                Files.readAllBytes(new File(recebidos[0], "900-2026.zip").toPath()));
        // After the rebuild, case 900-2026 at index 3 shows the sent icon.
        assertTrue(icone(casos, 3).endsWith("ico_send.gif"));
    }

    @Test
    public void envioRecusadoPeloServidorComOutraChaveOuSemServidor() throws Exception {
        frmPrincipal principal = passo3();
        JListWithImages casos = procura(principal, JListWithImages.class).get(0);
        File envio = new File(dados, "casos/900-2026/envio");
        List<String> envios = linhas(new File(envio, "envios"));
        File recebidos = new File(pasta, "servidor/1/recebidos");
        File guardados = new File(pasta, "servidor/1/guardados");
        try {
            // Moves the receiving folder aside and puts a plain file in its place, so the server
            // cannot store the upload.
            recebidos.renameTo(guardados);
            assertTrue(recebidos.createNewFile());
            escolhe(casos, "900-2026");
            envia(principal);
            assertTrue(dialogo("Erro na tentativa de envio"));
            // The failed send leaves the envios lines unchanged and adds exactly one line to
            // falhas.
            assertEquals(envios, linhas(new File(envio, "envios")));
            assertEquals(1, linhas(new File(envio, "falhas")).size());
            new File(envio, "falhas").delete();
            dialogos.clear();

            // A server running with another key rejects the send with a message naming the
            // requesting body. This time no falhas file is written.
            reiniciaServidor("outroServidor");
            escolhe(casos, "900-2026");
            envia(principal);
            assertTrue(dialogo("Erro na tentativa de envio"));
            assertTrue(dialogo("Órgão Requisitante de Testes 1"));
            assertEquals(envios, linhas(new File(envio, "envios")));
            assertFalse(new File(envio, "falhas").exists());

            // With no server at all, the send stops at the validator version check.
            reiniciaServidor(null);
            escolhe(casos, "900-2026");
            botao(principal, "Enviar dados").doClick();
            assertTrue(dialogo("Impossível verificar versão"));
        } finally {
            // Removes the blocking file and moves the receiving folder back before the server
            // restarts.
            recebidos.delete();
            guardados.renameTo(recebidos);
            reiniciaServidor("servidor");
        }
    }

    @Test
    public void verificaVersoesNoServidor() throws Exception {
        // The minimum validator version accepted is 2.0.0. "10.0" passes even though it sorts
        // before "2.0.0" as text, so the assertions expect a numeric comparison.
        assertFalse(controlador.isVersaoValidador("1.9.9"));
        assertTrue(controlador.isVersaoValidador("2.0.0"));
        assertTrue(controlador.isVersaoValidador("10.0"));
        assertTrue(app.getBean(VerificarVersaoValidador.class).verificar("900-2026"));
        assertTrue(controlador.isVersaoCertificados());

        File versoes = new File(pasta, "servidor/versoes.properties");
        byte[] original = Files.readAllBytes(versoes.toPath());
        try {
            // A CERTIFICADOS version other than the server's usual one makes the key manager warn
            // that the computer list is out of date.
            Files.write(versoes.toPath(), "CERTIFICADOS=2\n".getBytes());
            app.getBean(frmGerenciaChaves.class).init(novaChave(TipoInstituicao.TIPO_BANCO), app.getBean(frmPrincipal.class));
            assertTrue(dialogo("lista de computadores deste transmissor está desatualizada"));

            reiniciaServidor(null);
            try {
                // Without a server, the version check must throw IOException rather than return
                // false.
                controlador.isVersaoValidador("2.0.0");
                fail("Sem servidor não há como verificar a versão.");
            } catch (IOException e) {
                // esperado
            }
        } finally {
            // Restores the server's version file byte for byte, so later tests see the original
            // versions.
            Files.write(versoes.toPath(), original);
            reiniciaServidor("servidor");
        }
    }

    /** A new main window at step 3: a key authorised by computer 1 through the key manager. */
    static frmPrincipal passo3() throws Exception {
        AnnotationConfigApplicationContext programa = novoPrograma();
        frmPrincipal principal = programa.getBean(frmPrincipal.class);
        Certificado chaves = novaChave(TipoInstituicao.TIPO_BANCO);
        // The key is authorised for computer 1 through the controller first, so that the key
        // manager can fetch the signature in retornoPedeAssinatura.
        assertTrue(controlador.enviarChave(pedido(chaves), chaves.getPathArquivo(), 1));
        frmGerenciaChaves gerencia = programa.getBean(frmGerenciaChaves.class);
        gerencia.init(chaves, principal);
        gerencia.retornoPedeAssinatura(1);
        procura(gerencia, JTable.class).get(0).setRowSelectionInterval(0, 0);
        // Transmitting from the manager enables the main window's case list, which the following
        // assertion checks.
        botao(gerencia, "Transmitir").doClick();
        assertTrue(procura(principal, JListWithImages.class).get(0).enabled);
        return principal;
    }

    /** Selects the case in the list the way a click does. */
    static void escolhe(JListWithImages casos, String nome) {
        for (int i = 0; i < casos.getModel().getSize(); i++) {
            if (casos.getModel().getElementAt(i).getName().equals(nome)) {
                casos.setSelectedIndex(i);
            }
        }
        // Setting the selected index alone does not run the window's click handling, so a mouse
        // release at (5, 5) is dispatched to the list.
        casos.dispatchEvent(new MouseEvent(casos, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, 5, 1, false));
    }

    /** Presses the send button and waits for the background send to rebuild the list and end. */
    static void envia(frmPrincipal principal) throws Exception {
        JListWithImages casos = procura(principal, JListWithImages.class).get(0);
        // Keeps the current model, because the send replaces it with a new one when it rebuilds
        // the list.
        ListModel<JLabel> antes = casos.getModel();
        botao(principal, "Enviar dados").doClick();
        espera("a lista refeita após o envio", () -> casos.getModel() != antes);
        // Runs an empty task on the Swing event thread so that updates queued with the new model
        // are applied before the next wait.
        SwingUtilities.invokeAndWait(() -> { });
        // The list is enabled again only when the send has finished.
        espera("o fim do envio", () -> casos.enabled);
    }

    static String icone(JListWithImages casos, int indice) {
        // The icon's description holds its file name, which the tests match by its ending.
        return ((ImageIcon) casos.getModel().getElementAt(indice).getIcon()).getDescription();
    }

    static List<String> linhas(File arquivo) throws IOException {
        // A missing file counts as having no lines, so a send that never wrote falhas or envios
        // compares as empty.
        return arquivo.exists() ? Files.readAllLines(arquivo.toPath()) : Collections.<String>emptyList();
    }
}
