package org.netbeans.api.visual.widget;

import com.galdalix.bufferedimage.DDBufferedImage;
import com.galdalix.deskpdf.edit.PDFDataObject;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

import javax.swing.GrayFilter;

import org.openide.ErrorManager;

// supports painting the image as disabled

// also supports drawing the image using different options

/**
 * This class represent an image widget.
 *
 */
public class ResizableImageWidget extends Widget {

    private Image image, disabledImage;
    private boolean paintAsDisabled;

    private Rectangle widgetBounds = new Rectangle(0, 0, 1, 1);

    /**
     * Creates an image widget.
     * @param scene the scene
     */
    public ResizableImageWidget(Scene scene) {
        super(scene);
    }

    /**
     * Creates an image widget with image
     * @param scene the scene
     * @param image the image
     */
    public ResizableImageWidget(Scene scene, Image image) {
        super(scene);
        setImage(image);
    }

    /**
     * Returns an image of the widget.
     * @return the image
     */
    public Image getImage() {
        return image;
    }

    /**
     * Set the image bounds for Rendering
     * @param iBounds the bounds used when rendering the image
     */
    public void setImageBounds(Rectangle iBounds) {
        this.imageBounds = iBounds;
    }

    /**
     * Set the image x and y translate during Rendering
     * @param x the horizontal translation
     * @param y the vertical translation
     */
    public void setImageTranslate(int x, int y) {
        this.imageTranslate = new java.awt.Point(x, y);
    }

    public void setWidgetBounds(Rectangle ibounds) {
        widgetBounds = ibounds;
        this.width = widgetBounds.width;
        this.height = widgetBounds.height;
        revalidate();
    }

    /**
     * Sets an image for the widget.
     * @param image the image
     */
    public void setImage(Image image) {
        if (this.image == image) {
            return;
        }

        setImageCore(image);
    }

    protected boolean isRepaintRequiredForRevalidating() {
        return false;
    }

    protected void freeCachedImage() {
        if (cachedImage != null) {
            cachedImage.flush();
            cachedImage = null;
        }
    }

    private void setImageCore(Image image) {
        if (image == this.image) {
            return;
        }

        freeCachedImage();
        int oldWidth = width;
        int oldHeight = height;
        this.image = image;
        // The grey copy came from the old image, so it is rebuilt on the next disabled paint.
        disabledImage = null;
        // Image sizes come from the image itself; width and height stay as set by setWidgetBounds.
        iwidth = image != null ? image.getWidth(null) : 0;
        iheight = image != null ? image.getHeight(null) : 0;
        if (oldWidth == width && oldHeight == height) {
            repaint();
        } else {
            revalidate();
        }
    }

    /**
     * Returns whether the image is painted as disabled.
     * @return true, if the image is painted as disabled
     */
    public boolean isPaintAsDisabled() {
        return paintAsDisabled;
    }

    /**
     * Sets whether the image should be painted as disabled.
     * @param paintAsDisabled if true, then image is drawed as disabled
     */
    public void setPaintAsDisabled(boolean paintAsDisabled) {
        boolean repaint = this.paintAsDisabled != paintAsDisabled;
        this.paintAsDisabled = paintAsDisabled;
        if (repaint) {
            repaint();
        }
    }

    @Override
    protected Rectangle calculateClientArea() {
        if (image != null) {
            // The client area uses the widget size, not the image's own size.
            return new Rectangle(0, 0, width, height);
        }
        return super.calculateClientArea();
    }

    @Override
    protected void paintWidget() {
        // Subclasses must override this and call doPaintWidget themselves.
        throw new UnsupportedOperationException("Override this and call doPaintWidget in the subclass");
    }

    private static final AffineTransform IDENTITY = new AffineTransform();//shared to avoid repeated allocation

    protected int width, height, iwidth, iheight;
    protected java.awt.Rectangle imageBounds = new java.awt.Rectangle(0, 0, 1, 1);
    protected java.awt.Point imageTranslate = new java.awt.Point(0, 0);
    protected BufferedImage cachedImage;

    /**
     * Returns true only when an existing cached image was drawn, false for the first render, a
     * disabled paint or no image.
     */
    protected boolean doPaintWidget() {
        if (image == null) {
            return false;
        }
        Graphics2D gr = getGraphics();

        // The cache ignores later changes to imageBounds or imageTranslate until freeCachedImage
        // clears it, as setImageCore does.
        if (cachedImage != null && !paintAsDisabled) {
            gr.drawRenderedImage(cachedImage, IDENTITY);
            return true;
        }

        PDFDataObject.prepareRenderHighestQuality(gr);
        if (image != null) {
            if (paintAsDisabled) {
                if (disabledImage == null) {
                    disabledImage = GrayFilter.createDisabledImage(image);
                    // Waits until the filtered image is fully produced so the draw below paints
                    // all of it.
                    MediaTracker tracker = new MediaTracker(getScene().getView());
                    tracker.addImage(disabledImage, 0);
                    try {
                        tracker.waitForAll();
                    } catch (InterruptedException e) {
                        // After an interrupt, painting goes on with whatever part of the image
                        // exists.
                        ErrorManager.getDefault().notify(e);
                    }
                }

                // This drawImage form takes corner coordinates, not sizes, for both destination
                // and source.
                gr.drawImage(disabledImage, imageBounds.x, imageBounds.y, imageBounds.x + imageBounds.width, imageBounds.y + imageBounds.height, imageTranslate.x, imageTranslate.y, iwidth, iheight, observer);
            } else {

                // TYPE_INT_RGB has no alpha channel, so source transparency is not kept in the
                // cache.
                cachedImage = new DDBufferedImage(imageBounds.width, imageBounds.height, BufferedImage.TYPE_INT_RGB);
                Graphics2D grc = cachedImage.createGraphics();
                // Scales the whole source into the cache, e.g. iwidth 200 drawn from x 0 to
                // imageBounds.width 100 is halved.
                grc.drawImage(image, imageTranslate.x, imageTranslate.y, imageBounds.width, imageBounds.height, 0, 0, iwidth, iheight, observer);
                grc.dispose();
                gr.drawRenderedImage(cachedImage, IDENTITY);
            }
        }
        return false;
    }
    private ImageObserver observer = new ImageObserver() {
        @Override
        public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
            freeCachedImage();
            iwidth = image != null ? image.getWidth(null) : 0;
            iheight = image != null ? image.getHeight(null) : 0;
            repaint();
            getScene().validate();
            // Returning false stops further updates once loading fails or is aborted.
            return (infoflags & (ERROR | ABORT)) == 0;
        }
    };
}
