/*
 * Stand-in for the splash window of the maker's client framework, which no registry serves:
 * the program's image with its name over it.
 */
package br.mp.mpf.pgr.client.ui;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class frmEntrada extends IconFrame {

    private static final long serialVersionUID = 1L;

    public frmEntrada(String caminhoImagem, String titulo) {
        setTitle(titulo);
        setUndecorated(true);
        JLabel imagem = new JLabel(titulo, new ImageIcon(frmEntrada.class.getResource(caminhoImagem)), SwingConstants.CENTER);
        imagem.setHorizontalTextPosition(SwingConstants.CENTER);
        imagem.setVerticalTextPosition(SwingConstants.CENTER);
        getContentPane().add(imagem);
        pack();
        setLocationRelativeTo(null);
    }
}
