/*
 * Shows a Swing window with one row per computer the controller lists and a column for whether
 * this key file is authorised for it, waiting on a request, or never requested. A signature stored
 * in the Certificado means authorised, and a pedido.<codigo> entry in the key file means
 * requested. init must run before the window is used, since the rows and the button states depend
 * on the keys it sets. The three buttons open the access form, ask the computer for its signature,
 * or return to the main window with the chosen computer.
 */
package telas;

import br.mp.mpf.asspa.client.Arquivo;
import br.mp.mpf.asspa.client.Certificado;
import br.mp.mpf.asspa.client.Util;
import br.mp.mpf.pgr.client.Context;
import br.mp.mpf.pgr.client.http.MensagemErroBuilder;
import br.mp.mpf.pgr.client.to.Computador;
import br.mp.mpf.pgr.client.ui.IconFrame;
import br.mp.mpf.pgr.util.StringUtil;
import br.mp.mpf.pgr.util.ViewUtil;
import br.mp.mpf.spea.simba.transmissor.ControladorTransmissor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.List;

import javax.inject.Inject;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Key manager: every computer with the state of this key for it. From here the user asks a
 * computer for access, fetches its authorisation, and goes on to transmit to an authorised one.
 */
@Component
@Scope("prototype")
public class frmGerenciaChaves extends IconFrame {

    private static final long serialVersionUID = 2417395084116273950L;

    private static final Logger log = LoggerFactory.getLogger(frmGerenciaChaves.class);

    @Inject
    private ControladorTransmissor controlador;

    @Inject
    private Context context;

    @Inject
    private ApplicationContext app;

    /**
     * Set only by init; before that it is null, which is why the table is first filled from init
     * and not from the constructor.
     */
    private Certificado chaves;
    /**
     * The main window that is shown again when the user goes on to transmit.
     */
    private frmPrincipal frameRetorno;
    /** The public key as the computers receive it, the same text that the send uses. */
    private String publica;
    /**
     * The table rows are added in this list's order, so a selected row index is also an index into
     * this list.
     */
    private List<Computador> computadores;

    private JLabel arquivoLabel;
    private JTable computadoresTable;
    private DefaultTableModel computadoresModel;
    private JButton pedirAcessoButton;
    private JButton buscarAutorizacaoButton;
    private JButton transmitirButton;

    public frmGerenciaChaves() {
        initComponents();
    }

    public void init(Certificado chaves, frmPrincipal frameRetorno) {
        this.chaves = chaves;
        this.frameRetorno = frameRetorno;
        // Computed once and reused for both the access request and the signature lookup, so both
        // name the key by the same text.
        this.publica = Util.arrayDeBytes2String(chaves.getPublicaEncriptada("1234567890123456"));
        arquivoLabel.setText("<html>Arquivo de chaves: " + chaves.getPathArquivo() + "</html>");
        preencheComputadores();

        try {
            // A failed check is only logged, so the window still opens when the version cannot be
            // read.
            if (!controlador.isVersaoCertificados()) {
                ViewUtil.showWarnDialog("A lista de computadores deste transmissor está desatualizada.<br>"
                        + "Favor instalar a versão mais nova do transmissor.");
            }
        } catch (IOException e) {
            log.error("Impossível verificar a versão da lista de computadores.", e);
        }
    }

