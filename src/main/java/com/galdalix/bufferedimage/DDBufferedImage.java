package com.galdalix.bufferedimage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * A BufferedImage that can be written to a file.
 */
public class DDBufferedImage extends BufferedImage {

    public DDBufferedImage(int width, int height, int imageType) {
        super(width, height, imageType);
    }

    /**
     * Writes the image in the given format ("bmp", "jpg", ...). Returns false when no writer
     * takes the image.
     */
    public static boolean write(BufferedImage image, String formatName, File file) throws IOException {
        return ImageIO.write(image, formatName, file);
    }
}
