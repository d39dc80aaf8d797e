/*
 * Builds the test environment once per JVM and keeps it in static fields that every test class
 * reads. The cases, the server and the context therefore last across test classes, and only the
 * dialog log is reset before each test. Tests drive the Swing windows through the search helpers
 * and through reflection on private fields, while a daemon thread closes modal dialogs on the
 * event thread. Tests keep in step with that thread by polling with espera and checking dialogos.
 */
package br.mp.mpf.spea.simba.transmissor;

import br.mp.mpf.asspa.client.Certificado;
import br.mp.mpf.asspa.client.Util;
import br.mp.mpf.pgr.client.Configurador;
import br.mp.mpf.pgr.client.domain.TipoInstituicao;

import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import servidor.ServidorComputadores;

import telas.frmDadosUsuario;

/**
 * What the tests share, as their base class: the server stand-in on the settings' port, a data
 * folder with cases made by hand, the program's Spring context as the start class builds it, and
 * an answerer that presses OK in every dialog of the program (typing the password into a password
 * dialog), keeps its text, and picks arquivoEscolhido in a file chooser.
 */
public class Ambiente {

    public static File pasta;
    public static File dados;
    public static int porta;
    public static HttpServer servidor;
    public static AnnotationConfigApplicationContext app;
    public static ControladorTransmissor controlador;
    public static final List<String> dialogos = new CopyOnWriteArrayList<>();
    public static volatile String senha = "";
    public static volatile File arquivoEscolhido;

    @BeforeClass
    public static synchronized void iniciar() throws Exception {
        // The guard makes the @BeforeClass call from each later test class do nothing, and
        // synchronized stops two classes from building the environment twice.
        if (app != null) {
            return;
        }
        pasta = Files.createTempDirectory("transmissor").toFile();
        // Pointing user.home at the temporary folder keeps any path resolved from the home
        // directory inside it.
        System.setProperty("user.home", pasta.getPath());
        dados = new File(pasta, "dados");
        // Four cases: one already sent, one not sent, one with no hash file, and one with a longer
        // hash value; semhifen gets only an empty envio folder.
        caso("123-2026", "hash=abc\nversaoValidador=2.0.0\n", true);
        caso("456-2026", "hash=def\nversaoValidador=2.0.0\n", false);
        caso("789-2026", null, false);
        caso("900-2026", "hash=0123456789abcdef\nversaoValidador=2.0.0\n", false);
        new File(dados, "casos/semhifen/envio").mkdirs();

        // The port comes from the settings' servidor.url; a URL ending in :8080/ gives 8080, and
        // getPort gives -1 when the URL names no port.
        porta = new URL(Configurador.lerConfiguracao().getProperty("servidor.url")).getPort();
        servidor = ServidorComputadores.iniciar(new File(pasta, "servidor"), porta);
        // Started before the context is built, so a dialog raised while the beans are created is
        // answered too.
        respondeDialogos();

        app = novoPrograma();
        controlador = app.getBean(ControladorTransmissor.class);
    }

    @Before
    public void limpaDialogos() {
        // dialogos is static, so without this a test could match text left by an earlier test.
        dialogos.clear();
    }

    /** The program's context, with a main window of its own, on the test data folder. */
    public static AnnotationConfigApplicationContext novoPrograma() {
        ConfiguradorTransmissor configurador = new ConfiguradorTransmissor();
        configurador.setPastaDadosValidador(dados);
        // Goes through criaContexto so the beans are scanned exactly as in the program; each call
        // gives a separate context with its own singletons.
        return Transmissor.criaContexto(configurador);
    }

    /** A case folder: a zip of random bytes, the hash file when given, and "envios" when sent. */
    public static File caso(String nome, String hash, boolean enviado) throws Exception {
        File envio = new File(dados, "casos/" + nome + "/envio");
        envio.mkdirs();
        // 100000 random bytes make each zip different and larger than one 64 KB upload chunk.
        byte[] zip = new byte[100000];
        new Random().nextBytes(zip);
        Files.write(new File(envio, nome + ".zip").toPath(), zip);
        if (hash != null) {
            // ISO-8859-1 writes each character of the hash text as one byte.
            Files.write(new File(envio, nome + ".zip.hash").toPath(), hash.getBytes("ISO-8859-1"));
        }
        if (enviado) {
            Files.write(new File(envio, "envios").toPath(), "ontem\n".getBytes());
        }
        return envio;
    }