    private void initComponents() {
        // Closing this window ends the whole program instead of returning to the main window.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setTitle("Chaves de Acesso aos Computadores");

        arquivoLabel = new JLabel();
        JLabel instrucaoLabel = new JLabel("<html>Peça acesso a cada computador para o qual vai transmitir. "
                + "Quando o pedido for autorizado, escolha o computador e transmita.</html>");
        JPanel topo = new JPanel(new BorderLayout(0, 5));
        topo.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        topo.add(instrucaoLabel, BorderLayout.NORTH);
        topo.add(arquivoLabel, BorderLayout.SOUTH);

        // Every cell is read-only; the table is only for viewing and choosing a row.
        computadoresModel = new DefaultTableModel(new Object[]{"Computador", "Órgão", "Situação da chave"}, 0) {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean isCellEditable(int linha, int coluna) {
                return false;
            }
        };
        computadoresTable = new JTable(computadoresModel);
        computadoresTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Each change of selection works out again which buttons apply to the chosen row.
        computadoresTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                atualizaBotoes();
            }
        });
        JScrollPane computadoresScrollPane = new JScrollPane(computadoresTable);
        computadoresScrollPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10),
                computadoresScrollPane.getBorder()));

        pedirAcessoButton = new JButton("Pedir acesso", new ImageIcon(getClass().getResource("/telas/imagens/ico_log.gif")));
        pedirAcessoButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                btPedirAcessoMouseReleased();
            }
        });
        buscarAutorizacaoButton = new JButton("Buscar autorização", new ImageIcon(getClass().getResource("/telas/imagens/ico_yes.gif")));
        buscarAutorizacaoButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                retornoPedeAssinatura(getCodigoSelecionado());
            }
        });
        transmitirButton = new JButton("Transmitir para este computador", new ImageIcon(getClass().getResource("/telas/imagens/ico_send.gif")));
        transmitirButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                btTransmitirMouseReleased();
            }
        });
        JPanel botoes = new JPanel(new FlowLayout());
        botoes.add(pedirAcessoButton);
        botoes.add(buscarAutorizacaoButton);
        botoes.add(transmitirButton);

        getContentPane().add(topo, BorderLayout.NORTH);
        getContentPane().add(computadoresScrollPane, BorderLayout.CENTER);
        getContentPane().add(botoes, BorderLayout.SOUTH);
        // No row is selected yet, so all three buttons start disabled, and the short circuit in
        // atualizaBotoes never reaches the still-null key.
        atualizaBotoes();
        setSize(700, 320);
        setLocationRelativeTo(null);
    }

    /** Rebuilds the list of computers with the key's state for each, keeping the selection. */
    public void preencheComputadores() {
        // setRowCount(0) clears the selection, so the index is read first and restored only if it
        // still fits the new list.
        int selecionado = computadoresTable.getSelectedRow();
        computadores = controlador.getComputadores();
        computadoresModel.setRowCount(0);
        for (Computador computador : computadores) {
            computadoresModel.addRow(new Object[]{computador.getNome_computador(), computador.getNome_orgao(),
                    getSituacao(computador.getCodigo_computador())});
        }
        // For example, with row 2 selected and a list that shrinks to 2 computers, index 2 no
        // longer fits and nothing is selected.
        if (selecionado >= 0 && selecionado < computadores.size()) {
            computadoresTable.setRowSelectionInterval(selecionado, selecionado);
        }
        // Called last because restoring the selection fires the listener only when the selection
        // changes; this keeps the buttons in step with the new states even when it does not.
        atualizaBotoes();
    }

    /**
     * The signature is checked first, so a key with a signature shows Autorizada even if a pedido
     * entry is also present.
     */
    private String getSituacao(int codigoComputador) {
        if (isAutorizado(codigoComputador)) {
            return "Autorizada";
        }
        // The key file is read again on each refresh, so a request saved by the access form shows
        // the next time the table is rebuilt.
        String pedido = new Arquivo(chaves.getPathArquivo()).getConfig("pedido." + codigoComputador);
        if (pedido != null) {
            return "Aguardando autorização (pedido em " + pedido + ")";
        }
        return "Acesso não solicitado";
    }

    /**
     * Authorised means the Certificado holds a non-empty signature for that computer code.
     */
    private boolean isAutorizado(int codigoComputador) {
        return StringUtil.isNotEmpty(chaves.getAssinatura(codigoComputador));
    }

    private int getCodigoSelecionado() {
        // Precondition: a row is selected; with none, getSelectedRow gives -1 and the list lookup
        // throws.
        return computadores.get(computadoresTable.getSelectedRow()).getCodigo_computador();
    }

    private void atualizaBotoes() {
        boolean selecionado = computadoresTable.getSelectedRow() >= 0;
        // A selected row enables either the request and fetch buttons or the transmit button,
        // never both.
        boolean autorizado = selecionado && isAutorizado(getCodigoSelecionado());
        pedirAcessoButton.setEnabled(selecionado && !autorizado);
        buscarAutorizacaoButton.setEnabled(selecionado && !autorizado);
        transmitirButton.setEnabled(autorizado);
    }

    private void btPedirAcessoMouseReleased() {
        // The form comes from the Spring context and gets the key text, the keys and the chosen
        // computer; this window hides and is handed over as the one to return to.
        frmDadosUsuario dadosUsuario = app.getBean(frmDadosUsuario.class);
        dadosUsuario.setFrmRetorno(this);
        dadosUsuario.init(publica, chaves, getCodigoSelecionado());
        this.setVisible(false);
        dadosUsuario.setVisible(true);
    }

    /**
     * Asks the computer for its signature of this key: a signature is kept in the key file, an
     * empty answer means the request still awaits authorisation.
     */
    public void retornoPedeAssinatura(int codigoComputador) {
        // Looked up before the try, so the computer's name is available to both the success
        // messages and the error path.
        Computador computador = controlador.getComputador(codigoComputador);
        try {
            String assinatura = controlador.buscaAssinatura(publica, codigoComputador);
            // Only a non-empty answer is stored as the signature; anything else is reported as
            // still awaiting authorisation.
            if (StringUtil.isNotEmpty(assinatura)) {
                chaves.setAssinatura(codigoComputador, assinatura);
                ViewUtil.showInfoDialog("A chave está autorizada para o computador " + computador.getNome_computador() + ".");
            } else {
                ViewUtil.showInfoDialog("O pedido de acesso ao computador " + computador.getNome_computador()
                        + " aguarda autorização.");
            }
        } catch (IOException e) {
            log.error("Erro ao buscar a autorização do computador " + computador.getNome_computador() + ".", e);
            StringBuilder msg = new StringBuilder("Não foi possível buscar a autorização do computador ");
            msg.append(computador.getNome_computador()).append(".");
            MensagemErroBuilder.get(computador).addDadosOrgaoRequisitante(msg);
            ViewUtil.showErrorDialog(msg.toString());
        }
        // The table is refreshed in every outcome, so a newly stored signature shows and the
        // buttons change with it.
        preencheComputadores();
    }

    private void btTransmitirMouseReleased() {
        // Hands the chosen computer number to the shared Context and the keys to the controller,
        // then reloads the main window with these keys and disposes of this window.
        context.setNumeroComputador(getCodigoSelecionado());
        controlador.setCertCliente(chaves);
        frameRetorno.abrirAsChaves(chaves);
        frameRetorno.setVisible(true);
        this.dispose();
    }
}
