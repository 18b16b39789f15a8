/*
 * Shows one PDF page as an image widget in a scene. Pages are rendered off the event thread on one
 * worker shared by every instance, and results are applied back on the event thread. Painting a
 * visible page queues a full render. The result is installed by setScaledImage, which also frees
 * pages in the shared free set that are no longer on screen. When zoomed in with only part of the
 * page visible, handleTiledImage waits 500 ms via the timer and then has onTimer render a sharper
 * tile of the visible region on the same worker, drawn over the page on later paints.
 */
package com.galdalix.deskpdf.edit;

import com.galdalix.deskpdf.edit.nodes.PageNode;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.netbeans.api.visual.widget.ResizableImageWidget;
import org.openide.util.ImageUtilities;

public final class PageImage extends ResizableImageWidget {

    /**
     * This page counts as displayable even when off screen, so it can render ahead of being
     * scrolled to.
     */
    private static PageImage pageImagePreload;

    public static PageImage getPageImagePreload() {
        return pageImagePreload;
    }

    public static void setPageImagePreload(PageImage pageImage) {
        pageImagePreload = pageImage;
    }

    /**
     * True while doRenderImage is working on the worker thread; volatile because other threads
     * read it.
     */
    public static boolean isRenderWorkerRunning() {
        return renderImageThreadRunning;
    }

    private PageNode pageNode = null;
    private boolean activated = false;

    public boolean isActivated() {
        return activated;
    }
    private static final Color backgroundColor = new Color(240, 240, 240);
    private boolean rendered = false;
    private boolean visible = false;
    private boolean force = false;
    /**
     * Placeholder shown before a page is rendered and again after its image is freed.
     */
    public static final BufferedImage loadingImage = (BufferedImage) ImageUtilities.loadImage("resources/clear_pixel.gif");


    public PageImage(PageScene pageScene, PageNode pageNode) {
        super(pageScene);
        
        this.pageNode = pageNode;
        reload();
        setCheckClipping(false);
        setBackground(backgroundColor);
        setImage(loadingImage);
        setOpaque(false);
        revalidate();

        // The timer delays tile requests; handleTiledImage restarts it on each paint that wants a
        // new tile, so a tile is requested only after the visible region has stayed the same for
        // 500 ms.
        timer = new Timer(500, new ActionListener() {

            public final void actionPerformed(ActionEvent ae) {
                onTimer();
            }
        });
    }

    public void reload() {
        if (null != pageNode) {
            setPreferredSize(pageNode.getPageSize());
            revalidate();
        }
    }

    /**
     * Returns true only when a render task was queued. Unless forced, a non-preload page that is
     * not displayable is skipped, and nothing renders while a document assembly is running. force
     * accumulates, so a forced request holds until doRenderImage clears it.
     */
    public boolean renderImage(boolean forceRender, boolean preload) {
        if (!forceRender) {
            if (!preload && !isDisplayable()) {
                return false;
            }
        }

        if (DocAssembly.IN_ASSEMBLY) {
            return false;
        }

        if (!activated) {
            ((PageScene) getScene()).notifyPageActivated(this);
        }
        activated = true;
        this.force = this.force || forceRender;

        if (preload) {
            setPageImagePreload(this);
        }

        // An already rendered image is not queued again unless forced; a runtime error in the task
        // resets rendered so a later paint retries.
        if (!rendered || force) {
            executor.submit(new Runnable() {

                public final void run() {
                    try {
                        doRenderImage();
                    } catch (RuntimeException e) {
                        rendered = false;
                        e.printStackTrace();
                    }
                }
            });
            return true;
        }

        return false;
    }

    public PageNode getPageNode() {
        return pageNode;
    }

    /**
     * Reports the page size from the node, not the widget's current bounds.
     */
    public Dimension getSize() {
        return pageNode.getPageSize();
    }

    private int pageIndex = 0;

    public void setPageIndex(int index) {
        pageIndex = index;
    }

    public int getPageIndex() {
        return pageIndex;
    }
    
    private static volatile boolean renderImageThreadRunning = false;
    
    private static volatile Set<PageImage> imagesToTryFreeing = new HashSet<PageImage>();
    
