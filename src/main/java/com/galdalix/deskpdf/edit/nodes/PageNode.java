/*
 * Represents one PDF page as a NetBeans leaf node. It renders the page either as a whole image or
 * as zoomed tiles, using the data object's native renderer when a native page number is set and
 * AWT drawing otherwise. The whole-page image is kept in memory, and freeImage can save it as a
 * BMP temp file that getImage reuses only while lastImageCached equals the lastReloaded stamp set
 * by reload. Search hits are drawn onto that image by XOR, so drawing them a second time removes
 * them. Page text is extracted once, lowercased and cached in a temp file for snippet search, and
 * thumbnails are rendered on demand and can be saved to a temp file. Image state is guarded by the
 * node's monitor, and the text and thumbnail files each have their own lock object.
 */
package com.galdalix.deskpdf.edit.nodes;

import com.galdalix.bufferedimage.DDBufferedImage;
import com.galdalix.deskpdf.edit.PDFDataObject;

import de.intarsys.pdf.content.CSDeviceBasedInterpreter;
import de.intarsys.pdf.content.text.CSTextExtractor;
import de.intarsys.pdf.content.text.CSTextSearchHit;
import de.intarsys.pdf.content.text.CSTextSearcher;
import de.intarsys.pdf.pd.PDPage;
import de.intarsys.tools.file.TempTools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.List;

import javax.imageio.ImageIO;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.CookieSet;
import org.openide.nodes.Sheet;

/**
 * Most image methods synchronize on the node itself, while the page-text and thumbnail temp files
 * are guarded by separate lock objects.
 */
public final class PageNode extends AbstractNode {
    private PDFDataObject m_pdfData;
    private PDPage m_pdPage;
    /**
     * -1 means no native page, so getImage and getThumbnail fall back to AWT rendering.
     */
    private int m_nativePageNumber = -1;
    private Dimension m_imageSize;
    private Dimension m_pageSize;
    /**
     * Clamp factor of the cached whole-page image; it is 1 unless getImage had to shrink that
     * image to fit 1700 pixels.
     */
    private float m_scale = 1f;
    /**
     * Set after both tile and whole-page renders, so after a tile it holds the tile's clamp factor
     * rather than the base image's.
     */
    private float c_scale = 2f; // scale of the most recently rendered image or tile

    /**
     * Set once an AWT tile render fails and never reset here, so every later tile request for this
     * page returns null.
     */
    private boolean tilingIsBadNewsForThisPageSoPleasePleasePleaseDontTryItAgainIBegYou;
    /**
     * The whole-page image; it may carry XOR search highlights, as tracked by
     * m_areSearchHitsHighlighted.
     */
    private BufferedImage m_image = null;
    private Dimension m_thumbnailSize = null;
    /**
     * Lowercased search text that m_searchHits and the current highlights belong to; an empty
     * string means nothing is highlighted.
     */
    private String m_searchText = "";
    /**
     * null means the hits must be recomputed by setSearchHighlights before they can be drawn.
     */
    private List<CSTextSearchHit> m_searchHits = null;
    /**
     * Must match the pixels exactly, because a second XOR fill undoes the first and a wrong flag
     * would leave stale marks.
     */
    private boolean m_areSearchHitsHighlighted = false;

    private String objectId = String.valueOf(System.identityHashCode(this)); // unique suffix for this node's temp files
    /**
     * Guards pageTextFile, and also the whole of freeSearch.
     */
    private Object pageTextFileLock = new Object();
    private File pageTextFile = null; // store pageText here

    private volatile long lastReloaded; // when was the image (page, thumbnail) generated?
    /**
     * freeImage sets this equal to lastReloaded after a successful write, so a later reload makes
     * the file stale without deleting it.
     */
    private volatile long lastImageCached = -1; // -1 means 'nothing cached'. When things were last saved in temp file
    private File cachedPageImage;

