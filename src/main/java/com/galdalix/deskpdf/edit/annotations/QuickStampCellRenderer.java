/*
 * A Swing list renderer that shows each QuickStamp as its thumbnail on the left and its name on
 * the right. One panel is reused for every cell and recoloured for the selection state.
 */
package com.galdalix.deskpdf.edit.annotations;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

class QuickStampCellRenderer extends JPanel implements ListCellRenderer {
    private JLabel nameLabel = new JLabel(" ", SwingConstants.CENTER);
    private JLabel imageLabel = new JLabel();

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // The list must hold only QuickStamp values, or this cast throws.
        final QuickStamp q = (QuickStamp) value;
        setStamp(q, null);

        // Colours go to the panel and the name label; the image label is not opaque, so the
        // panel's background shows behind the thumbnail.
        if (isSelected)
            adjustColors(list.getSelectionBackground(), list.getSelectionForeground(), this, nameLabel);
        else
            adjustColors(list.getBackground(), list.getForeground(), this, nameLabel);

        return this;
    }



    public final void setStamp(QuickStamp q, String text) {
        final String name = q.getName();
        // On first call this may decrypt the stamp and build its thumbnail, which can prompt for
        // the quickstamp password. A null result clears the icon.
        final ImageIcon thumbnail = q.getThumbnail();
        if (text!=null) {
            nameLabel.setText(text);
        }
        else {
            // With no override text, the name is wrapped in an HTML h3 so the label shows it as a
            // heading.
            nameLabel.setText("<html><body><h3>"+name+"</h3></body></html>");
        }
        imageLabel.setIcon(thumbnail);
    }
    QuickStampCellRenderer() {
        imageLabel.setOpaque(false);
        imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        imageLabel.setVerticalAlignment(SwingConstants.CENTER);

        int imageSize = QuickStamp.THUMBNAIL_SIDE+4;

        // The 5-pixel gaps together with the 5-pixel empty border space the thumbnail from the
        // name and from the cell edges.
        this.setLayout(new BorderLayout(5, 5));
        this.add(imageLabel, BorderLayout.WEST);
        this.add(nameLabel, BorderLayout.CENTER);

        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        setOpaque(true);
    }

    private void adjustColors(Color bg, Color fg, Component... components) {
        for (Component c : components) {
            c.setForeground(fg);
            c.setBackground(bg);
        }
    }
}
