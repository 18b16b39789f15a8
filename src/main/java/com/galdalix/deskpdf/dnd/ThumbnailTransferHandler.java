package com.galdalix.deskpdf.dnd;

import java.awt.Image;
import java.awt.Point;
import java.awt.event.InputEvent;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * TransferHandler whose drags show the source component's selection icon (IHasIcon) as the drag
 * image, centred on the cursor. Subclasses supply the transfer itself.
 */
public class ThumbnailTransferHandler extends TransferHandler {

    @Override
    public void exportAsDrag(JComponent comp, InputEvent e, int action) {
        Image image = null;
        if (SwingDragImages.isSupported() && comp instanceof IHasIcon) {
            image = SwingDragImages.toImage(((IHasIcon) comp).getSelectionIcon(), comp);
        }
        setDragImage(image);
        if (image != null) {
            setDragImageOffset(new Point(-image.getWidth(null) / 2, -image.getHeight(null) / 2));
        }
        super.exportAsDrag(comp, e, action);
    }
}