    public PageNode(PDFDataObject pdfData, PDPage pdPage,
                    int nativePageNumber) {

        super(Children.LEAF);

        // These assertions only run when the JVM has assertions enabled.
        assert(pdfData != null) : "null pdfData input to PageNode";
        assert(pdPage != null) : "null pdPage input to PageNode";
        m_pdfData = pdfData;
        m_pdPage = pdPage;
        m_nativePageNumber = nativePageNumber;

        // Computes m_pageSize, which getThumbnail divides by.
        reload();
    }

    /**
     * Drops the image and search caches, recomputes the display page size and stamps a new
     * lastReloaded. The thumbnail file is left alone; clearThumbnailFile handles it.
     */
    public void reload() {
        freeCaches();
        m_pageSize = PDFDataObject.getPageImageRect(m_pdPage, PDFDataObject.PAGE_DISPLAY_SCALE, PDFDataObject.EMeasure.Scale).getSize();
        m_thumbnailSize = null;
        lastReloaded = System.currentTimeMillis();
    }

    // cache it so the search will not be crazy slow (doing this for each page on every search-keystroke)
    public String getPageText() {
        // The first call extracts the text, normalizes it and writes it to a temp file; later
        // calls only read that file back. Every failure returns an empty string.
        synchronized(pageTextFileLock) {
            if(pageTextFile == null) {
                try {
                    // The node's identity-hash suffix goes into the file name.
                    pageTextFile = TempTools.createTempFile("pageText", objectId);
                } catch(Exception xx) {
                    System.out.println("EXCEPTION: trying to create temp file in PageNode: " + xx.getMessage());
                    // pageTextFile stays null here, so the next call tries again.
                    return "";
                }
                if(pageTextFile != null) {
                    FileWriter fileWriter = null;
                    try {
                        fileWriter = new FileWriter(pageTextFile);
                    } catch(Throwable xx) {
                        System.out.println("EXCEPTION: trying to create fileWriter: " + xx.getMessage());
                        xx.printStackTrace();
                        return "";
                    }

                    CSTextExtractor textExt = new CSTextExtractor();
                    // The extractor acts as the device that collects text while the content stream
                    // is interpreted.
                    CSDeviceBasedInterpreter interpreter = new CSDeviceBasedInterpreter(null, textExt);
                    try {
                        // An interpretation failure is only logged; whatever text was collected so
                        // far is still written.
                        interpreter.process(m_pdPage.getContentStream(), m_pdPage.getResources());
                    } catch(Throwable xx) {
                        System.out.println("EXCEPTION: trying to interpret page: " + xx.getMessage());
                        xx.printStackTrace();
                    }

                    // replaceAll is to fix scannos (more-or-less) where you get: "the			superior"
                    // lower case because we lowercase the search too.
                    String pageText = textExt.getContent().replaceAll("[\\s]+", " ").toLowerCase();
                    try {
                        // The FileWriter and readFile both use the platform default charset, so
                        // the text reads back unchanged.
                        fileWriter.write(pageText);
                        fileWriter.close();
                    } catch(Throwable xx) {
                        System.out.println("EXCEPTION: trying to write/close fileWriter: " + xx.getMessage());
                        xx.printStackTrace();
                        return "";
                    }
                }
            }

            try {
                if(pageTextFile == null) return "";
                else return readFile(pageTextFile);
            } catch(Exception xx) {
                System.out.println("EXCEPTION: reading pageTextFile: " + xx.getMessage());
                xx.printStackTrace();
                return "";
            }
        }
    }

