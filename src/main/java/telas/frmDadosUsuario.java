/*
 * Swing form, created as a Spring prototype bean, where a user enters personal and institution
 * details to request activation of a key for a given computer. The constructor only builds and
 * lays out the widgets. init must run after the injected controlador and asbCmd are set; it loads
 * any details already stored for the key and, when found, fills and locks the fields. Key
 * listeners on the CPF and e-mail confirmation fields keep two validity flags, which
 * validaCamposObrigatorios recomputes before gathering its error messages. On submit, each field
 * is encrypted into the key file, the plain values and the public key go to
 * controlador.enviarChave, and control returns to the frmGerenciaChaves frame set through
 * setFrmRetorno.
 */
package telas;

import br.mp.mpf.asspa.client.Arquivo;
import br.mp.mpf.asspa.client.CPF;
import br.mp.mpf.asspa.client.Certificado;
import br.mp.mpf.asspa.client.Simetrica;
import br.mp.mpf.asspa.client.Util;
import br.mp.mpf.pgr.client.domain.TipoInstituicao;
import br.mp.mpf.pgr.client.to.Computador;
import br.mp.mpf.pgr.client.ui.IconFrame;
import br.mp.mpf.pgr.util.StringUtil;
import br.mp.mpf.pgr.util.ViewUtil;
import br.mp.mpf.spea.simba.cmd.GetDadosUsuarioChavesAsbCmd;
import br.mp.mpf.spea.simba.transmissor.ControladorTransmissor;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Map;

import javax.inject.Inject;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.text.MaskFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup of this bean its own frame. Spring fills the injected fields
 * after the constructor has run, which is why init, not the constructor, calls controlador and
 * asbCmd.
 */
@Component
@Scope("prototype")
public class frmDadosUsuario extends IconFrame {

    private static final long serialVersionUID = -4959627306352264861L;

    private static final Logger log = LoggerFactory.getLogger(frmDadosUsuario.class);

    /**
     * Identifies the target computer; it is passed to getComputador, enviarChave and
     * retornoPedeAssinatura.
     */
    private int codigoComputador;
    /**
     * Frame shown again after submit. It must be set through setFrmRetorno before the send button
     * is pressed, or jBtnGravarMouseReleased throws NullPointerException.
     */
    private frmGerenciaChaves frmRetorno;
    /**
     * Public key text, sent unencrypted as the chavePublica parameter.
     */
    private String publica;
    /**
     * Supplies the institution type, the key file path and the secret used to encrypt each stored
     * field.
     */
    private Certificado chavesObj;

    /**
     * Result of the last confirmaEmailKeyReleased run. It starts false, so an untouched form fails
     * validation.
     */
    private boolean emailOK = false;
    /**
     * Result of the last complete CPF check in jTextCPFKeyReleased. It starts false and is left
     * unchanged while the CPF text is incomplete.
     */
    private boolean cpfValido = false;

    @Inject
    private ControladorTransmissor controlador;

    @Inject
    GetDadosUsuarioChavesAsbCmd asbCmd;

    /**
     * Builds the widgets only. The injected fields are still null here, so init must be called
     * before the frame is used.
     */
    public frmDadosUsuario() {
        initComponents();
    }

    /**
     * Call once, after injection and before showing. Order matters: the CNPJ row is hidden first,
     * then stored details are fetched, the title is set from the computer record, and any stored
     * details fill and lock the fields.
     */
    public void init(String publica, Certificado chaves, int codigoComputador) {
        this.publica = publica;
        this.chavesObj = chaves;
        this.codigoComputador = codigoComputador;

        // SOMENTE para corretoras. Banco não tem cnpj, então tira da tela
        if (chavesObj.getTipoInstituicao() == TipoInstituicao.TIPO_BANCO) {
            // Hiding both the field and its label removes the whole CNPJ pair.
            // validaCamposObrigatorios likewise checks the CNPJ only for TIPO_CORRETORA.
            cnpjCorretora.setVisible(false);
            jLabelCNPJ.setVisible(false);
        }

        // Previously saved details for this key, or null when none exist. Null leaves every field
        // empty and editable.
        Map<String, String> dadosUsuarioChaves = asbCmd.get(chaves);

        Computador computador = controlador.getComputador(codigoComputador);

        // HTML lets the label break the computer name and the organ name onto two lines.
        jLabelTITULO.setText("<HTML>Pedido de acesso ao Computador " + computador.getNome_computador() + "<BR>" + computador.getNome_orgao() + "</HTML>");

        // Cria (ou abre) arquivo da chave
        Arquivo chavesArq = new Arquivo(chaves.getPathArquivo());

        log.debug("Buscando dados do usuário no arquivo de chaves..");

        if (dadosUsuarioChaves != null) {
            bloquearCampos(dadosUsuarioChaves);
        }

        chavesArq.fecha();

        log.debug("Acabou a busca de dados do usuário no arquivo de chaves.");
    }