    /**
     * One thread, so full renders and tile renders run one at a time in the order submitted.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();
        
    /**
     * Shuts down the static executor shared by all pages: it waits up to one second, then cancels
     * running tasks and waits one more second, so no page can render afterwards.
     */
    public final void shutDownImageRenderThread() {
        executor.shutdown();
        try {
            // Wait a while for existing tasks to terminate
            if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                executor.shutdownNow(); // Cancel currently executing tasks
                // Wait a while for tasks to respond to being cancelled
                if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                    System.err.println("Pool did not terminate");
                }
            }
        } catch (InterruptedException ie) {
            // (Re-)Cancel if current thread also interrupted
            executor.shutdownNow();
            // Preserve interrupt status
            Thread.currentThread().interrupt();
        }
    }
    /**
     * Runs on the event thread. If the page was deactivated while it rendered, the new image is
     * flushed and rendered is reset so a later paint renders again. Otherwise the bounds are set
     * to the page display bounds, and the page joins the free set before the set is checked.
     */
    private void setScaledImage(BufferedImage image) {
        try {
            if(activated) {
                freeCachedImage(); // the same image may come back with search highlights drawn on it
                setImage(image);
                repaint();
                Rectangle wb = getPageNode().getPageDisplayBounds();
                setWidgetBounds(wb);
                setImageBounds(wb);
                revalidate();
                getScene().validate();
                // schedule this page image for free-ing
                imagesToTryFreeing.add(this);
                tryFreeingImages();
            }
            else {
                image.flush();
                rendered = false;
            }
        } catch (Throwable xx) {
            System.out.println("EXCEPTION running setScaledImage: " + xx.getMessage());
            xx.printStackTrace();
        }
    }

    /**
     * Resets the widget to the placeholder, clears tile state, stops the timer and releases the
     * node's image. The scene is notified only if the page was active. doFreeImage posts this call
     * to the event thread when the worker frees a page.
     */
    public final void freeImage() {
        if (activated) {
            ((PageScene) getScene()).notifyPageDeactivated(this);
        }

        freeCachedImage();

        activated = false;
        visible = false;
        this.currentTiledBufferedImageRect = null;
        this.wantTiledBufferedImageRect = null;
        timer.stop();
        setCalculating(false);

        if (rendered) {
            setImage(loadingImage);
            if (null != tiledBufferedImage) {
                tiledBufferedImage.flush();
            }
            pageNode.freeImage();
            rendered = false;
            force = false;
            revalidate();
        }
        imagesToTryFreeing.remove(this);
    }

    @Override
    protected void paintWidget() {
        // Bounds of this image
        Rectangle visRect = getScene().getView().getVisibleRect();

        // The widget's bounds are converted to view coordinates so they can be compared with the
        // visible rectangle.
        Rectangle ours = getScene().convertSceneToView(convertLocalToScene(getBounds()));

        Rectangle intersection = ours.intersection(visRect);

        // Skips pages with 5 or fewer view pixels of height showing, such as one whose bottom 3
        // pixels peek into view.
        if (intersection.height <= 5) {
            return;
        }
        
        // An OutOfMemoryError while painting is caught, so the render request and tile handling
        // below still run.
        try {
            doPaintWidget();
        } catch (OutOfMemoryError ex) {
        }

        visible = true;
        renderImage(false, false);

        handleTiledImage();

        tryFreeingImages();
    }
    private Rectangle currentTiledBufferedImageRect;
    private Rectangle wantTiledBufferedImageRect;
    private BufferedImage tiledBufferedImage;
    private Timer timer;
    private boolean calculatingTile;

    /**
     * Converts the visible view rectangle into this widget's local coordinates, clips it to the
     * bounds and halves it to get the tile rectangle. A visible local region from (100,200) to
     * (500,600) gives a tile at (50,100) of 200x200, which is drawn back into that region.
     */
    private void handleTiledImage() {
        Rectangle bounds = getBounds();

        Rectangle viewRect = getScene().getView().getVisibleRect();

        Point viewRectUpperLeft = new Point(viewRect.x, viewRect.y);
        Point viewRectLowerRight = new Point(viewRect.x + viewRect.width, viewRect.y + viewRect.height);

        viewRectUpperLeft = convertSceneToLocal(getScene().convertViewToScene(viewRectUpperLeft));
        viewRectLowerRight = convertSceneToLocal(getScene().convertViewToScene(viewRectLowerRight));

        // viewRectLocal is the rendering rect, in this widget's local coordinates
        Rectangle viewRectLocal = new Rectangle(viewRectUpperLeft, new Dimension(viewRectLowerRight.x - viewRectUpperLeft.x, viewRectLowerRight.y - viewRectUpperLeft.y));

        // intersection is now in this widget's local coordinates
        Rectangle intersection = viewRectLocal.intersection(bounds);

        // These are the tile coordinates (in this widget's local coordinate form), from the screen coordinates (intersection must be translated)
        Point tileUpperLeft = new Point(intersection.x, intersection.y);
        Point tileLowerRight = new Point(intersection.x + intersection.width, intersection.y + intersection.height);

        Point tileDestUpperLeft = new Point(tileUpperLeft);
        Point tileDestLowerRight = new Point(tileLowerRight);

        // The tile is requested at half the local coordinates
        tileUpperLeft.x /= 2.0;
        tileUpperLeft.y /= 2.0;

        tileLowerRight.x /= 2.0;
        tileLowerRight.y /= 2.0;

        // This is the tile rendering rectangle, which is drawn into the visible part of this widget
        Rectangle tileRect = new Rectangle(tileUpperLeft, new Dimension(tileLowerRight.x - tileUpperLeft.x, tileLowerRight.y - tileUpperLeft.y));

        double currentZoom = getScene().getZoomFactor();

        // The cap is 2200 × 2200 = 4,840,000.
        final double maxPixelPerSquare = 2200.0 * 2200.0;

        // A tile is worth rendering only when twice the zoom exceeds the page image scale, the
        // page is only partly visible, and the tile area times the zoom stays under the cap. For
        // example, a 200x200 tile at zoom 3 gives 120,000.
        boolean canZoom = currentZoom * 2.0 > getPageNode().getPageImageScale() && (intersection.width < bounds.width || intersection.height < bounds.height) && tileRect.width * tileRect.height * currentZoom < maxPixelPerSquare;

        // A finished tile for exactly this rectangle is drawn straight onto the widget's graphics,
        // scaled to the visible region.
        if (canZoom && !calculatingTile && currentTiledBufferedImageRect != null && currentTiledBufferedImageRect.equals(tileRect)
                && tiledBufferedImage != null) {
            Graphics2D g = (Graphics2D) getGraphics().create();
            PDFDataObject.prepareRenderQuality(g);
            g.drawImage(tiledBufferedImage, tileDestUpperLeft.x, tileDestUpperLeft.y, tileDestLowerRight.x, tileDestLowerRight.y, 0, 0, tiledBufferedImage.getWidth(), tiledBufferedImage.getHeight(), null);
            g.dispose();
        } else if (canZoom && !calculatingTile && (this.currentTiledBufferedImageRect == null || !this.currentTiledBufferedImageRect.equals(tileRect))) {
            // Tiles of 5 pixels or less in width or height are not requested, and any pending
            // request is cancelled.
            if (tileRect.width > 5 && tileRect.height > 5) {
                wantTiledBufferedImageRect = tileRect;
                timer.restart();
            } else {
                wantTiledBufferedImageRect = null;
                timer.stop();
            }
        } else if (!calculatingTile) {
            wantTiledBufferedImageRect = null;
            timer.stop();
        }
    }

    /**
     * Needs the widget's own visible flag, plus either preload status or bounds that overlap the
     * visible view.
     */
    private boolean isDisplayable() {
        return isVisible() && (pageImagePreload == this || (getBounds() != null && getScene().getView().getVisibleRect().intersects(getScene().convertSceneToView(convertLocalToScene(getBounds())))));
    }

    /**
     * Runs on the event thread. A tile is kept only if it is for the rectangle still wanted and a
     * calculation is marked; otherwise it is flushed. The calculating flag is always cleared, so
     * the next request can start. freeImage clears both, so a tile finishing after a free is
     * dropped.
     */
    private void onTiledBufferedImageRendered(Rectangle tiledRect, BufferedImage tiledImage) {
        if (tiledImage != null && wantTiledBufferedImageRect != null && tiledRect.equals(wantTiledBufferedImageRect) && calculatingTile) {
            currentTiledBufferedImageRect = wantTiledBufferedImageRect;
            if (tiledBufferedImage != null) {
                tiledBufferedImage.flush();
            }
            tiledBufferedImage = tiledImage;
            revalidate();
            getScene().validate();
        } else if (tiledImage != null) {
            tiledImage.flush();
        }

        setCalculating(false);
    }

    private void tryFreeImage() {
        if(activated) {
            boolean displayable = isDisplayable();
            if (!displayable) {
                freeImage();
            }
        }
    }

    private void setCalculating(boolean val) {
        calculatingTile = val;
    }

    /**
     * The wanted rectangle and zoom are captured on the event thread before submitting, so later
     * changes to the fields do not affect the queued task. The result is posted back even when
     * null, which only clears the calculating flag.
     */
    private void onTimer() {
        if (calculatingTile) {
            return;
        }
        setCalculating(true);
        timer.stop();

        // For inner use
        final Rectangle tiledRect = wantTiledBufferedImageRect;

        final double zoomFactor = getScene().getZoomFactor();
        executor.submit(new Runnable() {                

            public final void run() {
                BufferedImage image = null;
                try {
                    image = getPageNode().getImage(tiledRect, zoomFactor);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // For inner use
                final BufferedImage result = image;
                try {
                    // Send the double buffered image finally to the EDT for presentation
                    SwingUtilities.invokeLater(new Runnable() {

                        public final void run() {
                            onTiledBufferedImageRendered(tiledRect, result);
                        }
                    });
                } catch (Throwable xx) {
                    System.out.println("EXCEPTION trying to run: onTiledBufferedImageRendered() on EDT" + xx.getMessage());
                }
            }
        });
    }

    /**
     * Static, so one call checks every page in the shared free set, not only this one.
     */
    private static void tryFreeingImages() {
        if (imagesToTryFreeing.size() > 0) {
            // make a copy since freeImage() will remove from imagesToTryFreeing we would get a ConcurrentModificationException
            Set<PageImage> temp = new HashSet(imagesToTryFreeing);
            for (PageImage pi : temp) {
                pi.tryFreeImage();
            }
        }
    }

    /**
     * Runs on the worker thread. It returns if the page was deactivated, or if it was already
     * rendered without force after the request was queued. A page that is neither visible nor the
     * preload page is freed instead of rendered.
     */
    private void doRenderImage() {
        if (!activated || (rendered && !force)) {
            return;
        }

        if (!visible && pageImagePreload != this) {
            doFreeImage();
            return;
        }

        renderImageThreadRunning = true;
        try {
            // rendered is set before the slow render, so duplicate requests queued meanwhile
            // return early.
            rendered = true;
            force = false;

            // Asks for the image with no tile rectangle at scale 1.0, unlike the tile path, which
            // passes the tile and the current zoom.
            final BufferedImage image = getPageNode().getImage(null, 1.0);

            assert image != null : "null Image returned from getImage(rect)";

            try {
                // Send the double buffered image finally to the EDT for presentation
                SwingUtilities.invokeLater(new Runnable() {

                    public final void run() {
                        setScaledImage(image);
                        revalidate();
                    }
                });
            } catch (Throwable xx) {
                System.out.println("EXCEPTION trying to run setScaledImage in EDT: " + xx.getMessage());
            }

        } finally {
            renderImageThreadRunning = false;
        }
    }

    /**
     * freeImage changes widget state, so it is posted to the event thread rather than run on the
     * worker.
     */
    private void doFreeImage() {
        try {
            // Free the image on the EDT
            SwingUtilities.invokeLater(new Runnable() {

              public final void run() {
                freeImage();
              }
            });
        } catch (Throwable xx) {
            System.out.println("EXCEPTION trying to run freeImage on EDT: " + xx.getMessage());
        }
    }
}
