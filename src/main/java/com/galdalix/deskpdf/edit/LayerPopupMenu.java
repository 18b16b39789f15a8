package com.galdalix.deskpdf.edit;

import javax.swing.JMenu;

/**
 * Popup menus built from layer folders. An entry of such a folder that is a MenuProvider adds
 * its own submenu.
 */
public final class LayerPopupMenu {

    private LayerPopupMenu() {
    }

    /** A layer entry that supplies a whole submenu rather than a single action. */
    public interface MenuProvider {

        JMenu getMenu();
    }
}
