/*
 * Swing window that walks the user through three steps before an access-key file is created:
 * choose bank or brokerage, pick a destination folder, then type at least 30 characters of free
 * text. Each step unlocks the next: choosing a folder enables the text field, and the text length
 * enables the generate button. Generating asks for a password and pads it to 16 characters. The
 * injected controller then writes chaves.ASB into the folder, and the file is reopened as a
 * certificate. That certificate and the return frame go to a management window taken from the
 * Spring context. The listeners share state through the fields pathArquivoChaves and
 * tipoInstituicao.
 */
package telas;

import br.mp.mpf.asspa.client.Certificado;
import br.mp.mpf.pgr.client.domain.TipoInstituicao;
import br.mp.mpf.pgr.client.ui.IconFrame;
import br.mp.mpf.pgr.util.ViewUtil;
import br.mp.mpf.spea.simba.transmissor.ControladorTransmissor;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.inject.Inject;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes the Spring context build a new window on each lookup; the injected fields
 * are still null while the constructor runs, which is fine because initComponents only wires
 * listeners that use them later.
 */
@Component
@Scope("prototype")
public class frmCriaChaves extends IconFrame
{
	private static final long serialVersionUID 		= -3829743834742902514L;
	/**
	 * Folder chosen by the user, empty until a folder is approved; the file name chaves.ASB is
	 * appended to it both when showing the path and when reopening the generated file.
	 */
	private String pathArquivoChaves = "";
	/**
	 * Starts as bank to match rdbtnBanco being preselected; only the radio button click listeners
	 * change it.
	 */
	private TipoInstituicao tipoInstituicao = TipoInstituicao.TIPO_BANCO;
	/**
	 * Handed on to the management window after generation; if setFrameRetorno was never called it
	 * is passed as null.
	 */
	private frmPrincipal frameRetorno;
	
	/**
	 * Writes the key file in btGerarMouseReleased and then reopens it as a certificate.
	 */
	@Inject
	private ControladorTransmissor controlador;

	/**
	 * Source of the frmGerenciaChaves instance shown after a successful generation.
	 */
	@Inject
	private ApplicationContext app;

	private JButton btEscolheLocal;
    private JButton btGerar;
    private JTextField fieldTextoAleatorio;
    private JLabel lblEscolhaOLocal;
    private JLabel lblImportante;
    private JLabel lblDigiteOTexto;
    private JLabel labelLocal;

	/**
     * Creates new form frmCriaChaves
     */
    public frmCriaChaves()
    {
        initComponents();
    }

