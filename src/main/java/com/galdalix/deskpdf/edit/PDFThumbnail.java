/*
 * Represents one page's thumbnail: its target size, a lazily rendered ARGB image, and the loading
 * and selection flags used by the thumbnail view. load waits for the page render worker, draws the
 * page image scaled to fit and centred on a transparent canvas, and files the thumbnail in the
 * shared undisplayed cache. getImage then moves it to the displayed cache each time the image is
 * requested. invalidate, evict and dispose drop the image so that a later load renders it again;
 * the object acts as its own image wrapper, so image is either null or this.
 */
package com.galdalix.deskpdf.edit;

import com.galdalix.bufferedimage.DDBufferedImage;
import com.galdalix.deskpdf.dnd.IThumbnail;
import com.galdalix.deskpdf.dnd.IThumbnailImage;
import com.galdalix.deskpdf.util.IEvictable;
import com.galdalix.deskpdf.util.MRUCache;

import de.intarsys.pdf.pd.PDPage;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

public class PDFThumbnail implements IThumbnail, IThumbnailImage, IEvictable {
    /**
     * Static, so shared by every thumbnail instance; each thumbnail serves as both key and value,
     * and each cache is created with capacity 30.
     */
    private static final MRUCache<PDFThumbnail, PDFThumbnail> displayed =
            new MRUCache<PDFThumbnail, PDFThumbnail>(30); // max 30 displayed thumbnails
    private static final MRUCache<PDFThumbnail, PDFThumbnail> undisplayed =
            new MRUCache<PDFThumbnail, PDFThumbnail>(30); // max 30 loaded but not yet displayed thumbnails

    private PDFDataObject.ThumbnailSupport support;
    private PDPage cachedPage;
    private Dimension size, borderSize;
    /**
     * Volatile so threads other than the loader see completion; set even when loading failed.
     */
    private volatile boolean loaded;
    private IThumbnailImage image;
    private boolean loading;
    private boolean selected;
    private int pageNumber;
    private BufferedImage thumbnailImage;
    private String description;

    public PDFThumbnail(PDFDataObject.ThumbnailSupport support, int pageNumber) {
        this.support = support;
        this.pageNumber = pageNumber;
        this.size = support.getSize(pageNumber);
        // Starts equal to the target size and becomes the drawn area after load.
        this.borderSize = new Dimension(size);
    }


    public final int getPageNumber() {
        return pageNumber;
    }

    public final void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public final void cachePage() {
        PDFDataObject myDO = support.getDataObject();
        // Holds a reference to the page until releaseCachedPage or dispose clears it.
        cachedPage = myDO.getPage(pageNumber).getPage();
    }

    public final PDPage getCachedPage() {
        return cachedPage;
    }

    public final void releaseCachedPage() {
        cachedPage = null;
    }

    @Override
    public final Dimension getSize() {
        return size;
    }

    @Override
    public final Dimension getBorderSize() {
        return borderSize;
    }

    @Override
    public final IThumbnailImage getImage() {
        // Once loaded, each call moves the thumbnail from undisplayed to displayed; while
        // unloaded, nothing moves.
        if (image != null) {
            synchronized (undisplayed) {
                undisplayed.remove(this);
            }
            displayed.put(this, this);
        }
        return image;
    }

    @Override
    public final String getDescription() {
        return Integer.toString(pageNumber);
    }

    @Override
    public final boolean isLoaded() {
        return loaded;
    }

    @Override
    public final boolean isLoading() {
        return loading;
    }

    @Override
    public final void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public final boolean isSelected() {
        return selected;
    }

    @Override
    public final void load() {
        try {
            // Polls every 20 ms until the page render worker stops; an interruption ends the wait
            // and skips drawing, but the thumbnail is still marked loaded.
            while (PageImage.isRenderWorkerRunning()) {
                Thread.sleep(20);
            }
            int width = size.width;
            int height = size.height;
            BufferedImage bi = new DDBufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = (Graphics2D)bi.createGraphics();
            Color transparent = new Color(0, 0, 0, 0);
            g.setColor(transparent);
            g.setComposite(AlphaComposite.Src);
            g.fillRect(0, 0, width, height);
            BufferedImage src = support.getThumbnail(pageNumber);
            // center and scale thumbnails
            int srcWidth = src.getWidth();
            int srcHeight = src.getHeight();
            float scaleX = (float)width / (float)srcWidth;
            float scaleY = (float)height / (float)srcHeight;
            // Fits the page without distortion. For example, a 100x100 target and a 200x400 source
            // give scales 0.5 and 0.25; 0.25 is chosen, so the page is drawn 50x100 at tx 25, ty
            // 0.
            float scale = Math.min(scaleX, scaleY);
            int destWidth = (int)(srcWidth * scale);
            int destHeight = (int)(srcHeight * scale);
            int tx = (width - destWidth) >> 1;
            int ty = (height - destHeight) >> 1;

            AffineTransform xform = AffineTransform.getTranslateInstance(tx, ty);
            xform.scale(scale, scale);
            g.drawRenderedImage(src, xform);
            g.dispose();
            src.flush();
            borderSize = new Dimension(destWidth, destHeight);
            thumbnailImage = bi;
            image = this;
            synchronized (undisplayed) {
                undisplayed.put(this, this);
            }
        }
        catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        loaded = true; // do not repeat loading in case of exception
    }

    @Override
    public final void invalidate() {
        // The image is flushed only if one exists, but the flags reset either way so the next load
        // renders afresh.
        if (image != null) {
            thumbnailImage.flush();
            image = null;
            thumbnailImage = null;
            description = null;
        }
        loading = false;
        loaded = false;
    }

    public final void dispose() {
        invalidate();
        support = null;
        cachedPage = null;
    }

    @Override
    public final BufferedImage getThumbnailImage() {
        return thumbnailImage;
    }

    @Override
    public final void evict() {
        invalidate();
    }

    @Override
    public final String toString() {
        return getDescription();
    }
}
