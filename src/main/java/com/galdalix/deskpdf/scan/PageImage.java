/*
 * Holds one scanned page as a temporary PNG file plus its original pixel size and bit depth. The
 * constructor writes the image to the file, then reloads it and, when width × height × 4 exceeds
 * MAX_SIZE, downsamples it and rewrites the file, so createFullImage and the PDF builder read the
 * bounded version. destroy removes the file, while dispose only releases the thumbnail.
 */
package com.galdalix.deskpdf.scan;

import com.galdalix.awt.image.BufferedImageConverter;
import com.galdalix.common.exception.DDException;

import de.intarsys.tools.file.TempTools;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class PageImage {

    private int originalWidth;
    private int originalHeight;
    private int pixelSize;

    private File file;
    private BufferedImage thumbnail;


    /**
     * Upper bound on width × height × 4, the estimated bytes of the decoded image; loadImage
     * shrinks anything above it.
     */
    private static final int MAX_SIZE = 15728640;

    public PageImage(Image image, int originalWidth, int originalHeight, int pixelSize) {
        this.originalWidth = originalWidth;
        this.originalHeight = originalHeight;
        this.pixelSize = pixelSize;

        RenderedImage ri = null;

        // Images that are not already rendered are converted to a BufferedImage so ImageIO can
        // encode them.
        if (image instanceof RenderedImage)
            ri = (RenderedImage) image;
        else
            ri = BufferedImageConverter.createBufferedImage(image, null);
        // Set only after both the write and the size check succeed; otherwise the finally block
        // deletes the half-made temp file, including when scaleImageIfNecessary throws a
        // DDException that the IOException catch does not handle.
        boolean written = false;
        try {
            init();
            ImageIO.write(ri, "png", file);
            scaleImageIfNecessary();
            written = true;
        }
        catch (IOException e) {
            throw new DDException(5, e);
        }
        finally {
            if (!written && file != null && file.exists())
                file.delete();
        }

        if (ri instanceof BufferedImage) {
            ((BufferedImage)ri).flush();
        }
    }

    public final File getFile() {
        return file;
    }

    public final BufferedImage getThumbnail() {
        return thumbnail;
    }

    public final int getOriginalWidth() {
        return originalWidth;
    }

    public final int getOriginalHeight() {
        return originalHeight;
    }

    public final int getPixelSize() {
        return pixelSize;
    }

    public final BufferedImage createFullImage() {
        try {
            return loadImage(file, false);
        }
        catch (IOException e) {
            throw new DDException(5, e);
        }
    }

    public final void dispose() {
        if (thumbnail != null)
            thumbnail.flush();
        thumbnail = null;
    }

    public final void destroy() {
        dispose();
        if (file.exists())
            file.delete();
    }

    private static BufferedImage loadImage(File file, boolean replaceFile)
            throws IOException {

        // ImageIO.read returns null when no reader fits; the file is a PNG ImageIO wrote.
        BufferedImage image = ImageIO.read(file);
        if (image == null) {
            throw new IOException("No image reader for " + file);
        }

        // Scale keeps the area under MAX_SIZE: for 3000 × 2000 the size is 24,000,000, scale is
        // sqrt(15728640 / 24000000) ≈ 0.81, giving 2428 × 1619.
        float scale = 1f;
        int size = (int)(scale * image.getWidth() * scale * image.getHeight() * 4f);

        if (size > PageImage.MAX_SIZE)
            scale = (float)Math.sqrt(PageImage.MAX_SIZE / (float)size);

        if (scale == 1f)
            return image;

        // The copy is TYPE_INT_RGB, so any alpha channel in the read PNG is dropped.
        BufferedImage scaled = new BufferedImage((int)(scale * image.getWidth()),
                (int)(scale * image.getHeight()),
                BufferedImage.TYPE_INT_RGB);

        Graphics2D g2d = (Graphics2D)scaled.getGraphics();
        g2d.drawRenderedImage(image, AffineTransform.getScaleInstance(scale, scale));
        g2d.dispose();
        image.flush();
        // Only the constructor's check passes true, writing the reduced image back so the file
        // itself stays within the bound; createFullImage passes false and leaves the file
        // untouched.
        if (replaceFile)
            ImageIO.write(scaled, "png", file);
        return scaled;
    }

    private void init() throws IOException {
        file = TempTools.createTempFile("ddimg", ".png");
    }

    private void scaleImageIfNecessary() {
        try {
            BufferedImage scaled= loadImage(file, true);
            scaled.flush();
        }
        catch (IOException e) {
            throw new DDException(5, e);
        }
    }
}