    // return a string of matches for the search 'searchText' fetching 'snippetLength' length around each hit
    public String getSearchHits(String searchText, int snippetLength) {
        String result = "";
        // A null searchText would throw here.
        if(searchText.length() < 2) return result; // leave off 1-letter searches, #of hits can be too big

        String pageText = getPageText();
        searchText = searchText.toLowerCase();
        int snippetBegin_ii = -1;
        // Each match advances the scan by the search length, so overlapping matches are skipped:
        // "aa" in "aaaa" hits only at 0 and 2.
        for(int text_ii = 0; text_ii < pageText.length(); ) {
            text_ii = pageText.indexOf(searchText, text_ii);
            if(text_ii == -1) break;
            if(snippetBegin_ii == -1) {
                snippetBegin_ii = Math.max(0, text_ii - snippetLength);
            }
            else {
                // Emits the open snippet only when the new hit lies past its window of
                // searchText.length() + 2*snippetLength characters.
                if((searchText.length() + 2*snippetLength) < (text_ii - snippetBegin_ii)) {
                    result += (" .." + pageText.substring(snippetBegin_ii,
                        Math.min(pageText.length(), snippetBegin_ii + searchText.length() + snippetLength*2)) + "..");
                    snippetBegin_ii = Math.max(0, text_ii - snippetLength);
                }
            }
            text_ii += searchText.length();
        }
        // Flushes the last open snippet; with no hits the result stays "".
        if(snippetBegin_ii != -1) {
            result += (" .." + pageText.substring(snippetBegin_ii,
                Math.min(pageText.length(), snippetBegin_ii + searchText.length() + snippetLength*2)) + "..");
        }
        return result;
    }

    // whole page image, or null if it can't be rendered
    public synchronized Image getImage() {
        return getImage(null, 1.0);
    }

    public synchronized Rectangle getPageDisplayBounds() {
        assert(m_pdPage != null);
        Dimension pd = PDFDataObject.getPageImageRect(m_pdPage, PDFDataObject.PAGE_DISPLAY_SCALE, PDFDataObject.EMeasure.Scale).getSize();
        return new Rectangle(0, 0, pd.width, pd.height);
    }

    public synchronized float getPageImageScale() {
        // After dispose this returns 0 instead of throwing.
        if(m_pdfData == null) return 0;
        return m_pdfData.getPageImageScale();
    }

    public synchronized float getPageImageDynamicScale() {
        return c_scale;
    }

