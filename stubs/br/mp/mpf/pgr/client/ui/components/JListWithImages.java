/*
 * Stand-in for the JListWithImages of the maker's client framework, which no registry serves:
 * a list of JLabels, each drawn with its icon.
 */
package br.mp.mpf.pgr.client.ui.components;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

public class JListWithImages extends JList<JLabel> {

    private static final long serialVersionUID = 1L;

    public static final int SINGLE_SELECTION = ListSelectionModel.SINGLE_SELECTION;

    /** Kept in step with setEnabled. */
    public boolean enabled = true;

    public JListWithImages() {
        setCellRenderer(new ListCellRenderer<JLabel>() {
            @Override
            public Component getListCellRendererComponent(JList<? extends JLabel> list, JLabel item, int index,
                    boolean selecionado, boolean foco) {
                item.setOpaque(true);
                item.setBackground(selecionado ? list.getSelectionBackground() : list.getBackground());
                item.setForeground(selecionado ? list.getSelectionForeground() : list.getForeground());
                item.setEnabled(list.isEnabled());
                return item;
            }
        });
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.enabled = enabled;
    }

    /** Replaces the list's content; the item selected before stays selected when it is still there. */
    public void addItens(ItensJlistImagens itens) {
        String selecionado = getSelectedValue() == null ? null : getSelectedValue().getName();
        setListData(itens.getItens());
        for (int i = 0; i < itens.getItens().size(); i++) {
            if (itens.getItens().get(i).getName().equals(selecionado)) {
                setSelectedIndex(i);
            }
        }
    }
}