    /** A new key file (password "senha123" padded as the frames pad it) in a folder of its own. */
    public static Certificado novaChave(TipoInstituicao tipo) throws Exception {
        // Each key gets its own temporary folder, so keys made by different tests never share a
        // key file.
        File pastaChave = Files.createTempDirectory(pasta.toPath(), "chave").toFile();
        controlador.gerarChave(pastaChave.getPath(), "um texto qualquer de mais de trinta caracteres", "senha123senha123", tipo);
        return controlador.abrirCertificado(new File(pastaChave, "chaves.ASB").getPath(), "senha123senha123");
    }

    /** The public key as the frames send it. */
    public static String publica(Certificado chaves) {
        return Util.arrayDeBytes2String(chaves.getPublicaEncriptada("1234567890123456"));
    }

    /** Restarts the server stand-in on another data folder (a new key pair), or on its own. */
    public static void reiniciaServidor(String subpasta) throws Exception {
        if (servidor != null) {
            // stop(0) closes the server at once, without waiting for exchanges in progress.
            servidor.stop(0);
        }
        // A null subfolder leaves no server running, so the program's requests cannot connect.
        servidor = subpasta == null ? null : ServidorComputadores.iniciar(new File(pasta, subpasta), porta);
    }

    /** The form of an access request with every required field. */
    public static ArrayList<String[]> pedido(Certificado chaves) {
        ArrayList<String[]> parametros = new ArrayList<>();
        String[] campos = {"CPF", "529.982.247-25", "nomeCompleto", "Maria", "telefone", "3333-4444 r:1234", "email", "m@b.example",
            "cargo", "Analista", "setor", "TI", "ddd", "61", "rg", "123", "nomeBanco", "Banco", "numeroBanco", "001"};
        // The key text and the institution type lead the list, ahead of the personal fields.
        parametros.add(new String[]{"chavePublica", publica(chaves)});
        parametros.add(new String[]{"tipoInstituicao", chaves.getTipoInstituicao().toString()});
        // Stepping by two pairs each name with the value after it: indexes 0 and 1 give CPF, and 2
        // and 3 give nomeCompleto.
        for (int i = 0; i < campos.length; i += 2) {
            parametros.add(new String[]{campos[i], campos[i + 1]});
        }
        return parametros;
    }

    /** Fills the access form as a user types it. */
    public static void preenche(frmDadosUsuario form, String cpf, String confirmaEmail, String numeroBanco, String cnpj) throws Exception {
        String[] valores = {"jTextCPF", cpf, "jTextRG", "1234567", "jTextCargo", "Analista", "jTextSetor", "Jurídico",
            "nome_usuario", "Maria da Silva", "jTextDDD", "61", "telefone_usuario", "3333-4444", "ramal_usuario", "1234",
            "email_usuario", "maria@banco.example", "confirmaEmail", confirmaEmail, "numero_banco_usuario", numeroBanco,
            "nome_banco_usuario", "Banco de Testes", "cnpjCorretora", cnpj};
        // Each name is a private field of the form read by reflection, so a renamed field fails
        // with NoSuchFieldException.
        for (int i = 0; i < valores.length; i += 2) {
            ((JTextField) campo(form, valores[i])).setText(valores[i + 1]);
        }
    }

    /** The last window of this type that is showing. */
    public static <T extends Window> T janela(Class<T> tipo) {
        // achada is overwritten on each match, so the last match in Window.getWindows order is
        // returned, or null when none is showing.
        T achada = null;
        for (Window janela : Window.getWindows()) {
            if (tipo.isInstance(janela) && janela.isShowing()) {
                achada = tipo.cast(janela);
            }
        }
        return achada;
    }

