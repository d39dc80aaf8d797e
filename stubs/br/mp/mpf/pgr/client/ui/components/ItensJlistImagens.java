/*
 * Stand-in for the ItensJlistImagens of the maker's client framework, which no registry serves:
 * the items of a JListWithImages, one JLabel named after each case.
 */
package br.mp.mpf.pgr.client.ui.components;

import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class ItensJlistImagens {

    private final Vector<JLabel> itens = new Vector<>();

    /** ico_send for a sent case, ico_yes for a validated one, ico_no otherwise. */
    public void colocarItemNoVetor(String nome, boolean validado, boolean semUso, boolean enviado) {
        String imagem = enviado ? "ico_send.gif" : validado ? "ico_yes.gif" : "ico_no.gif";
        JLabel item = new JLabel(nome, new ImageIcon(ItensJlistImagens.class.getResource("/telas/imagens/" + imagem)),
                SwingConstants.LEFT);
        item.setName(nome);
        itens.add(item);
    }

    public Vector<JLabel> getItens() {
        return itens;
    }
}
