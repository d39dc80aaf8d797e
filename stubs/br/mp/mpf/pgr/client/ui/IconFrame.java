/*
 * Stand-in for the IconFrame of the maker's client framework, which no registry serves:
 * a JFrame with the program's icon.
 */
package br.mp.mpf.pgr.client.ui;

import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

public class IconFrame extends JFrame {

    private static final long serialVersionUID = 1L;

    public IconFrame() {
        URL icone = IconFrame.class.getResource("/telas/imagens/ico_send.gif");
        if (icone != null) {
            setIconImage(new ImageIcon(icone).getImage());
        }
    }
}
