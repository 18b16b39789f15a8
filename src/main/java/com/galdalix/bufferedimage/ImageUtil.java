/*
 * Bicubic, quality-hinted scaling of a BufferedImage into a new ARGB image.
 */
package com.galdalix.bufferedimage;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Image helpers.
 */
public final class ImageUtil {

    /**
     * Returns a copy of the image scaled to width x height, with transparency kept.
     */
    public static BufferedImage resize(BufferedImage image, int width, int height) {
        // Sizes are clamped to at least 1, because BufferedImage rejects zero or negative sizes: a
        // width of 0 gives a 1-pixel-wide result.
        BufferedImage result = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = result.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            // Drawing into the full target size stretches or shrinks the source; the aspect ratio
            // is not preserved.
            g.drawImage(image, 0, 0, result.getWidth(), result.getHeight(), null);
        } finally {
            g.dispose();
        }
        return result;
    }

    private ImageUtil() {
    }
}
