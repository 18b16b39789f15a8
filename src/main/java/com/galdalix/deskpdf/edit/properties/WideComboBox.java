package com.galdalix.deskpdf.edit.properties;

import java.awt.Dimension;

import javax.swing.JComboBox;

/**
 * Base combo box of the quick-properties dialog: its popup list is as wide as the widest entry
 * even when the box itself is narrower, and it knows the dialog it sits in.
 */
public class WideComboBox extends JComboBox {

    private QuickPropertiesDialog dialog;

    /** True while the box lays itself out, so the layout sees the real width. */
    private boolean layingOut;

    public WideComboBox() {
        super();
    }

    public WideComboBox(Object[] items) {
        super(items);
    }

    public void setDialog(QuickPropertiesDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * True while the dialog fills its fields from the node; false when the box is in no dialog.
     */
    public boolean isUpdating() {
        return dialog != null && dialog.isUpdating();
    }

    @Override
    public void doLayout() {
        try {
            layingOut = true;
            super.doLayout();
        } finally {
            layingOut = false;
        }
    }

    /**
     * The popup takes its width from getSize(), so outside layout the preferred width is reported
     * when it is larger.
     */
    @Override
    public Dimension getSize() {
        Dimension dim = super.getSize();
        if (!layingOut) {
            dim.width = Math.max(dim.width, getPreferredSize().width);
        }
        return dim;
    }
}
