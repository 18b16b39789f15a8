package com.galdalix.deskpdf.edit.properties;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Combo box of the font aliases. The entries are the alias names, each shown in its own font.
 */
public final class FontComboBox extends WideComboBox {

    private final Map<String, FontAlias> aliases = new HashMap<String, FontAlias>();

    public FontComboBox(FontAlias[] fonts) {
        super();
        setEditable(false);
        for (FontAlias font : fonts) {
            aliases.put(font.getAlias(), font);
            addItem(font.getAlias());
        }
        setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                FontAlias font = aliases.get(value);
                if (font != null && font.getFont() != null) {
                    c.setFont(font.getFont().deriveFont(list.getFont().getSize2D()));
                }
                return c;
            }
        });
    }

    /**
     * Returns the alias name of the selected entry, or null when nothing is selected.
     */
    public String getSelectedFontName() {
        Object item = getSelectedItem();
        return item == null ? null : item.toString();
    }
}