    /**
     * Used when the key already carries user data. Every input becomes read-only, then each is
     * filled from the map under the same names that jBtnGravarMouseReleased writes. The
     * confirmation box gets the e-mail too, so the e-mail match passes without typing. setText
     * fires no key events, so the CPF and e-mail flags change only when validation calls their
     * handlers.
     */
    private void bloquearCampos(Map<String, String> dadosUsuarioChaves) {

        confirmaEmail.setEditable(false);
        email_usuario.setEditable(false);
        jTextCargo.setEditable(false);
        jTextCPF.setEditable(false);
        jTextDDD.setEditable(false);
        jTextRG.setEditable(false);
        jTextSetor.setEditable(false);
        nome_banco_usuario.setEditable(false);
        nome_usuario.setEditable(false);
        numero_banco_usuario.setEditable(false);
        cnpjCorretora.setEditable(false);
        ramal_usuario.setEditable(false);
        telefone_usuario.setEditable(false);

        // A missing map entry yields null, which JTextComponent.setText treats as deleting the old
        // text.
        jTextCPF.setText(dadosUsuarioChaves.get("CPF"));
        nome_usuario.setText(dadosUsuarioChaves.get("nomeCompleto"));
        telefone_usuario.setText(dadosUsuarioChaves.get("telefone"));
        ramal_usuario.setText(dadosUsuarioChaves.get("ramal"));
        numero_banco_usuario.setText(dadosUsuarioChaves.get("numeroBanco"));
        nome_banco_usuario.setText(dadosUsuarioChaves.get("nomeBanco"));
        email_usuario.setText(dadosUsuarioChaves.get("email"));
        confirmaEmail.setText(dadosUsuarioChaves.get("email"));
        jTextCargo.setText(dadosUsuarioChaves.get("cargo"));
        jTextSetor.setText(dadosUsuarioChaves.get("setor"));
        jTextDDD.setText(dadosUsuarioChaves.get("ddd"));
        jTextRG.setText(dadosUsuarioChaves.get("rg"));
        cnpjCorretora.setText(dadosUsuarioChaves.get("cnpjCorretora"));

    }

    /**
     * Builds a mask of quantidadeCaracteres identical placeholders. It uses '#' (one digit) when
     * only Numeros is set; otherwise it uses '*' (any character), which also covers the
     * letters-only case and the case where both flags are false. Example: getMascara(3, false,
     * true) loops three times to give "###", so the bank number field accepts exactly three
     * digits. Returns null if MaskFormatter rejects the pattern.
     */
    private MaskFormatter getMascara(int quantidadeCaracteres, boolean Letras, boolean Numeros) {
        MaskFormatter mascara = null;
        String formato = "";
        char tipo = '*';

        if (Numeros && Letras) {
            tipo = '*';
        } else if (Numeros && !Letras) {
            tipo = '#';
        } else if (!Numeros && Letras) {
            tipo = '*';
        }

        for (int i = 0; i < quantidadeCaracteres; i++) {
            formato += tipo;
        }

        try {
            mascara = new MaskFormatter(formato);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }

        return mascara;
    }

    /**
     * Eight digits split by a literal hyphen. Like the other mask builders, it returns null on a
     * ParseException.
     */
    private MaskFormatter getMascaraTelefone() {
        MaskFormatter mascara = null;

        try {
            mascara = new MaskFormatter("####-####");
        } catch (ParseException ex) {
            ex.printStackTrace();
        }

        return mascara;
    }

