package com.galdalix.deskpdf.dnd;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.dnd.DragSource;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

/**
 * Drag images for Swing drag and drop. INIT() asks once whether the platform shows an image under
 * the cursor during a drag; ThumbnailTransferHandler then hands the drag icon of the source list
 * (IHasIcon) to Swing as the drag image.
 */
public final class SwingDragImages {

    private SwingDragImages() {
    }

    /** Safe to call more than once; only the first call asks the platform. */
    public static synchronized void INIT() {
        if (initialized) {
            return;
        }
        initialized = true;
        supported = !GraphicsEnvironment.isHeadless() && DragSource.isDragImageSupported();
    }

    /** True when INIT() has run and the platform draws drag images. */
    public static boolean isSupported() {
        return supported;
    }

    /** Paints the icon into a translucent-capable image, or returns null for a null or empty icon. */
    static Image toImage(Icon icon, Component c) {
        if (icon == null || icon.getIconWidth() <= 0 || icon.getIconHeight() <= 0) {
            return null;
        }
        BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            icon.paintIcon(c, g, 0, 0);
        } finally {
            g.dispose();
        }
        return image;
    }

    private static boolean initialized;
    private static boolean supported;
}
