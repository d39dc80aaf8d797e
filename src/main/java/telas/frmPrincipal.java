/*
 * Runs the main window of a transmitter client in three stages: it shows the data folder in use,
 * has the user open or create a key file, and then lets them pick a validated case and send it.
 * The constructor builds and lays out the components, and setup fills them from injected services
 * once Spring has done the injection. Opening a key file hands control to a key-management frame.
 * abrirAsChaves moves the window on to the case list. Sending runs in a SwingWorker that reports
 * into the progress bar and then reloads the list. The window's state lives in the enabled flags
 * of the buttons and the list, which each handler checks before acting.
 */
package telas;

import br.mp.mpf.asspa.client.Certificado;
import br.mp.mpf.asspa.client.Util;
import br.mp.mpf.asspa.client.exception.NegocioException;
import br.mp.mpf.pgr.client.Configurador;
import br.mp.mpf.pgr.client.Context;
import br.mp.mpf.pgr.client.http.MensagemErroBuilder;
import br.mp.mpf.pgr.client.to.Computador;
import br.mp.mpf.pgr.client.ui.IconFrame;
import br.mp.mpf.pgr.client.ui.components.ItensJlistImagens;
import br.mp.mpf.pgr.client.ui.components.JListWithImages;
import br.mp.mpf.pgr.util.Config;
import br.mp.mpf.pgr.util.StringUtil;
import br.mp.mpf.pgr.util.ViewUtil;
import br.mp.mpf.pgr.util.progress.ProgressConsumer;
import br.mp.mpf.spea.simba.transmissor.ControladorTransmissor;
import br.mp.mpf.spea.simba.transmissor.VerificarVersaoValidador;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class frmPrincipal extends IconFrame {
	private static final long serialVersionUID = 6776602703132600818L;
	
	private static final Logger log = LoggerFactory.getLogger(frmPrincipal.class);

    @Inject
    private ControladorTransmissor controlador;

    @Inject
    private Configurador configurador;

    @Inject
    private Context context;

    @Inject
    private ApplicationContext app;
    
    @Inject
    private VerificarVersaoValidador verificarVersaoValidador;
    
    @Inject
    private Config config;

    /**
     * Filled by populaLista and reloaded after each send. It stays disabled until abrirAsChaves
     * enables it, and the selection and send handlers refuse to act while it is off.
     */
    private JListWithImages casosList;
    private javax.swing.JTextArea informacaoTextArea;
    private javax.swing.JButton abreChavesButton;
    private javax.swing.JButton enviarButton;
    private javax.swing.JButton gerarSenhaButton;
    private javax.swing.JLabel escolhaAtendimentoLabel;
    private javax.swing.JLabel ouLabel;
    private javax.swing.JLabel abrirArquivoChavesLabel;
    private javax.swing.JLabel abrirPastaDadosValidadorLabel;
    private javax.swing.JLabel versaoLabel;
    private javax.swing.JLabel ambienteLabel;
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JScrollPane casosScrollPane;
    private javax.swing.JScrollPane informacaoScrollPane;
    /**
     * Built in initComponents rather than beside the other fields. Its placeholder text is
     * replaced by the data folder's absolute path in setup.
     */
    private JLabel pastaDadosValidadorLabel;

    /**
     * Only builds the Swing components. The injected fields are still null here, so any text that
     * needs the configurator is left to setup.
     */
    public frmPrincipal() {
        initComponents();
    }

    /**
     * Runs after injection, so this is the first point where the configurator and controller can
     * be used. It leaves the two key buttons enabled and the case list disabled, which sets the
     * first stage for the user.
     */
    @PostConstruct
    public void setup() {
        versaoLabel.setText("Versão: " + configurador.getVersao());
        setAmbienteLabelText();
        // The path is wrapped in html so the label wraps a long folder path inside its
        // east-anchored width instead of clipping it.
        pastaDadosValidadorLabel.setText(
                "<html>" + configurador.getPastaDadosValidador().getAbsolutePath() + "</html>");
        controlador.exibeMensagens();
        populaLista();

        casosList.setEnabled(false);
        gerarSenhaButton.setEnabled(true);
        abreChavesButton.setEnabled(true);
        informacaoTextArea.setText("Pasta selecionada: " + configurador.getPastaDadosValidador().getAbsolutePath());
    }

    /**
     * A null environment text hides the label. Otherwise the red bold label shows the text,
     * replacing the placeholder set in initComponents.
     */
    private void setAmbienteLabelText() {
        String textoAmbiente = configurador.getTextoAmbiente();
        if (textoAmbiente == null) {
            ambienteLabel.setVisible(false);
        } else {
            ambienteLabel.setText(textoAmbiente);
        }
    }

    /**
     * Builds every component and chains them top to bottom with SpringLayout. The order is the
     * folder heading, the folder path, the key heading, the generate button, "ou", the open
     * button, the case heading, the case list, the send button, the info area, the progress bar,
     * and finally the version and environment labels side by side. Any component whose NORTH is
     * not constrained sits at the top of the pane, so breaking one link stacks it there.
     */
    private void initComponents() {
        this.escolhaAtendimentoLabel = new JLabel();
        this.escolhaAtendimentoLabel.setFont(new Font("Tahoma", Font.PLAIN, 11));
        this.casosScrollPane = new JScrollPane();
        this.enviarButton = new JButton();
        // Every action handler rechecks its own component's enabled flag before acting. Turning a
        // control off is therefore how a stage blocks an action.
        this.enviarButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                btEnviarMouseReleased();
            }
        });
        this.abreChavesButton = new JButton();
        this.abreChavesButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                btAbreChavesMouseReleased();
            }
        });
        this.gerarSenhaButton = new JButton();
        this.ouLabel = new JLabel();
        this.abrirArquivoChavesLabel = new JLabel();
        this.abrirArquivoChavesLabel.setFont(new Font("Tahoma", Font.PLAIN, 11));
        this.abrirPastaDadosValidadorLabel = new JLabel();
        this.abrirPastaDadosValidadorLabel.setFont(new Font("Tahoma", Font.PLAIN, 11));
        this.informacaoTextArea = new javax.swing.JTextArea();
        this.informacaoTextArea.setFont(new Font("Arial", Font.PLAIN, 12));
        this.informacaoScrollPane = new javax.swing.JScrollPane();
        this.progressBar = new javax.swing.JProgressBar();
        this.versaoLabel = new javax.swing.JLabel();
        this.versaoLabel.setText("Versão:");
        this.ambienteLabel = new javax.swing.JLabel();

        this.escolhaAtendimentoLabel.setText("3 - Escolha o atendimento:");

        this.casosList = new JListWithImages();
        casosList.setSelectionMode(JListWithImages.SINGLE_SELECTION);
        casosList.setEnabled(false);
        casosList.setName("casos");
        casosList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent evt) {
                casosListMouseReleased();
            }
        });
        casosScrollPane.setViewportView(casosList);

        this.enviarButton.setIcon(new ImageIcon(getClass().getResource("/telas/imagens/ico_send.gif"))); // NOI18N
        this.enviarButton.setText("Enviar dados do Atendimento Selecionado");
        // The send button stays off until a selected case passes controlador.podeEnviar in
        // casosListMouseReleased.
        this.enviarButton.setEnabled(false);

        this.abreChavesButton.setIcon(new ImageIcon(getClass().getResource("/telas/imagens/ico_yes.gif"))); // NOI18N
        this.abreChavesButton.setText("Possuo um arquivo de Chaves e desejo abrí-lo");
        this.abreChavesButton
                .setToolTipText("<html>Caso já possua o arquivo de chaves para acesso, abra aqui.</html>");
        this.abreChavesButton.setEnabled(false);

        this.gerarSenhaButton.setIcon(new ImageIcon(getClass().getResource("/telas/imagens/ico_no.gif"))); // NOI18N
        this.gerarSenhaButton.setText("Não possuo um arquivo de Chaves para acesso");
        this.gerarSenhaButton.setToolTipText(
                "<html>Cria um arquivo contendo uma Chave Privada e uma Chave Pública <br>para acesso ao Transmisor.</html>");
        this.gerarSenhaButton.setEnabled(false);
        this.gerarSenhaButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btGerarSenhaMouseReleased();
            }
        });

        this.ouLabel.setText("ou");

        this.abrirArquivoChavesLabel.setText("2 - Abrir arquivo de Chaves de Acesso:");

        this.abrirPastaDadosValidadorLabel.setText("1 - Pasta dadosValidador em uso:");

        this.informacaoTextArea.setColumns(20);
        this.informacaoTextArea.setLineWrap(true);
        this.informacaoTextArea.setRows(5);
        this.informacaoTextArea.setWrapStyleWord(true);
        this.informacaoScrollPane.setViewportView(this.informacaoTextArea);

        this.versaoLabel.setHorizontalAlignment(SwingConstants.LEFT);

        this.ambienteLabel.setFont(new Font("Tahoma", Font.BOLD, 12));
        this.ambienteLabel.setForeground(new Color(255, 51, 0));
        this.ambienteLabel.setText("Ambiente de testes: orgaos vamp");

        final SpringLayout springLayout = new SpringLayout();
        // The version and environment labels share the same NORTH edge. Version spans x 10 to 150
        // and environment starts at 150, so the two sit on one row without overlapping.
        springLayout.putConstraint(SpringLayout.NORTH, this.versaoLabel, 10, SpringLayout.SOUTH, this.progressBar);
        springLayout.putConstraint(SpringLayout.NORTH, this.ambienteLabel, 10, SpringLayout.SOUTH, this.progressBar);
        springLayout.putConstraint(SpringLayout.NORTH, this.progressBar, 10, SpringLayout.SOUTH,
                this.informacaoScrollPane);
        springLayout.putConstraint(SpringLayout.NORTH, this.informacaoScrollPane, 10, SpringLayout.SOUTH,
                this.enviarButton);
        springLayout.putConstraint(SpringLayout.NORTH, this.enviarButton, 10, SpringLayout.SOUTH, this.casosScrollPane);
        springLayout.putConstraint(SpringLayout.NORTH, this.abreChavesButton, 5, SpringLayout.SOUTH, this.ouLabel);
        springLayout.putConstraint(SpringLayout.NORTH, this.ouLabel, 5, SpringLayout.SOUTH, this.gerarSenhaButton);
        springLayout.putConstraint(SpringLayout.WEST, this.ambienteLabel, 150, SpringLayout.WEST, getContentPane());
        springLayout.putConstraint(SpringLayout.EAST, this.ambienteLabel, -10, SpringLayout.EAST, getContentPane());
        springLayout.putConstraint(SpringLayout.WEST, this.versaoLabel, 10, SpringLayout.WEST, getContentPane());
        springLayout.putConstraint(SpringLayout.EAST, this.versaoLabel, 150, SpringLayout.WEST, getContentPane());
        springLayout.putConstraint(SpringLayout.EAST, this.progressBar, -10, SpringLayout.EAST, getContentPane());
        springLayout.putConstraint(SpringLayout.EAST, this.informacaoScrollPane, -10, SpringLayout.EAST,
                getContentPane());
        springLayout.putConstraint(SpringLayout.NORTH, this.casosScrollPane, 10, SpringLayout.SOUTH,
                this.escolhaAtendimentoLabel);
        springLayout.putConstraint(SpringLayout.EAST, this.casosScrollPane, -10, SpringLayout.EAST, getContentPane());
        springLayout.putConstraint(SpringLayout.NORTH, this.escolhaAtendimentoLabel, 10, SpringLayout.SOUTH,
                this.abreChavesButton);
        springLayout.putConstraint(SpringLayout.NORTH, this.gerarSenhaButton, 10, SpringLayout.SOUTH,
                this.abrirArquivoChavesLabel);
        springLayout.putConstraint(SpringLayout.WEST, abrirArquivoChavesLabel, 10, SpringLayout.WEST,
                getContentPane());
        springLayout.putConstraint(SpringLayout.NORTH, abrirPastaDadosValidadorLabel, 10, SpringLayout.NORTH,
                getContentPane());
        springLayout.putConstraint(SpringLayout.WEST, this.progressBar, 10, SpringLayout.WEST, getContentPane());
        springLayout.putConstraint(SpringLayout.WEST, this.informacaoScrollPane, 10, SpringLayout.WEST,
                getContentPane());
        springLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, enviarButton, 0, SpringLayout.HORIZONTAL_CENTER,
                getContentPane());
        springLayout.putConstraint(SpringLayout.WEST, casosScrollPane, 10, SpringLayout.WEST, getContentPane());
        springLayout.putConstraint(SpringLayout.WEST, escolhaAtendimentoLabel, 10, SpringLayout.WEST,
                getContentPane());
        springLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, gerarSenhaButton, 0, SpringLayout.HORIZONTAL_CENTER,
                getContentPane());
        springLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, ouLabel, 0, SpringLayout.HORIZONTAL_CENTER,
                getContentPane());
        springLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, abreChavesButton, 0, SpringLayout.HORIZONTAL_CENTER,
                getContentPane());
        springLayout.putConstraint(SpringLayout.WEST, abrirPastaDadosValidadorLabel, 10, SpringLayout.WEST,
                getContentPane());
        // The vertical bar is always shown, so the list width does not jump when the number of
        // cases grows past the visible rows.
        this.casosScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        getContentPane().setLayout(springLayout);
        getContentPane().add(abrirPastaDadosValidadorLabel);

        pastaDadosValidadorLabel = new JLabel("<html>pastaDadosValidadorLabel</html>");
        // The path label is indented 17 pixels from its heading's west edge and stretches to 10
        // pixels from the right of the pane.
        springLayout.putConstraint(SpringLayout.WEST, pastaDadosValidadorLabel, 17, SpringLayout.WEST,
                abrirPastaDadosValidadorLabel);
        springLayout.putConstraint(SpringLayout.NORTH, abrirArquivoChavesLabel, 10, SpringLayout.SOUTH,
                pastaDadosValidadorLabel);

        springLayout.putConstraint(SpringLayout.NORTH, pastaDadosValidadorLabel, 10, SpringLayout.SOUTH,
                abrirPastaDadosValidadorLabel);
        springLayout.putConstraint(SpringLayout.EAST, pastaDadosValidadorLabel, -10, SpringLayout.EAST,
                getContentPane());
        pastaDadosValidadorLabel.setFont(new Font("Tahoma", Font.PLAIN, 11));

        getContentPane().add(pastaDadosValidadorLabel);
        getContentPane().add(abrirArquivoChavesLabel);
        getContentPane().add(gerarSenhaButton);
        getContentPane().add(ouLabel);
        getContentPane().add(abreChavesButton);
        getContentPane().add(escolhaAtendimentoLabel);
        getContentPane().add(casosScrollPane);
        getContentPane().add(enviarButton);
        getContentPane().add(informacaoScrollPane);
        getContentPane().add(progressBar);
        getContentPane().add(versaoLabel);
        getContentPane().add(ambienteLabel);
        getAccessibleContext().setAccessibleName("Transmissor Bancário SIMBA");

        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setTitle("Transmissor de Afastamento de Sigilo Bancário");
        setPreferredSize(new java.awt.Dimension(450, 550));
        setMinimumSize(new Dimension(350, 500));

        // Must run before pack, because it can add a label and raise the preferred height that
        // pack then uses to size the window.
        alertaVersaoJava(springLayout);

        pack();
        // A null argument centres the window on the screen.
        setLocationRelativeTo(null);
    }

    /**
     * Adds a warning label under the version row only for Java below 8, with one deadline text for
     * versions below 7 and another for version 7. For Java 8 or later it returns before touching
     * the layout.
     */
    private void alertaVersaoJava(final SpringLayout springLayout) {
		// versoes antigas usam o formato "1.x", as novas apenas o numero
		String especificacaoJava = System.getProperty("java.specification.version");
		// For example, "1.7" has its "1." prefix removed and gives 7, while "11" is parsed as it
		// stands and gives 11.
		int versaoJava = Integer.parseInt(especificacaoJava.startsWith("1.") ? especificacaoJava.substring(2) : especificacaoJava);
		String dataPrazo = "";

		if (versaoJava >= 8) return;

		if (versaoJava < 7) {
		    dataPrazo = "09/04/2018";
		} else if (versaoJava == 7) {
		    dataPrazo = "14/05/2018";
		}

		StringBuilder alertaVersaoJava = new StringBuilder();
		alertaVersaoJava.append("<html>\r\n" + 
		        "<div style=\"background: white; padding: 5px 10px; text-align: center; color: red; font-size: 14px; font-weight: bolder;\">Esta aplicação deixará de funcionar no dia " + dataPrazo + ".</div>\r\n" + 
		        "<div style=\"background: #eeeeee; padding: 5px 10px;\">A partir do dia " + dataPrazo +" os sistemas Validador e Transmissor do Simba não funcionarão com a versão do Java atualmente em uso (Java " + versaoJava + "). Por favor, tome as providências necessárias para atualização do Java antes dessa data. A versão sugerida para uso é o Java 8. Se precisar, envolva a área de TI da sua instituição e caso eles tenham necessidade, podem tirar dúvidas pelo e-mail suporte@transmissor.example</div>\r\n" + 
		        "</html>");
		JLabel alertaVersaoJavaLabel = new JLabel(alertaVersaoJava.toString());
		// Anchoring below versaoLabel puts the warning at the bottom of the vertical chain. Its
		// west and east edges follow the pane, so the html text wraps to the window width.
		springLayout.putConstraint(SpringLayout.NORTH, alertaVersaoJavaLabel, 10, SpringLayout.SOUTH, this.versaoLabel);
		springLayout.putConstraint(SpringLayout.WEST, alertaVersaoJavaLabel, 10, SpringLayout.WEST, getContentPane());
		springLayout.putConstraint(SpringLayout.EAST, alertaVersaoJavaLabel, -10, SpringLayout.EAST, getContentPane());
		
		alertaVersaoJavaLabel.setText(alertaVersaoJava.toString());
		getContentPane().add(alertaVersaoJavaLabel);
		// Adds 150 pixels to the 550 set earlier, giving 700, so the warning fits when pack sizes
		// the window.
		this.setPreferredSize(new Dimension(getPreferredSize().width, getPreferredSize().height+150));
	}

	/**
	 * Asks the controller for the case names and for each case's boolean flags. It passes b[0],
	 * b[2] and b[1] in that order to colocarItemNoVetor and then adds the whole set to the list in
	 * one call.
	 */
	private void populaLista() {
        List<String> listagem = controlador.getListaCasos();
        ItensJlistImagens itens = new ItensJlistImagens();
        for (String caso : listagem) {
            boolean[] b = controlador.getPropsBoolean(caso);

            itens.colocarItemNoVetor(caso, b[0], b[2], b[1]);
        }

        casosList.addItens(itens);
    }

    /**
     * Opens the key-creation frame obtained from the Spring context and gives it this frame as the
     * one to return to.
     */
    private void btGerarSenhaMouseReleased() {
        if (!gerarSenhaButton.isEnabled()) {
            return;
        }
        frmCriaChaves criaChaves = app.getBean(frmCriaChaves.class);

        criaChaves.setFrameRetorno(this);
        criaChaves.setVisible(true);
    }

    /**
     * Switches to the case-selection stage: both key buttons go off, so a second key file cannot
     * be opened, and the list is enabled. The certificate argument is not read here.
     */
    public void abrirAsChaves(Certificado chavesObj) {
        this.abreChavesButton.setEnabled(false);
        this.gerarSenhaButton.setEnabled(false);
        this.casosList.setEnabled(true);
        this.informacaoTextArea.setText("Escolha um dos casos da lista para transmitir.");
    }

    /**
     * Shows a file chooser, starting at the last folder saved under pasta.chavesASB if that path
     * still exists. It then asks for an 8 to 16 character password and opens the certificate
     * through the controller. On success it saves the path and hides this window behind the
     * key-management frame. Cancel, a bad password length or a failed open each return with this
     * window unchanged.
     */
    private void btAbreChavesMouseReleased() {
        if (!abreChavesButton.isEnabled()) {
            return;
        }

        JFileChooser fc = new JFileChooser();

        String propertyPastaChavesAsb = "pasta.chavesASB";

        // inicializa diretorio
        String pastaInicial = config.get(propertyPastaChavesAsb);
        // An empty or missing setting, or a path that no longer exists, leaves the chooser at its
        // default directory.
        if (!StringUtil.isEmpty(pastaInicial)) {
            File pastaChavesAsb = new File(pastaInicial);
            if (pastaChavesAsb.exists()) {
                fc.setCurrentDirectory(pastaChavesAsb);
            }
        }

        fc.setDialogTitle("Escolha o arquivo de chaves a ser aberto");
        fc.setVisible(true);

        // Handle open button action.
        if (fc.showDialog(null, "Selecionar Arquivo") != JFileChooser.APPROVE_OPTION) {
            return;
        }

        String path = fc.getSelectedFile().getAbsolutePath();

        String senha = ViewUtil.showPasswordDialog("Entre com a senha", "Entre com a senha de segurança de 8 a 16 caracteres");
        // A cancelled dialog yields null and is reported with the same length message as a short
        // or long password.
        if (senha == null || senha.length() < 8 || senha.length() > 16) {
            ViewUtil.showErrorDialog("A senha deve ter entre 8 e 16 caracteres");
            return;
        }
        
        // Shorter passwords are doubled and cut to exactly 16 characters. For example "abcdefgh"
        // becomes "abcdefghabcdefgh", and the 10-character "abcdefghij" becomes
        // "abcdefghijabcdef". A 16-character password is used as typed.
        if (senha.length() < 16) {
            senha = senha + senha;
            senha = senha.substring(0, 16);
        }

        Certificado chavesObj = controlador.abrirCertificado(path, senha);
        // A null certificate is treated as a wrong password, and the folder setting is left as it
        // was.
        if (chavesObj == null) {
        	ViewUtil.showErrorDialog("Senha inválida para este arquivo de chaves");
        	return;
        }
        
        // se conseguiu abrir com a senha de seguranca, grava novo diretorio
        config.set(propertyPastaChavesAsb, path);
        
        frmGerenciaChaves frmChaves = app.getBean(frmGerenciaChaves.class);
        // The key-management frame is given this window so it has a way back.
        frmChaves.init(chavesObj, this);
        this.setVisible(false);
        frmChaves.setVisible(true);
    }

    /**
     * Handles a click on the case list once the list is enabled. It fills the info area with the
     * case's properties and turns the send button on only when the controller says that case can
     * be sent.
     */
    private void casosListMouseReleased() {
        if (!casosList.enabled) {
            return;
        }

        // An empty list gets an info dialog and leaves the send button as it was.
        if (casosList.getModel().getSize() == 0) {
            ViewUtil.showInfoDialog("Não há nenhum caso validado para transmissão.");
            return;
        }

        // The button is switched off before the checks below, so a click that ends without a
        // usable selection never leaves a stale send enabled.
        enviarButton.setEnabled(false);

        // A release that leaves no case selected (a right click, or a ctrl click on the selected
        // case) keeps the send button off.
        if (casosList.getSelectedValue() == null) {
            return;
        }

        String casoSelecionado = casosList.getSelectedValue().getName();

        informacaoTextArea.setText(casoSelecionado); // $somente$ para preencher o espaco, ele serah substituido pela info
                                                     // no metodo abaixo
        informacaoTextArea.setText(controlador.getProps(casoSelecionado));

        // For example, if podeEnviar returns false, the properties are still shown but the button
        // stays disabled.
        enviarButton.setEnabled(controlador.podeEnviar(casoSelecionado));
    }

    /**
     * Does the send off the event thread through SwingWorker. doInBackground sends the selected
     * case and reloads the list, and done runs afterwards on the event thread to restore the
     * controls. Each click on send creates a new instance.
     */
    class TarefaBackground extends SwingWorker<Boolean, Object> {

        /**
         * Passed to controlador.enviarCaso so the controller can drive the progress bar. init sets
         * the bar's range and starting value, and step adds to a running total kept in this
         * instance.
         */
        private ProgressConsumer progressConsumer = new ProgressConsumer() {
            private int value;

            @Override
            public void init(int minValue, int maxValue, int startValue) {
                progressBar.setMinimum(minValue);
                progressBar.setMaximum(maxValue);
                progressBar.setValue(startValue);
            }
            
            @Override
            public void step(int amount) {
                // The total starts at 0 for each task. For example, step(5) and then step(3) set
                // the bar to 5 and then 8.
                value += amount;
                progressBar.setValue(value);
            }
            
        };

        @Override
        public Boolean doInBackground() {

            log.debug("Iniciando tarefa em background");

            // The send button and the list are turned off while the send runs, so the selection
            // cannot change and a second send cannot start.
            enviarButton.setEnabled(false);

            String casoSelecionado = casosList.getSelectedValue().getName();

            casosList.setEnabled(false);

            String caso = Util.tiraBarra(casoSelecionado);

            // The case number is placed in the shared context before the controller is asked for
            // the computer and the send. done clears it again.
            context.setNumeroCaso(caso);

            Computador computador = controlador.getComputador(context.getNumeroComputador());

            // When the context's computer number matches no computer, the error is only logged and
            // the task ends with false, with no dialog. done still re-enables the controls.
            if (computador == null) {
                log.error("Computador {} não localizado ao tentar enviar caso {}.", context.getNumeroComputador(), caso);
                return false;
            }

            // A true result shows a waiting notice. A false one shows a fixed error text followed
            // by the requesting body's details, which MensagemErroBuilder adds for this computer.
            if (controlador.enviarCaso(computador, progressConsumer)) {
                ViewUtil.showInfoDialog("Aguarde processamento de conformidade com a ordem judicial.");
            } else {
                StringBuilder msg = new StringBuilder();
                MensagemErroBuilder mensagemErroBuilder = MensagemErroBuilder.get(computador);

                msg.append("Erro na tentativa de envio. Favor realizar as correções necessárias e tente novamente. ");
                msg.append("Caso problema persista, entre em contato com o suporte do órgão requisistante do afastamento com a cópia do log de erro.");
                mensagemErroBuilder.addDadosOrgaoRequisitante(msg);
                ViewUtil.showErrorDialog(msg.toString());
            }

            // The list is reloaded after either outcome, so the case flags reflect the attempt.
            populaLista();
            log.debug("Fim da tarefa em background");
            return true;
        }

        /**
         * Runs after doInBackground, including after an early false return. It clears the case
         * number and turns both the list and the send button back on.
         */
        @Override
        protected void done() {
            log.debug("Executado o done da tarefa em background");
            context.setNumeroCaso(null);
            casosList.setEnabled(true);
            enviarButton.setEnabled(true);
        }
    }

    /**
     * Checks through VerificarVersaoValidador that the selected case was validated with an
     * accepted validator version before starting the worker. execute returns at once and the send
     * continues in the background.
     */
    private void btEnviarMouseReleased() {
        if (!enviarButton.isEnabled()) {
            return;
        }

        try {

            // The enabled check above holds only while a case is selected, since the send button
            // is enabled only after a click that left a selection. Util.tiraBarra then produces
            // the same case form that the worker stores in the context.
            String casoSelecionado = Util.tiraBarra(casosList.getSelectedValue().getName());

            if (verificarVersaoValidador.verificar(casoSelecionado)) {
                log.debug("Versão do Validador OK.");
                TarefaBackground tarefa = new TarefaBackground();
                tarefa.execute();

                log.debug("Chamada a tarefa em background");
            } else {
                StringBuilder msg = new StringBuilder();
                msg.append("Este atendimento não foi validado com uma versão atualizada. ");
                msg.append("Baixe a nova versão do Validador do site http://validador.example/, ");
                msg.append("valide o arquivo novamente e depois envie.");

                ViewUtil.showErrorDialog(msg.toString());
            }

        } catch (IOException e) {
            log.error("Erro ao enviar dados.", e);
            ViewUtil.showErrorDialog(
                    "Impossível verificar versão do arquivo de atendimento.<br> Este arquivo não pode ser Enviado.");
        } catch (NegocioException e) {
            log.error("Erro ao enviar dados.", e);
            ViewUtil.showErrorDialog(e.getMessage());
        }
    }

}