    /**
     * Eleven digits with the dots and hyphen as literals. The full text is 14 characters: the
     * length jTextCPFKeyReleased waits for, and the shape of the blank pattern that
     * validaCamposObrigatorios compares against.
     */
    private MaskFormatter getMascaraCPF() {
        MaskFormatter mascara = null;

        try {
            mascara = new MaskFormatter("###.###.###-##");
        } catch (ParseException ex) {
            ex.printStackTrace();
        }

        return mascara;
    }

    /**
     * Fourteen digits with literal separators. validaCamposObrigatorios passes the text through
     * Util.tiraFormato before validating it.
     */
    private MaskFormatter getMascaraCNPJ() {
        MaskFormatter mascara = null;

        try {
            mascara = new MaskFormatter("##.###.###/####-##");
        } catch (ParseException ex) {
            ex.printStackTrace();
        }

        return mascara;
    }

    /**
     * Creates every widget with its mask, wires the listeners and builds a GroupLayout. It must
     * run before init, which hides and fills these widgets. The RG, setor, e-mail and bank name
     * fields use 100-position '*' masks, so they accept any character.
     */
    protected void initComponents() {

        jLabelTITULO = new JLabel();
        jLabelTEXTOINICIAL = new JLabel();
        jLabelCPF = new JLabel();
        jTextCPF = new JFormattedTextField(getMascaraCPF());
        jLabelSomenteNumeros = new JLabel();
        jLabelRG = new JLabel();
        jTextRG = new JFormattedTextField(getMascara(100, true, true));
        jLabelCargo = new JLabel();
        jTextCargo = new JFormattedTextField(getMascara(100, true, false));
        jTextSetor = new JFormattedTextField(getMascara(100, true, true));
        jLabelSetor = new JLabel();
        nome_usuario = new JFormattedTextField(getMascara(100, true, false));
        jLabelnome_usuario = new JLabel();
        jLabelDDD = new JLabel();
        jTextDDD = new JFormattedTextField(getMascara(2, false, true));
        jLabelTelefone = new JLabel();
        telefone_usuario = new JFormattedTextField(getMascaraTelefone());
        jLabelRamal = new JLabel();
        ramal_usuario = new JFormattedTextField(getMascara(4, false, true));
        jLabelEmail = new JLabel();
        email_usuario = new JFormattedTextField(getMascara(100, true, true));
        jLabelConfirmaEmail = new JLabel();
        // The only input built as a plain JTextField, so the confirmation e-mail has no mask and
        // no length limit.
        confirmaEmail = new JTextField();
        jLabelDadosBanco = new JLabel();
        jLabelNumeroBanco = new JLabel();
        numero_banco_usuario = new JFormattedTextField(getMascara(3, false, true));
        jLabelCNPJ = new JLabel("CNPJ:");
        cnpjCorretora = new JFormattedTextField(getMascaraCNPJ());
        jLabelNomeBanco = new JLabel();
        nome_banco_usuario = new JFormattedTextField(getMascara(100, true, true));
        jBtnGravar = new JButton();

        // EXIT_ON_CLOSE means closing this window ends the whole application, not just the form.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Dados do Usuário");
        setBackground(new java.awt.Color(255, 255, 255));
        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        setForeground(java.awt.Color.white);
        setLocationByPlatform(true);
        setResizable(false);

        jLabelTITULO.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 18));
        jLabelTITULO.setText("Dados do Usuário");

        jLabelTEXTOINICIAL.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 11));
        jLabelTEXTOINICIAL.setText("<html>Preencha as suas informações para requisitar a aprovação da sua chave. <br>TODOS OS CAMPOS SÃO OBRIGATÓRIOS.</html>");

        jLabelCPF.setText("CPF:");

        // Re-checks the CPF on every key release; the check only acts once the mask is filled at
        // both ends.
        jTextCPF.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public void keyReleased(java.awt.event.KeyEvent evt) {
                jTextCPFKeyReleased();
            }
        });

        jLabelSomenteNumeros.setText("somente números");

        jLabelRG.setText("RG:");

        jLabelCargo.setText("Cargo:");

        jLabelSetor.setText("Setor:");

        jLabelnome_usuario.setText("Nome Completo:");

        jLabelDDD.setText("DDD:");

        jLabelTelefone.setText("Telefone:");

        jLabelRamal.setText("Ramal:");

        jLabelEmail.setText("E-mail:");

        jLabelConfirmaEmail.setText("Confirmar e-mail:");

        // Only the confirmation box is listened to, so editing the first e-mail box alone does not
        // refresh emailOK. Validation recomputes it anyway.
        confirmaEmail.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public void keyReleased(java.awt.event.KeyEvent evt) {
                confirmaEmailKeyReleased();
            }
        });

        jLabelDadosBanco.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 11));
        jLabelDadosBanco.setText("<html>Dados do banco onde o usuário trabalha.</html>");

        jLabelNumeroBanco.setText("Número do Banco:");

        numero_banco_usuario.setToolTipText("Número do banco responsável pela conta no formato (999).");
        numero_banco_usuario.setName("numero_banco");

        jLabelNomeBanco.setText("Nome do Banco:");

        nome_banco_usuario.setToolTipText("Nome completo do banco responsável pela conta. (tamanho máximo: 200)");

        jBtnGravar.setIcon(new ImageIcon(getClass().getResource("/telas/imagens/ico_send.gif")));
        jBtnGravar.setText("Enviar chave para ativação");
        // An ActionListener fires both on a click and on keyboard activation of the focused
        // button.
        jBtnGravar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                jBtnGravarMouseReleased();
            }
        });

        // Horizontal layout: labels sit in a left column and inputs in a right column. DDD, phone
        // and extension share one row, and bank number and CNPJ share another. The numbers are
        // fixed preferred widths in pixels.
        GroupLayout layout = new GroupLayout(getContentPane());
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabelDadosBanco)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabelNumeroBanco)
                            .addComponent(jLabelNomeBanco))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(numero_banco_usuario, GroupLayout.PREFERRED_SIZE, 44, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jLabelCNPJ)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(cnpjCorretora))
                            .addComponent(nome_banco_usuario, GroupLayout.PREFERRED_SIZE, 280, GroupLayout.PREFERRED_SIZE)))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabelCPF)
                            .addComponent(jLabelRG)
                            .addComponent(jLabelCargo)
                            .addComponent(jLabelnome_usuario)
                            .addComponent(jLabelEmail)
                            .addComponent(jLabelDDD)
                            .addComponent(jLabelConfirmaEmail))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jTextDDD, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jLabelTelefone)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(telefone_usuario, GroupLayout.PREFERRED_SIZE, 114, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jLabelRamal)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(ramal_usuario, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE))
                            .addComponent(jTextRG, GroupLayout.PREFERRED_SIZE, 139, GroupLayout.PREFERRED_SIZE)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jTextCPF, GroupLayout.PREFERRED_SIZE, 102, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jLabelSomenteNumeros))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jTextCargo, GroupLayout.PREFERRED_SIZE, 145, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jLabelSetor)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jTextSetor, GroupLayout.PREFERRED_SIZE, 138, GroupLayout.PREFERRED_SIZE))
                            .addComponent(nome_usuario, GroupLayout.PREFERRED_SIZE, 324, GroupLayout.PREFERRED_SIZE)
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                .addComponent(confirmaEmail, GroupLayout.Alignment.LEADING)
                                .addComponent(email_usuario, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 267, GroupLayout.PREFERRED_SIZE))))
                    .addComponent(jLabelTEXTOINICIAL, GroupLayout.PREFERRED_SIZE, 435, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelTITULO)
                    .addComponent(jBtnGravar, GroupLayout.PREFERRED_SIZE, 222, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(28, Short.MAX_VALUE))
        );
        // The vertical layout lists the rows top to bottom in the same order. Each row is aligned
        // on the text baseline, except the e-mail row, which aligns on leading edges.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelTITULO)
                .addGap(26)
                .addComponent(jLabelTEXTOINICIAL, GroupLayout.PREFERRED_SIZE, 37, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelCPF)
                    .addComponent(jTextCPF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelSomenteNumeros))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextRG, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelRG))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextCargo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelCargo)
                    .addComponent(jTextSetor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelSetor))
                .addGap(6)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelnome_usuario)
                    .addComponent(nome_usuario, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextDDD, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(telefone_usuario, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelRamal)
                    .addComponent(ramal_usuario, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelTelefone)
                    .addComponent(jLabelDDD))
                .addGap(8)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(email_usuario, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelEmail))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(confirmaEmail, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelConfirmaEmail))
                .addGap(15)
                .addComponent(jLabelDadosBanco, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelNumeroBanco)
                    .addComponent(numero_banco_usuario, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelCNPJ)
                    .addComponent(cnpjCorretora, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelNomeBanco)
                    .addComponent(nome_banco_usuario, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jBtnGravar)
                .addContainerGap(74, Short.MAX_VALUE))
        );

        getContentPane().setLayout(layout);

        // Centers the fixed 479x505 window. On a 1920x1080 screen, integer division places it at x
        // = (1920-479)/2 = 720 and y = (1080-505)/2 = 287.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        setBounds((screenSize.width - 479) / 2, (screenSize.height - 505) / 2, 479, 505);
    }

    /**
     * Runs only when the trimmed text is 14 characters, that is, when the first and last positions
     * are filled. The four substrings drop indexes 3, 7 and 11, the mask's separators:
     * "123.456.789-09" becomes "12345678909". Otherwise cpfValido keeps its previous value.
     */
    private void jTextCPFKeyReleased() {
        if (jTextCPF.getText().trim().length() == 14) {
            String cpf = jTextCPF.getText();
            cpf = cpf.substring(0, 3) + cpf.substring(4, 7) + cpf.substring(8, 11) + cpf.substring(12, 14);

            if (CPF.validaCPF(cpf)) {
                this.cpfValido = true;
            } else {
                this.cpfValido = false;
            }
        }
    }

    /**
     * Validates first and stops with an error dialog if any message was produced. It then writes
     * each field, encrypted, into the key file and closes it. Next it sends the plain values to
     * the controller together with the file path. Finally it hands control back to frmRetorno,
     * whatever the send result was.
     */
    private void jBtnGravarMouseReleased() {
        boolean bResp = false;

        String sResp = validaCamposObrigatorios();

        if (!StringUtil.isEmpty(sResp)) {
            ViewUtil.showErrorDialog("Validação de campos obrigatórios:<br>" + sResp);
            return;
        }

        // Cria (ou abre) arquivo da chave para gravar
        Arquivo chavesArq = new Arquivo(chavesObj.getPathArquivo());

        log.debug("Salvando dados do usuário no arquivo de chaves...");

        // Each value is trimmed and encrypted separately under the key's 16-character secret. Each
        // is stored under the name bloquearCampos reads back; the confirmation e-mail is not
        // stored.
        chavesArq.setConfig("CPF", Simetrica.encriptaSimples(jTextCPF.getText().trim(), chavesObj.getChaveSecreta16carac()));
        chavesArq.setConfig("nomeCompleto", Simetrica.encriptaSimples(nome_usuario.getText().trim(), chavesObj.getChaveSecreta16carac()));
        chavesArq.setConfig("telefone", Simetrica.encriptaSimples(telefone_usuario.getText().trim(), chavesObj.getChaveSecreta16carac()));
        chavesArq.setConfig("ramal", Simetrica.encriptaSimples(ramal_usuario.getText().trim(), chavesObj.getChaveSecreta16carac()));
        chavesArq.setConfig("numeroBanco", Simetrica.encriptaSimples(numero_banco_usuario.getText().trim(), chavesObj.getChaveSecreta16carac()));
        chavesArq.setConfig("nomeBanco", Simetrica.encriptaSimples(nome_banco_usuario.getText().trim(), chavesObj.getChaveSecreta16carac()));
        chavesArq.setConfig("email", Simetrica.encriptaSimples(email_usuario.getText().trim(), chavesObj.getChaveSecreta16carac()));
        chavesArq.setConfig("cargo", Simetrica.encriptaSimples(jTextCargo.getText().trim(), chavesObj.getChaveSecreta16carac()));
        chavesArq.setConfig("setor", Simetrica.encriptaSimples(jTextSetor.getText().trim(), chavesObj.getChaveSecreta16carac()));
        chavesArq.setConfig("ddd", Simetrica.encriptaSimples(jTextDDD.getText().trim(), chavesObj.getChaveSecreta16carac()));
        chavesArq.setConfig("rg", Simetrica.encriptaSimples(jTextRG.getText().trim(), chavesObj.getChaveSecreta16carac()));
        chavesArq.setConfig("cnpjCorretora", Simetrica.encriptaSimples(cnpjCorretora.getText().trim(), chavesObj.getChaveSecreta16carac()));

        // Closed before the path is handed to enviarChave below.
        chavesArq.fecha();

        // Name/value pairs in plain text, kept in the order they are added below.
        ArrayList<String[]> parametros = new ArrayList<>();

        parametros.add(new String[]{"chavePublica", publica});
        parametros.add(new String[]{"CPF", jTextCPF.getText().trim()});
        parametros.add(new String[]{"nomeCompleto", nome_usuario.getText().trim()});
        // Phone and extension travel as one value: "3333-4444" and "1234" give "3333-4444 r:1234".
        // The DDD is sent separately.
        parametros.add(new String[]{"telefone", telefone_usuario.getText().trim() + " r:" + ramal_usuario.getText().trim()});
        parametros.add(new String[]{"numeroBanco", numero_banco_usuario.getText().trim()});
        parametros.add(new String[]{"nomeBanco", nome_banco_usuario.getText().trim()});
        parametros.add(new String[]{"email", email_usuario.getText().trim()});
        parametros.add(new String[]{"cargo", jTextCargo.getText().trim()});
        parametros.add(new String[]{"setor", jTextSetor.getText().trim()});
        parametros.add(new String[]{"ddd", jTextDDD.getText().trim()});
        parametros.add(new String[]{"rg", jTextRG.getText().trim()});
        parametros.add(new String[]{"cnpjCorretora", cnpjCorretora.getText().trim()});
        // The institution type is sent as its toString text.
        parametros.add(new String[]{"tipoInstituicao", chavesObj.getTipoInstituicao().toString()});

        // Only when this returns true is retornoPedeAssinatura called for this computer.
        bResp = controlador.enviarChave(parametros, chavesObj.getPathArquivo(), codigoComputador);

        if (bResp) {
            this.getFrmRetorno().retornoPedeAssinatura(codigoComputador);
        }

        // Runs on success and failure alike, refreshing the computer list before the previous
        // frame is shown.
        this.getFrmRetorno().preencheComputadores();

        this.getFrmRetorno().setVisible(true);
        // The frame is hidden and disposed, so another request needs a new prototype instance.
        this.setVisible(false);
        this.dispose();
    }

    private void confirmaEmailKeyReleased() {
        if (email_usuario.getText().trim().equalsIgnoreCase(confirmaEmail.getText().trim())
                && email_usuario.getText().trim().length() > 5
                && email_usuario.getText().indexOf("@") > 0
                && email_usuario.getText().trim().length() - 1 > email_usuario.getText().trim().indexOf("@")) {
            emailOK = true;
        } else {
            emailOK = false;
        }
    }

    /**
     * Returns the frame set by setFrmRetorno; it is null until that setter runs.
     */
    public frmGerenciaChaves getFrmRetorno() {
        return frmRetorno;
    }

    /**
     * Must be called before the user can press the send button.
     */
    public void setFrmRetorno(frmGerenciaChaves frmRetorno) {
        this.frmRetorno = frmRetorno;
    }

    /**
     * Returns the error messages joined together, each prefixed by <br> for the HTML dialog, or an
     * empty string when everything passes. Every check runs, so the dialog lists all problems at
     * once.
     */
    private String validaCamposObrigatorios() {
        String sRet = "";

        // Compares with the exact text of a blank CPF mask. A partly filled CPF therefore passes
        // this check and is left to the validity check at the end.
        if (jTextCPF.getText().equalsIgnoreCase("   .   .   -  ")) {
            sRet += "<br>O número do CPF é obrigatório.";
        }

        if (jTextRG.getText().trim().isEmpty()) {
            sRet += "<br>O número do RG é obrigatório.";
        }

        if (jTextCargo.getText().trim().isEmpty()) {
            sRet += "<br>O Cargo do usuário é obrigatório.";
        }

        if (jTextSetor.getText().trim().isEmpty()) {
            sRet += "<br>O Setor do usuário é obrigatório.";
        }

        if (nome_usuario.getText().trim().isEmpty()) {
            sRet += "<br>O Nome do usuário é obrigatório.";
        }

        if (jTextDDD.getText().trim().isEmpty()) {
            sRet += "<br>O DDD do telefone é obrigatório.";
        }

        // The blank "####-####" mask trims to its hyphen, so the hyphen is dropped before the check.
        if (telefone_usuario.getText().replace("-", "").trim().isEmpty()) {
            sRet += "<br>O Número do telefone é obrigatório.";
        }

        if (email_usuario.getText().trim().isEmpty()) {
            sRet += "<br>O email do usuário é obrigatório.";
        }

        // Trimmed once and reused by both the required check and the zero check.
        String numeroBanco = numero_banco_usuario.getText().trim();

        // The bank number is required only for banks; for other types an empty number is accepted
        // here.
        if (numeroBanco.isEmpty() && this.chavesObj.getTipoInstituicao() == TipoInstituicao.TIPO_BANCO) {
            sRet += "<br>O Número do banco é obrigatório.";
        }

        // Valida se cnpj foi preenchido e é certo: SOMENTE instituicao não bancária tem cnpj.
        String cnpj = Util.tiraFormato(cnpjCorretora.getText().trim());

        // Only TIPO_CORRETORA is checked. Util.valida_CpfCnpj receives the text after
        // Util.tiraFormato.
        if (this.chavesObj.getTipoInstituicao() == TipoInstituicao.TIPO_CORRETORA && !Util.valida_CpfCnpj(cnpj)) {
            sRet += "<br>O CNPJ da institução está inválido.";
        }

        // Rejects an all-zero number of one to three digits, for every institution type.
        if (numeroBanco.equals("0") || numeroBanco.equals("00") || numeroBanco.equals("000")) {
            sRet += "<br>O Número do banco não pode ser zero";
        }

        if (nome_banco_usuario.getText().trim().isEmpty()) {
            sRet += "<br>O Nome do banco é obrigatório.";
        }

        // Recomputes the flag here because neither setText from bloquearCampos nor edits to the
        // first e-mail box fire this listener.
        confirmaEmailKeyReleased();
        if (!emailOK) {
            sRet += "<br>O campo e-mail e confirmação não estão corretos.";
        }

        // Same for the CPF. But when its trimmed text is not 14 characters, the flag keeps
        // whatever the last complete check left, which is false if none ran.
        jTextCPFKeyReleased();
        if (!cpfValido) {
            sRet += "<br>O CPF informado não é válido.";
        }

        return sRet;

    }

