/*
 * Offers a fixed string to the system clipboard in string flavor only, and acts as its own owner.
 */
package com.galdalix.deskpdf.edit;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Copied text for the system clipboard, offered as a plain string; it is its own clipboard owner.
 */
final class ClipboardData implements Transferable, ClipboardOwner {

    private final String text;

    ClipboardData(String text) {
        this.text = text;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        // A new array is returned on each call, so callers cannot change the supported flavors.
        return new DataFlavor[]{DataFlavor.stringFlavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return DataFlavor.stringFlavor.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        // Any flavor other than stringFlavor is refused with UnsupportedFlavorException.
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return text;
    }

    /**
     * Nothing is held that needs releasing when another owner replaces the contents.
     */
    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
    }
}