    public static JButton botao(Container raiz, String inicio) {
        for (JButton botao : procura(raiz, JButton.class)) {
            // Matched by prefix, so "Transmitir" finds "Transmitir para este computador"; the
            // first match in depth-first order wins.
            if (botao.getText().startsWith(inicio)) {
                return botao;
            }
        }
        // Fails the test at once instead of returning null.
        throw new AssertionError("Botão não encontrado: " + inicio);
    }

    public static boolean dialogo(String trecho) {
        // A substring match over every recorded message, so a piece of a longer HTML message is
        // enough.
        for (String texto : dialogos) {
            if (texto.contains(trecho)) {
                return true;
            }
        }
        return false;
    }

    public static void espera(String descricao, java.util.function.BooleanSupplier condicao) throws Exception {
        // Polls every 50 ms for up to 30 seconds; the error lists every dialog text seen so far.
        for (long fim = System.currentTimeMillis() + 30000; !condicao.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > fim) {
                throw new AssertionError("Tempo esgotado esperando: " + descricao + "; diálogos: " + dialogos);
            }
        }
    }

    public static <T extends Component> List<T> procura(Container raiz, Class<T> tipo) {
        List<T> achados = new ArrayList<>();
        // Searches the whole tree depth-first, so a component that matches and is also a Container
        // has its children searched too.
        for (Component filho : raiz.getComponents()) {
            if (tipo.isInstance(filho)) {
                achados.add(tipo.cast(filho));
            }
            if (filho instanceof Container) {
                achados.addAll(procura((Container) filho, tipo));
            }
        }
        return achados;
    }

    @SuppressWarnings("unchecked")
    public static <T> T campo(Object objeto, String nome) throws Exception {
        // getDeclaredField sees only fields declared on the object's own class, not inherited
        // ones.
        Field campo = objeto.getClass().getDeclaredField(nome);
        // setAccessible opens private fields such as the form's text fields.
        campo.setAccessible(true);
        return (T) campo.get(objeto);
    }

    public static void define(Object objeto, String nome, Object valor) throws Exception {
        Field campo = objeto.getClass().getDeclaredField(nome);
        campo.setAccessible(true);
        campo.set(objeto, valor);
    }

    /** Answers a dialog the second time it is seen showing, once its modal loop has surely begun. */
    private static void respondeDialogos() {
        // Used only inside invokeLater tasks, so only the event thread touches it.
        Set<Window> vistas = new HashSet<>();
        Thread respondedor = new Thread(() -> {
            while (true) {
                // The scan runs on the event thread because it reads and changes Swing components.
                SwingUtilities.invokeLater(() -> {
                    for (Window janela : Window.getWindows()) {
                        // A dialog is skipped the first time it is seen, when add returns true,
                        // and answered on the next pass about 100 ms later.
                        if (!(janela instanceof JDialog) || !janela.isShowing() || vistas.add(janela)) {
                            continue;
                        }
                        // Removed once answered, so if the same JDialog shows again it waits one
                        // pass again.
                        vistas.remove(janela);
                        for (JFileChooser escolha : procura((JDialog) janela, JFileChooser.class)) {
                            // Selecting and approving through the chooser itself closes the dialog
                            // as a user's choice would.
                            escolha.setSelectedFile(arquivoEscolhido);
                            escolha.approveSelection();
                        }
                        for (JOptionPane painel : procura((JDialog) janela, JOptionPane.class)) {
                            for (JPasswordField campo : procura(painel, JPasswordField.class)) {
                                // The password is typed in before OK for dialogs that ask for it.
                                campo.setText(senha);
                            }
                            // The text is recorded before setValue, so a test polling dialogos
                            // sees it as the dialog closes.
                            dialogos.add(String.valueOf(painel.getMessage()));
                            // Setting the value closes an option pane's dialog and gives OK to the
                            // code that showed it.
                            painel.setValue(JOptionPane.OK_OPTION);
                        }
                    }
                });
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt ends the loop; otherwise the thread, being a daemon, stops with
                    // the JVM.
                    return;
                }
            }
        });
        respondedor.setDaemon(true);
        respondedor.start();
    }
}