// Variables declaration - do not modify
    private javax.swing.JTextField confirmaEmail;
    private javax.swing.JTextField email_usuario;
    private javax.swing.JButton jBtnGravar;
    private javax.swing.JLabel jLabelSomenteNumeros;
    private javax.swing.JLabel jLabelCPF;
    private javax.swing.JLabel jLabelCargo;
    private javax.swing.JLabel jLabelDDD;
    private javax.swing.JLabel jLabelDadosBanco;
    private javax.swing.JLabel jLabelEmail;
    private javax.swing.JLabel jLabelConfirmaEmail;
    private javax.swing.JLabel jLabelNomeBanco;
    private javax.swing.JLabel jLabelNumeroBanco;
    private javax.swing.JLabel jLabelRG;
    private javax.swing.JLabel jLabelRamal;
    private javax.swing.JLabel jLabelSetor;
    private javax.swing.JLabel jLabelTEXTOINICIAL;
    private javax.swing.JLabel jLabelTITULO;
    private javax.swing.JLabel jLabelTelefone;
    private javax.swing.JLabel jLabelnome_usuario;
    private javax.swing.JTextField jTextCargo;
    /**
     * Holds the masked CPF text, whose 14-character shape jTextCPFKeyReleased and the blank check
     * rely on.
     */
    private javax.swing.JTextField jTextCPF;
    private javax.swing.JTextField jTextDDD;
    private javax.swing.JTextField jTextRG;
    private javax.swing.JTextField jTextSetor;
    /**
     * Protected, unlike most fields, so subclasses and classes in the telas package can reach it.
     */
    protected javax.swing.JTextField nome_banco_usuario;
    private javax.swing.JTextField nome_usuario;
    protected javax.swing.JTextField numero_banco_usuario;
    private javax.swing.JFormattedTextField ramal_usuario;
    private javax.swing.JTextField telefone_usuario;
    private JLabel jLabelCNPJ;
    /**
     * init hides it for banks, but it is still read: its text is encrypted, stored and sent with
     * every request.
     */
    private JFormattedTextField cnpjCorretora;
// End of variables declaration
}