    /**
     * Creates the widgets, wires their listeners, lays them out in step order and centers the
     * window; runs from the constructor before any injection.
     */
    private void initComponents()
    {
	    lblEscolhaOLocal = new JLabel();
        btEscolheLocal = new JButton();
        lblImportante = new JLabel();
        labelLocal = new JLabel();
        lblDigiteOTexto = new JLabel();
        fieldTextoAleatorio = new JTextField();
        btGerar = new JButton();
        // Closing this window with its close box ends the whole application.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setTitle("Criar arquivo de Chaves de Acesso");
        JLabel lblSelecioneOTipo = new JLabel("1 - Selecione o tipo de atendimento");
        
        JRadioButton rdbtnBanco = new JRadioButton("Banco");
        rdbtnBanco.setSelected(true);
        
        JRadioButton rdbtnCorretora = new JRadioButton("Corretora de valores e afins");
        // Grouping makes the two options mutually exclusive; the listeners below update
        // tipoInstituicao only when an option is clicked.
        ButtonGroup tipoAtendimento = new ButtonGroup();
        tipoAtendimento.add(rdbtnCorretora);
        tipoAtendimento.add(rdbtnBanco);

	    rdbtnBanco.addActionListener(new ActionListener()
	    {
		    @Override
		    public void actionPerformed(ActionEvent e)
		    {
			    tipoInstituicao = TipoInstituicao.TIPO_BANCO;
		    }
	    });

	    rdbtnCorretora.addActionListener(new ActionListener()
	    {
		    @Override
		    public void actionPerformed(ActionEvent e)
		    {
			    tipoInstituicao = TipoInstituicao.TIPO_CORRETORA;
		    }
	    });

	    lblEscolhaOLocal.setText("2 - Escolha o local onde será salvo o arquivo de Chaves de Acesso ( chaves.ASB ):");
        btEscolheLocal.setIcon(new ImageIcon(getClass().getResource("/telas/imagens/ico_log.gif"))); // NOI18N
        btEscolheLocal.setText("Escolher local...");
        btEscolheLocal.addActionListener(new ActionListener()
	    {
		    @Override
		    public void actionPerformed(ActionEvent e)
		    {
			    btEscolheLocalMouseReleased();
		    }
	    });

        lblImportante.setText("<HTML>IMPORTANTE: ESTE ARQUIVO CONTERÁ A CHAVE PARA TRANSMISSÃO DE DADOS AOS ÓRGÃOS QUE UTILIZAM ESTE SISTEMA, ENTÃO DEVERÁ SER GUARDADO COM CUIDADO. "
		                   + "PREFERENCIALMENTE INSIRA UM DRIVE REMOVÍVEL E SALVE O ARQUIVO NELE. NO CASO DE PERDA, COMUNIQUE IMEDIATAMENTE AOS ÓRGAOS QUE AUTORIZARAM A CHAVE.</HTML>");
        lblImportante.setVerticalAlignment(SwingConstants.TOP);
        lblImportante.setHorizontalTextPosition(SwingConstants.LEADING);

        labelLocal.setText("Nenhum local selecionado");
        labelLocal.setVerticalAlignment(SwingConstants.TOP);

        lblDigiteOTexto.setText("3 - Digite algum texo de pelo menos 30 caracteres para garantir a aleatoriedade de sua chave:");

        // Stays disabled until a folder has been approved in btEscolheLocalMouseReleased, so text
        // cannot be typed before a destination exists.
        fieldTextoAleatorio.setEnabled(false);
        // All three document events go to the same handler, so typing, deleting and pasting each
        // recheck the length rule.
        fieldTextoAleatorio.getDocument().addDocumentListener(new DocumentListener()
	    {
		    @Override
		    public void removeUpdate(DocumentEvent e)
		    {
				textoAleatorioTextChange(e);
		    }

		    @Override
		    public void insertUpdate(DocumentEvent e)
		    {
				textoAleatorioTextChange(e);
		    }

		    @Override
		    public void changedUpdate(DocumentEvent e)
		    {
				textoAleatorioTextChange(e);
		    }
	    });

        btGerar.setIcon(new ImageIcon(getClass().getResource("/telas/imagens/ico_yes.gif"))); // NOI18N
        btGerar.setText("Gerar a chave de acesso.");
        // Enabled only by textoAleatorioTextChange once the text reaches 30 characters.
        btGerar.setEnabled(false);
        btGerar.addActionListener(new ActionListener()
	    {
		    @Override
		    public void actionPerformed(ActionEvent e)
		    {
			    btGerarMouseReleased();
		    }
	    });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                          .addContainerGap()
                          .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                            .addComponent(lblImportante, GroupLayout.DEFAULT_SIZE, 580, Short.MAX_VALUE)
                                            .addGroup(layout.createSequentialGroup()
                                                              .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
									                                              .addComponent(lblSelecioneOTipo)
                                                                            .addComponent(rdbtnBanco)
                                                                            .addComponent(rdbtnCorretora)
									                                              .addComponent(lblEscolhaOLocal)
                                                                            .addComponent(labelLocal, GroupLayout.DEFAULT_SIZE, 461, Short.MAX_VALUE)
                                                                            .addComponent(fieldTextoAleatorio, GroupLayout.DEFAULT_SIZE, 461, Short.MAX_VALUE)
									                                              .addComponent(lblDigiteOTexto)
                                                                            .addComponent(btGerar, GroupLayout.PREFERRED_SIZE, 213, GroupLayout.PREFERRED_SIZE)
									                                              .addComponent(btEscolheLocal, GroupLayout.PREFERRED_SIZE, 210, GroupLayout.PREFERRED_SIZE))
                                                              .addContainerGap(119, Short.MAX_VALUE)))
            )
        );
        // Vertical order follows the numbered steps: type, folder prompt and warning, folder
        // button and path, random text, then the generate button.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                          .addContainerGap()
                          .addComponent(lblSelecioneOTipo)
                          .addComponent(rdbtnBanco)
                          .addComponent(rdbtnCorretora)
                          .addGap(30, 30, 30)
                          .addComponent(lblEscolhaOLocal)
                          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                          .addComponent(lblImportante, GroupLayout.PREFERRED_SIZE, 64, GroupLayout.PREFERRED_SIZE)
                          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                          .addComponent(btEscolheLocal)
                          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                          .addComponent(labelLocal, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                          .addComponent(lblDigiteOTexto)
                          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                          .addComponent(fieldTextoAleatorio, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                          .addComponent(btGerar)
                          .addGap(20, 20, 20))
        );

        //Centraliza
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers a 606x400 window; on a 1920x1080 screen x = (1920-606)/2 = 657 and y =
        // (1080-400)/2 = 340.
        this.setBounds((screenSize.width-606)/2,(screenSize.height-400)/2, 606, 400);
    }

    /**
     * Validates the password, generates the key file, reopens it as a certificate and switches to
     * the management window; any failure shows an error and leaves this window open.
     */
    private void btGerarMouseReleased()
    {
	    // Returns early when the button is disabled, so generation needs a folder and at least 30
	    // characters of text.
	    if(!btGerar.isEnabled())
	    	return;

	    String message = "<HTML>Escolha uma senha de 8 a 16 caracteres para guardar sua Chave. <br>"
				 + "Esta senha não poderá ser mudada e se perdidia <br>"
				 + "implicará na necessidade de nova chave.</HTML>";

	    // A null result stops with an error before the controller is called, so no file is
	    // written.
	    String senhaSecreta = ViewUtil.showPasswordDialog("Escolha a senha", message);
		if(senhaSecreta == null)
		{
			ViewUtil.showErrorDialog("As chaves não foram geradas porque a senha é nula.");
			return;
		}

		// Lengths outside 8 to 16 are rejected; for example, 7 or 17 characters both stop here.
		if(senhaSecreta.length() < 8 || senhaSecreta.length() > 16)
		{
			ViewUtil.showErrorDialog("A senha deve ter entre 8 e 16 caracteres.");
			return;
		}

		// Pads shorter passwords to exactly 16 characters by repeating them. For example,
		// "abcdefghij" (10) doubles to 20 characters and is cut to "abcdefghijabcdef"; an
		// 8-character password doubles to exactly 16.
		if(senhaSecreta.length() < 16)
		{
			senhaSecreta += senhaSecreta;
			senhaSecreta = senhaSecreta.substring(0, 16);
		}

	    //Gera as chaves
	    boolean ok = controlador.gerarChave(this.pathArquivoChaves, this.fieldTextoAleatorio.getText(), senhaSecreta, this.tipoInstituicao);
	    // When gerarChave reports failure the file is not reopened and the user stays on this
	    // window to try again.
	    if(!ok)
	    {
	    	ViewUtil.showErrorDialog("Erro ao gerar as chaves.");
		    return;
	    }
	    
	    // Reopens the file just generated, using the same folder plus separator plus chaves.ASB
	    // and the padded password; the returned certificate is passed on without a null check
	    // here.
	    Certificado cert = controlador.abrirCertificado(this.pathArquivoChaves + File.separator + "chaves.ASB", senhaSecreta);

	    // The management window comes from the Spring context so its own injected fields are
	    // filled before init is called.
	    frmGerenciaChaves frameChaves = app.getBean(frmGerenciaChaves.class);
	    frameChaves.init(cert, this.frameRetorno);
	    // Hides this window before showing the next one, then disposes it so this frame is
	    // released once the management window takes over.
	    this.setVisible(false);
	    frameChaves.setVisible(true);
	    this.dispose();
    }

    /**
     * Enables generation when the document holds at least 30 characters: 29 leaves the button
     * disabled, 30 enables it, and deleting back below 30 disables it again.
     */
    private void textoAleatorioTextChange(DocumentEvent e)
    {
	    this.btGerar.setEnabled(e.getDocument().getLength() >= 30);
    }

    /**
     * Lets the user pick the destination folder; the text field is disabled first and re-enabled
     * only if a folder is approved.
     */
    private void btEscolheLocalMouseReleased()
    {
	    this.fieldTextoAleatorio.setEnabled(false);

	    //Exibe um diálogo para selecionar a pasta onde será salvo o arquivo de chaves
	    JFileChooser fc = new JFileChooser();
	    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	    fc.setDialogTitle("Selecione a pasta onde será salvo o arquivo de Chaves de Acesso");
	    // Null parent centers the chooser on screen; a cancel leaves pathArquivoChaves and the
	    // label unchanged but keeps the text field disabled.
	    if(fc.showDialog(null, "Selecionar Pasta") == JFileChooser.APPROVE_OPTION)
	    {
	    	this.pathArquivoChaves = fc.getSelectedFile().getAbsolutePath();
	    	// Shows the full target file path inside HTML so a long path can wrap within the
	    	// label.
	    	this.labelLocal.setText("<HTML><BODY>" + this.pathArquivoChaves + File.separator + "chaves.ASB</BODY></HTML>");
	    	this.fieldTextoAleatorio.setEnabled(true);
	    }
    }

    /**
     * Returns the window that the management window should return to, or null if none was set.
     */
    public frmPrincipal getFrameRetorno()
    {
	    return frameRetorno;
    }

    /**
     * Must be called before generation for the management window to receive a return frame.
     */
    public void setFrameRetorno(frmPrincipal frameRetorno)
    {
	    this.frameRetorno = frameRetorno;
    }
}