    /**
     * Reuses the cached whole-page image if there is one. Otherwise it sizes a new image, clamps
     * it to 1700 pixels and renders it natively or with AWT. Only whole-page AWT results are kept
     * and highlighted; a failed render gives null.
     */
    public synchronized BufferedImage getImage(Rectangle tileRect, double zoom) {
        Graphics2D g2d = null;

        // reuse the image saved by freeImage() if it is still current
        if(m_image == null && cachedPageImage != null && lastImageCached == lastReloaded) {
            try {
                m_image = ImageIO.read(cachedPageImage);
                // Any read failure leaves m_image null, so the page is rendered afresh below.
                if(m_image != null)
                    m_imageSize = new Dimension(m_image.getWidth(), m_image.getHeight());
            } catch(IOException e) {
                // don't care what happened, just move on...
            }
        }

        BufferedImage result = m_image;
        Dimension imageSize = m_imageSize;
        float scale = this.m_scale;

        // Nothing is redrawn here; g2d only gets the page transform, so hit rectangles in page
        // coordinates land where the page was drawn.
        if(tileRect == null && result != null) {
            g2d = (Graphics2D)result.getGraphics().create();
            PDFDataObject.prepareRenderQuality(g2d);
            PDFDataObject.renderPageAwtXform(g2d, m_pdPage, m_pdfData.getPageImageScale() * scale, m_pdPage.getRotate());
        }
        else {
            // Tiles use 2.0 times zoom pixels per tile unit: a 400x300 tile at zoom 1.5 gets
            // pageScale 3 and becomes 1200x900.
            float pageScale = 2.0f;
            if(tileRect != null) {
                // if tiling has ever proved doomed for this page, don't retry it
                if(tilingIsBadNewsForThisPageSoPleasePleasePleaseDontTryItAgainIBegYou)
                    return null;

                pageScale *= zoom;
                pageScale *= 1.0f;
                imageSize = new Dimension((int)(((float)tileRect.width*pageScale)),
                        (int)(((float)tileRect.height*pageScale)));
            }
            else {
                pageScale = m_pdfData.getPageImageScale();
                imageSize = PDFDataObject.getPageImageRect(m_pdPage, pageScale, PDFDataObject.EMeasure.Scale).getSize();
            }
            scale = 1.0f;

            // Example: 2000x1000 gives scaleX 0.85 and scaleY 1.7, so scale is 0.85 and the image
            // becomes 1700x850.
            if(imageSize.width > 1700 || imageSize.height > 1700) {
                float scaleX = 1700f / imageSize.width;
                float scaleY = 1700f / imageSize.height;
                scale = Math.min(scaleX, scaleY);
            }
            // Adding 0.5 before truncating rounds to the nearest pixel.
            imageSize.width = (int)(0.5f + imageSize.width * scale);
            imageSize.height = (int)(0.5f + imageSize.height * scale);

            // debugging hook to skip native page rendering
            boolean noNativePage = (new File("/tmp/no_native_page")).exists();

            // The native result returns straight away. It is not stored in m_image, does not
            // update c_scale, gets no highlights and may be null.
            if(!noNativePage && m_nativePageNumber != -1) {
                AffineTransform xform = null;
                if(tileRect != null)
                    xform = getTileTransform(tileRect, zoom);

                // The transform positions tiles; a whole-page render passes null.
                result = m_pdfData.getNativePageImage(m_nativePageNumber, xform,
                        imageSize.width, imageSize.height,
                        m_pdPage.getRotate());
                return result;
            } else {
                result = new DDBufferedImage(imageSize.width, imageSize.height, BufferedImage.TYPE_INT_RGB);
                g2d = (Graphics2D) result.getGraphics().create();
                g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
                g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.setBackground(Color.white);
                g2d.fill(new Rectangle(imageSize));
                // The page is drawn at the combined scale pageScale * scale, so the clamp also
                // applies to the drawing.
                boolean success = renderPageAwt(g2d, pageScale * scale, m_pdPage.getRotate(), false, tileRect);
                if(!success) {
                    // Only tile failures block later attempts; a failed whole-page render is
                    // retried on the next call, and meanwhile null is stored as m_image.
                    if(tileRect != null)
                        tilingIsBadNewsForThisPageSoPleasePleasePleaseDontTryItAgainIBegYou = true;
                    result.flush();
                    result = null;
                }
            }
        }

        if(tileRect == null) { // keep the base image, but not the tiles
            m_image = result;
            m_imageSize = imageSize;
            m_scale = scale;
        }
        c_scale = scale;

        if(tileRect != null) {
            // A tile is a new image that PageImage keeps until the view moves, also across a
            // change of the search: it gets no hits, and the base image's highlight state and
            // search text stay for the base image's own next render.
            g2d.dispose();
            return result;
        }
        // the hints of a reused image's graphics on a fresh render's too: the XOR takes off what it drew
        PDFDataObject.prepareRenderQuality(g2d);
        // check for updated searchText
        if(!m_searchText.equals(m_pdfData.getSearchText().toLowerCase())) {
            setSearchHighlights(g2d, false);
            m_searchHits = null;
            m_searchText = m_pdfData.getSearchText().toLowerCase();
        }
        // Does nothing if the hits are already shown, the text is empty or no image is held.
        setSearchHighlights(g2d, true);
        g2d.dispose();
        return result;
    }

    // xform for tiles, the negative translate values put the xform origin at tile origin instead of page origin.
    public final AffineTransform getTileTransform(Rectangle tileRect, double zoom) {
        float pageScale = 2.0f;

        pageScale *= zoom;
        pageScale *= 1.0f;
        Dimension imageSize = new Dimension((int)(((float)tileRect.width*pageScale)),
                (int)(((float)tileRect.height*pageScale)));

        float scale = 1.0f;
        if(imageSize.width > 1700 || imageSize.height > 1700) {
            float scaleX = 1700f / imageSize.width;
            float scaleY = 1700f / imageSize.height;
            scale = Math.min(scaleX, scaleY);
        }
        imageSize.width = (int)(0.5f + imageSize.width * scale);
        imageSize.height = (int)(0.5f + imageSize.height * scale);

        AffineTransform transform = new AffineTransform();
        transform.scale(pageScale * scale, pageScale * scale);

        PDFDataObject.getPageRect(m_pdPage);

        transform.translate(-tileRect.x, -tileRect.y);

        return transform;
    }
    /**
     * Setting -1 forces AWT rendering from then on.
     */
    public final void setNativePageNumber(int pageNumber) {
        m_nativePageNumber = pageNumber;
    }

