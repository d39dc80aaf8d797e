/*
 * Stand-in for the ViewUtil of the maker's client framework, which no registry serves: the
 * program's message and password dialogs.
 */
package br.mp.mpf.pgr.util;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public final class ViewUtil {

    private ViewUtil() {
    }

    public static void showErrorDialog(String mensagem) {
        JOptionPane.showMessageDialog(null, html(mensagem), "Erro", JOptionPane.ERROR_MESSAGE);
    }

    public static void showWarnDialog(String mensagem) {
        JOptionPane.showMessageDialog(null, html(mensagem), "Atenção", JOptionPane.WARNING_MESSAGE);
    }

    public static void showInfoDialog(String mensagem) {
        JOptionPane.showMessageDialog(null, html(mensagem), "Informação", JOptionPane.INFORMATION_MESSAGE);
    }

    /** Long messages wrap at about 400 pixels. */
    private static String html(String mensagem) {
        return mensagem.length() > 80 ? "<html><body style='width: 400px'>" + mensagem + "</body></html>" : "<html>" + mensagem + "</html>";
    }

    /** The typed password, or null when the dialog is cancelled. */
    public static String showPasswordDialog(String titulo, String mensagem) {
        JPasswordField campoSenha = new JPasswordField(16);
        JPanel painel = new JPanel(new BorderLayout(0, 5));
        painel.add(new JLabel(mensagem), BorderLayout.NORTH);
        painel.add(campoSenha, BorderLayout.CENTER);
        int opcao = JOptionPane.showConfirmDialog(null, painel, titulo, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        return opcao == JOptionPane.OK_OPTION ? new String(campoSenha.getPassword()) : null;
    }
}