    // as the name suggests, for thumbnail display...
    public synchronized BufferedImage getThumbnail() {

        BufferedImage thumbnail = null;
        if(m_nativePageNumber != -1) {
            thumbnail = m_pdfData.getNativePageImage(m_nativePageNumber, null,
                    getThumbnailSize().width, getThumbnailSize().height, m_pdPage.getRotate());
            if(thumbnail != null) return thumbnail;
        }
        thumbnail = new DDBufferedImage(getThumbnailSize().width, getThumbnailSize().height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = (Graphics2D)thumbnail.getGraphics().create();
        PDFDataObject.prepareRenderSpeed(g2d);
        // Example: a 100-pixel-wide thumbnail of a 600-wide page gives a scale of 2*100/600 ≈
        // 0.333.
        float scale = ((float)2 * thumbnail.getWidth()) / m_pageSize.width;
        renderPageAwt(g2d, scale, m_pdPage.getRotate(), false, null);
        g2d.dispose();
        return thumbnail;
    }

    // thumbnail rendered once and kept in a temp file until cleared

    private File thumbnailFile = null;
    private Object thumbnailFileLock = new Object();

    /**
     * The null check happens before the lock is taken. An exception is logged, and the field value
     * it reached is returned, which is null if no temp file was created.
     */
    public File getThumbnailFile() {
        if(thumbnailFile == null) {
            synchronized (thumbnailFileLock) {
                try {
                    BufferedImage thumbnail = getThumbnail();

                    thumbnailFile = TempTools.createTempFile("thumb", objectId);
                    DDBufferedImage.write(thumbnail, "bmp", thumbnailFile);

                    thumbnail.flush();
                } catch(Exception xx) {
                    System.out.println("EXCEPTION while creating thumbnail temp file: " + xx.getMessage());
                }
            }
        }
        return thumbnailFile;
    }

    /**
     * Never renders; returns null if no file exists yet.
     */
    public File getThumbnailFileCached() {
        return thumbnailFile;
    }

    public synchronized void clearThumbnailFile() {
        if(thumbnailFile != null) {
            synchronized (thumbnailFileLock) {
                thumbnailFile.delete(); // no longer valid
                thumbnailFile = null;
            }
        }
    }

    // awt/png/prn render (return success)
    public boolean renderPageAwt(Graphics2D g2d, float scale, int rotation, boolean isPrinting,
                                 Rectangle tileRect) {
        PDFDataObject.renderPageAwtXform(g2d, m_pdPage, scale, rotation);
        return m_pdfData.renderPageAwt(g2d, m_nativePageNumber, m_pdPage, isPrinting, tileRect);
    }

    public Dimension getPageSize() {
        return m_pageSize;
    }

    public Dimension getImageSize() {
        return m_imageSize;
    }

    public Dimension getThumbnailSize() {
        if(m_thumbnailSize == null)
            m_thumbnailSize = PDFDataObject.getPageImageRect(m_pdPage, PDFDataObject.PAGE_THUMBNAIL_WIDTH, PDFDataObject.EMeasure.ConstantWidth).getSize();
        return m_thumbnailSize;
    }

    @Override
    protected Sheet createSheet() {
        // A null sheet gives the node no property sheet.
        return null;
    }

    public CookieSet getCookies() {
        return this.getCookieSet();
    }

    @Override
    public String toString() {
        return String.format("PageNode: ID=%d, pdPage:%d", this.hashCode(), m_pdPage.hashCode());
    }

    /**
     * Toggles the XOR fill of hit rectangles only when the requested state differs from the
     * current one, so repeated calls with the same argument do nothing. Hits are computed lazily
     * with a case-insensitive searcher. g2d must already carry the page transform.
     */
    private void setSearchHighlights(Graphics2D g2d, boolean showHighlights) {
        if(!m_searchText.isEmpty() && m_image != null) {
            if(m_areSearchHitsHighlighted != showHighlights) {
                if(m_searchHits == null) {
                    CSTextSearcher textSearcher = new CSTextSearcher();
                    textSearcher.setSearchString(m_searchText);
                    textSearcher.setIgnoreCase(true);
                    CSDeviceBasedInterpreter interpreter = new CSDeviceBasedInterpreter(null, textSearcher);
                    try {
                        interpreter.process(m_pdPage.getContentStream(), m_pdPage.getResources());
                    } catch(Throwable xx) {
                        System.out.println("EXCEPTION: trying to interpret page: " + xx.getMessage());
                        xx.printStackTrace();
                    }
                    m_searchHits = textSearcher.getHits();
                }
                // Filling the same rectangles again with XOR restores the original pixels.
                g2d.setXORMode(Color.blue); // a second xor will undo the first
                for (CSTextSearchHit hit : m_searchHits) {
                    g2d.fill(hit.getRect());
                }
                m_areSearchHitsHighlighted = showHighlights;
            }
        }
        else {
            // With no text or no image nothing can be highlighted, so the flag is simply cleared.
            m_areSearchHitsHighlighted = false;
        }
    }

    public PDPage getPage() {
        return m_pdPage;
    }

    public synchronized void freeImage() {
        // save the page image to a temp file before dropping it, unless the saved copy is already current
        if(m_image != null) {
            // Write a new file only once per reload. If the write fails or throws, the previous
            // cache file and lastImageCached stay as they were. The old file is deleted only after
            // the new one is written. Not with search highlights on it: the flag is cleared below.
            if(lastImageCached != lastReloaded && !m_areSearchHitsHighlighted) {
                File f = TempTools.createTempFile("ddpgn", "bmp");

                try {
                    // Only a true result from the write marks the cache as current.
                    if(DDBufferedImage.write(m_image, "bmp", f)){
                        lastImageCached = lastReloaded;
                        if(cachedPageImage != null)
                            cachedPageImage.delete();
                        cachedPageImage = f;
                    }
                } catch (IOException e) {
                }
            }
            m_image.flush();
            m_image = null;
        }
        // Cleared even when no image was held, because once the image is gone nothing is
        // highlighted.
        m_areSearchHitsHighlighted = false;
    }

    /**
     * Removes highlights from a live image before dropping the hits, since undoing them needs the
     * hit list. Inside freeCaches, freeImage has already nulled m_image, so only the hits and the
     * text file are cleared.
     */
    private void freeSearch() {
        synchronized (pageTextFileLock) {
            if (m_image != null) {
                Graphics2D g2d = (Graphics2D)m_image.getGraphics().create();
                setSearchHighlights(g2d, false);
                g2d.dispose();
            }
            m_searchHits = null;

            if (pageTextFile != null) {
                pageTextFile.delete();
                pageTextFile = null;
            }
        }
    }

    /**
     * Must run in this order: freeImage may save the image only while it is unhighlighted, and
     * freeSearch then finds no image to touch.
     */
    public synchronized void freeCaches() {
        freeImage();
        freeSearch();
    }

    /**
     * Afterwards, methods that dereference m_pdPage or m_pdfData throw, except getPageImageScale,
     * which returns 0.
     */
    public void dispose() {
        freeCaches();
        m_thumbnailSize = null;
        m_pageSize = null;
        m_imageSize = null;
        m_pdPage = null;
        m_pdfData = null;
    }

    @Override
    protected void finalize() throws Throwable {
        // Frees the caches, including deleting the page-text temp file, when the node is garbage
        // collected.
        dispose();
        super.finalize();
    }

    /**
     * Maps the whole file read-only and decodes it with the default charset; the stream is closed
     * in finally even if mapping fails.
     */
    private static String readFile(File file) throws IOException {
        // Reads the whole file into a string via a memory-mapped buffer.

        FileInputStream stream = new FileInputStream(file);
        try {
            FileChannel fc = stream.getChannel();
            MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            return Charset.defaultCharset().decode(bb).toString();
        }
        finally {
            stream.close();
        }
    }
}
