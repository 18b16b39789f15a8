/*
 * Displays one button per document page in a vertically scrolling flow layout. Each button shows a
 * placeholder until a shared background thread swaps in a thumbnail read from an image file
 * supplied by the support object. Painting a button queues it. The worker loads icons only for
 * visible or forced buttons, and once the queue drains it forces up to two pages beyond each end
 * of the visible range. Clicks become notifier events carrying the page number, and setCurrentPage
 * moves the highlight and scrolls to it. Page and document change events from the support object
 * rebuild one button or all of them, then resize the panel and reselect the page.
 */
package com.galdalix.deskpdf.edit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * OldThumbnailPanel shows a scrollable list of page thumbnails that are rendered in the background.
 * 
 * When a thumbnail is clicked, the panel notifies interested components of the clicked page number.
 * setCurrentPage highlights the new thumb, de-highlights the previous one and scrolls it into view.
 * 
 */
final class OldThumbnailPanel extends JPanel {

    /**
     * Source of the page count, page sizes and thumbnail image files; it also sends the change
     * events handled by supportListener.
     */
    private PDFDataObject.ThumbnailSupport support;
    /**
     * Last button in jPanel1, whose position calculatePanelSize uses to derive the panel height;
     * null when there are no pages.
     */
    private ThumbButton finalThumbnail = null;
    /**
     * Vertical gap of jPanel1's FlowLayout, read once in the constructor and added below the last
     * thumbnail.
     */
    private int vGap = 0;

    /**
     * Placeholder icon at the thumbnail's full size that paints a white box with waitImage centred
     * in it.
     */
    private static class WaitIcon implements Icon {
        private int width;
        private int height;

        public WaitIcon(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public int getIconWidth() {
            return width;
        }

        @Override
        public int getIconHeight() {
            return height;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Clips to the component's visible rectangle and then to the icon bounds, so only the
            // on-screen part is painted; the clip is cleared afterwards.
            g.setClip(((JComponent) c).getVisibleRect());
            g.clipRect(x, y, width, height);
            g.setColor(Color.WHITE);
            g.fillRect(x, y, width, height);
            // Centring example: a 100-wide icon at x 0 with a 40-wide wait image draws the image
            // at x (100 - 40) / 2 = 30.
            g.drawImage(
                    waitImage,
                    (x + (width - waitImage.getWidth()) / 2),
                    (y + (height - waitImage.getHeight()) / 2),
                    Color.WHITE,
                    null);
            g.setClip(null);
        }
    }

    /**
     * Icon sized from the page dimensions whose pixels are read from imageFile with ImageIO on
     * every paint, so no decoded image is held between paints.
     */
    private static class ThumbIcon implements Icon {
        private int width;
        private int height;
        private File imageFile;

        public ThumbIcon(File imageFile, Dimension dims) {
            this.imageFile = imageFile;
            this.width = dims.width;
            this.height = dims.height;
        }

        @Override
        public int getIconWidth() {
            return width;
        }

        @Override
        public int getIconHeight() {
            return height;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            assert imageFile != null: "null imageFile in paintIcon()";
            // Any failure while reading or drawing is printed and not rethrown, so it never
            // propagates into Swing's paint cycle.
            try {
                g.setClip(((JComponent) c).getVisibleRect());
                g.drawImage(
                        ImageIO.read(imageFile),
                        x,
                        y,
                        Color.WHITE,
                        null);
                g.setClip(null);
            } catch (Exception ex) {
                System.out.println("EXCEPTION: unable to draw ThumbIcon: " + ex.getMessage());
            }
        }
    }

    /**
     * Internal class that represents the buttons containing the thumbnail images in the ThumbPanel
     */
    private static class ThumbButton extends JButton {

        public PDFDataObject.ThumbnailSupport support;
        public int pageNumber = 0;
        /**
         * True once a ThumbIcon is set or scheduled; the worker skips buttons that are already
         * loaded.
         */
        public boolean isIconLoaded = false;
        public boolean isHighlighted = false;
        /**
         * Set by addToForceRenderQueue so the worker loads the icon even when the button is off
         * screen; the worker clears it after handling the button.
         */
        public boolean forceRender = false;
        /**
         * Size shared by the placeholder and the thumbnail icon, so the button keeps its size when
         * the icon is swapped.
         */
        public Dimension iconDims = null;

        /**
         * Every repaint queues this button again, so a button can sit in the queue several times;
         * the worker's isIconLoaded check turns repeats into no-ops. The highlight is drawn as two
         * nested rounded outlines over the normal button painting.
         */
        @Override
        public void paint(Graphics grphcs) {

            super.paint(grphcs);

            // queue up to render in the background
            addToRenderQueue(this);

            if (isHighlighted) {
                grphcs.setColor(highlightColorLight);
                grphcs.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 6, 6);
                grphcs.setColor(highlightColorDark);
                grphcs.drawRoundRect(1, 1, getWidth() - 3, getHeight() - 3, 6, 6);
            }
        }

        /**
         * Picks the first icon from the support's cache: a ThumbIcon if a file is already cached
         * for the page, otherwise a WaitIcon. isIconLoaded records which one was chosen.
         */
        public ThumbButton(PDFDataObject.ThumbnailSupport support, ActionListener actionListener, int pageNumber, Dimension dims) {
            super(support.getImageFileCached(pageNumber) == null ? new WaitIcon(dims.width, dims.height) : new ThumbIcon(support.getImageFileCached(pageNumber), dims));
            iconDims = dims;
            isIconLoaded = support.getImageFileCached(pageNumber) != null;
            setHorizontalTextPosition(CENTER);
            setVerticalTextPosition(BOTTOM);
            setFocusable(false);
            setPageNumber(pageNumber);
            this.support = support;
            addActionListener(actionListener);
        }

        /**
         * Uses the support's size for the page as the icon dimensions.
         */
        public ThumbButton(PDFDataObject.ThumbnailSupport support, ActionListener actionListener, int pageNumber) {
            this(support, actionListener, pageNumber, support.getSize(pageNumber));
        }

        /**
         * Called from the render thread; setIcon is deferred to the event dispatch thread, as
         * Swing requires.
         */
        private void setIconEDT(final ThumbIcon final_icon) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    setIcon(final_icon);
                }
            });
        }

        /**
         * The action command carries the page number as a decimal string, which thumbnailListener
         * parses.
         */
        public void setPageNumber(int pageNumber) {
            this.pageNumber = pageNumber;
            setText("Page " + pageNumber);
            setActionCommand(String.valueOf(pageNumber));
        }
    }

    /**
     * The current highlighted button
     */
    private int currentPage = 0;
    /**
     * Currently highlighted button. It is set to null whenever buttons are rebuilt, so
     * setCurrentPage does not repaint a removed button.
     */
    private ThumbButton currentThumb = null;
    /**
     * Outer (light) and inner (dark) outline colours of the highlight drawn in ThumbButton.paint.
     */
    private final static Color highlightColorDark = new Color(47, 115, 220);
    private final static Color highlightColorLight = new Color(96, 159, 255);
    // add a picture to indicate to the user that the image is not ready
    private static BufferedImage waitImage = null;
    static {
        try {
            // Loaded once for all panels; if the read fails, the error is printed and waitImage
            // stays null.
            waitImage = ImageIO.read(ThumbnailPanel.class.getResource("/resources/wait_image.png"));
        } catch (IOException ex) {
            System.out.println("EXCEPTION trying to read waitImage resource: " + ex.getMessage());
        }
    }

    /**
     * Thumbnails waiting to be handled by the render worker thread
     */
    private static LinkedList<ThumbButton> renderThumbQueue = new LinkedList<ThumbButton>();
    /**
     * Read and written under renderThumbThread's monitor by both sides. The worker clears it when
     * the queue is empty, and a producer sets it before notifying the sleeping worker.
     */
    static private boolean renderThumbThreadRunning = false;

    /**
     * Appends under the queue lock, then wakes the worker only if it is marked idle. notify is
     * called while holding the thread's monitor, as wait/notify require.
     */
    static void addToRenderQueue(ThumbButton thumb) {
        assert thumb != null: "null passed into addToRenderQueue";

        synchronized (renderThumbQueue) {
            renderThumbQueue.addLast(thumb);
        }

        synchronized (renderThumbThread) {
            if (!renderThumbThreadRunning) {
                renderThumbThreadRunning = true;
                renderThumbThread.notify();
            }
        }
    }

    /**
     * Marks the button so the worker loads it even when it is not visible, then queues it
     * normally.
     */
    static void addToForceRenderQueue(ThumbButton thumb) {
        thumb.forceRender = true;
        addToRenderQueue(thumb);
    }
    /**
     * Background thread to render thumbnails
     */
    static private Thread renderThumbThread = new Thread() {
        /**
         * Tracks the range of visible pages so that, once the queue is empty, the two pages
         * just before and just after the visible ones are rendered as well.
         */
        private ThumbButton thumb = null;
        // Highest visible page seen since the last neighbour pass; 0 means none yet.
        public int maxPageNumber = 0;
        // Lowest visible page seen since the last neighbour pass; 0 means none yet.
        public int minPageNumber = 0;

        @Override
        public void run() {

            // Loops for the life of the thread; any exception is printed and the loop goes on.
            for (;;) {
                try {
                    // sleep if there is nothing more to do
                    if (!renderThumbThreadRunning) {
                        // Waits in a loop until addToRenderQueue sets the flag and notifies, so a
                        // wakeup without work puts the thread back to sleep.
                        synchronized (renderThumbThread) {
                            while (!renderThumbThreadRunning) {
                                renderThumbThread.wait();
                            }
                        }
                    }

                    while (true) {
                        // Polling and updating the flag under both locks means a producer either
                        // sees the flag still true because its item will be polled, or sees it
                        // false and sends a notify.
                        synchronized (renderThumbThread) {
                            synchronized (renderThumbQueue) {
                                ThumbButton next = renderThumbQueue.pollFirst();
                                renderThumbThreadRunning = next != null;
                                if (next == null) {
                                    break;
                                }
                                thumb = next;
                            }
                        }

                        // pause while full-sized rendering is being done
                        while (PageImage.isRenderWorkerRunning()) {
                            // Gives way to full-size page rendering, checking every 20 ms.
                            Thread.sleep(20);
                        }

                        // track the range of visible pages
                        if (thumb.getVisibleRect().height != 0 && !thumb.forceRender) {
                            maxPageNumber = maxPageNumber < thumb.pageNumber ? thumb.pageNumber : maxPageNumber;
                            // Example: with min 0, page 5 sets min to 5. A later page 3, below 5,
                            // sets it to 3, while page 7 keeps 5.
                            minPageNumber = minPageNumber != 0 && thumb.pageNumber >= minPageNumber ? minPageNumber : thumb.pageNumber;
                        }

                        // Builds the icon on this thread from the support's image file and hands
                        // it to the event thread. Buttons that are already loaded, or are hidden
                        // and not forced, are skipped.
                        if (!thumb.isIconLoaded && (thumb.getVisibleRect().height != 0 || thumb.forceRender)) {

                            ThumbIcon icon = new ThumbIcon(thumb.support.getImageFile(thumb.pageNumber), thumb.iconDims);
                            thumb.setIconEDT(icon);
                            thumb.isIconLoaded = true;
                        }
                        thumb.forceRender = false;
                    }

                    // Once the queue drains, forces the two pages after the highest and the two
                    // before the lowest visible page, using 0-based component indexes in the last
                    // button's parent. Example: visible pages 4 to 6 of 10 queue indexes 6, 2, 7
                    // and 1, which are pages 7, 3, 8 and 2. Bounds checks drop neighbours past
                    // either end.
                    if (renderThumbQueue.size() == 0 && (maxPageNumber != 0 || minPageNumber != 0)) {
                        if (maxPageNumber + 1 <= thumb.getParent().getComponentCount()) {
                            addToForceRenderQueue(((ThumbButton) thumb.getParent().getComponent(maxPageNumber)));
                        }
                        if (1 <= minPageNumber - 1) {
                            addToForceRenderQueue(((ThumbButton) thumb.getParent().getComponent(minPageNumber - 2)));
                        }
                        if (maxPageNumber + 2 <= thumb.getParent().getComponentCount()) {
                            addToForceRenderQueue(((ThumbButton) thumb.getParent().getComponent(maxPageNumber + 1)));
                        }
                        if (1 <= minPageNumber - 2) {
                            addToForceRenderQueue(((ThumbButton) thumb.getParent().getComponent(minPageNumber - 3)));
                        }

                        // Resetting the range makes the forced neighbours, which are not tracked,
                        // end the cycle once they are handled.
                        maxPageNumber = 0;
                        minPageNumber = 0;
                    }
                } catch (Exception ex) {
                    System.out.println("EXCEPTION in Thumbnail renderWorkerThread " + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }
    };
    static { renderThumbThread.setPriority(Thread.NORM_PRIORITY - 1); renderThumbThread.start(); }    


    /**
     * Width of the widest thumbnail, computed lazily; 0 means not yet computed
     */
    int maxThumbnailWidth = 0;

    /**
     * Scans all buttons once for the widest and caches the result; code that replaces buttons
     * resets maxThumbnailWidth to 0 to force a rescan. While no button has been laid out, the
     * result stays 0 and the scan repeats on the next call.
     */
    int getMaxThumbnailWidth() {
        if (maxThumbnailWidth == 0) {
            for (int i = 0; i < jPanel1.getComponentCount(); i++) {
                maxThumbnailWidth = maxThumbnailWidth < jPanel1.getComponent(i).getWidth() ? jPanel1.getComponent(i).getWidth() : maxThumbnailWidth;
            }
        }
        return maxThumbnailWidth;
    }

    /**
     * Notifier to handle notifying listeners of a page change 
     */
    private Notifier notifier = new Notifier();

    /**
     * Listeners receive ActionEvents whose id is the clicked page number.
     */
    void addListener(Notifier.Listener listener) {
        notifier.addListener(listener);
    }

    /**
     * listener to know when pages are changed
     */
    private Notifier.Listener supportListener = new Notifier.Listener() {

        @Override
        public void actionPerformed(ActionEvent ae) {
            // 1: a single page changed, 3: the page count changed
            if (ae.getID() == PDFDataObject.ThumbnailSupport.PAGE_UPDATED_EVENT) {
                // Locks the panel so page-level and document-level updates cannot interleave.
                synchronized (OldThumbnailPanel.this) {
                    int pageNumber = Integer.parseInt(ae.getActionCommand());
                    // Drops the cached file so the new button starts with a WaitIcon and the
                    // worker fetches the image again.
                    support.clearImageFile(pageNumber);

                    // put the new button in place
                    ThumbButton newThumb = new ThumbButton(support, thumbnailListener, pageNumber);
                    
                    // Keeps finalThumbnail pointing at the live last button, which
                    // calculatePanelSize relies on.
                    if (jPanel1.getComponent(pageNumber - 1) == finalThumbnail) {
                        finalThumbnail = newThumb;
                    }
                    // remove the old button
                    ((ThumbButton) jPanel1.getComponent(pageNumber - 1)).setIcon(null);
                    jPanel1.remove(pageNumber - 1);
                    jPanel1.add(newThumb, pageNumber - 1);
                    // Paints synchronously; the new button's paint call is what queues it for
                    // rendering.
                    jPanel1.paintImmediately(0, 0, jPanel1.getWidth(), jPanel1.getHeight());
                    
                    maxThumbnailWidth = 0;
                    
                    // Cleared so setCurrentPage does not touch the removed button; the same page
                    // is then reselected to highlight its replacement.
                    currentThumb = null;
                    
                    setCurrentPage(currentPage);
                }
            } else if (ae.getID() == PDFDataObject.ThumbnailSupport.DOC_PAGES_UPDATED_EVENT) {
                synchronized (OldThumbnailPanel.this) {
                    // The action command carries the new page count.
                    int newPageCount = Integer.parseInt(ae.getActionCommand());
                    fillThumbnails();
                    calculatePanelSize();
                    maxThumbnailWidth = 0;
                    currentThumb = null;
                    // If the document shrank below the selected page, the selection moves to the
                    // new last page. A count of 0 makes setCurrentPage return without highlighting
                    // anything.
                    if (newPageCount < currentPage) {
                        setCurrentPage(newPageCount);
                    } else {
                        setCurrentPage(currentPage);
                    }
                }
            }
        }
    };

    /**
     * Order matters: initComponents creates jPanel1 and jScrollPane1 before they are configured,
     * and fillThumbnails must run before calculatePanelSize and setCurrentPage, which read the
     * buttons.
     */
    OldThumbnailPanel(PDFDataObject.ThumbnailSupport support) {
        initComponents();

        assert support != null: "ThumbnailPanel support is null";

        this.support = support;

        this.support.addListener(supportListener);
        addComponentListener(componentListener);
        jPanel1.setPreferredSize(new Dimension(10, 10));
        jPanel1.setDoubleBuffered(false);
        jScrollPane1.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

        vGap = ((FlowLayout) jPanel1.getLayout()).getVgap();

        // make scrolling faster
        jScrollPane1.getVerticalScrollBar().setUnitIncrement(100);

        fillThumbnails();
        calculatePanelSize();
        setCurrentPage(1);
    }

    /**
     * Rebuilds every button. Marking the worker idle and clearing the queue drops pending work for
     * buttons that are about to be removed. finalThumbnail ends as the last page's button, or null
     * when there are no pages.
     */
    void fillThumbnails() {
        synchronized (jPanel1) {
            renderThumbThreadRunning = false;
            renderThumbQueue.clear();
            finalThumbnail = null;
            jPanel1.removeAll();

            for (int i = 1; i <= support.getPageCount(); i++) {
                finalThumbnail = new ThumbButton(support, thumbnailListener, i);
                jPanel1.add(finalThumbnail);
            }
        }        
    }
    /**
     * Listens to every button press of a thumb. Then notifies the listeners after faking an event
     * whose id is the page number, so listeners do not have to determine which button
     * was pressed to determine the page number.
     */
    private ActionListener thumbnailListener = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent ae) {
            // Parses the page number set by setPageNumber and passes it on as the event id, with
            // this listener as the source.
            int pageNumber = Integer.decode(ae.getActionCommand()). intValue();
           
            notifier.actionPerformed(new ActionEvent(this, pageNumber, "setCurrentPage"));            
        }
    };

    /**
     * Called by componentListener. Keeps the panel the proper size so
     * the scrollbar works properly.
     */
    void calculatePanelSize() {

        if (finalThumbnail == null) {
            jPanel1.setPreferredSize(new Dimension(10, 10));
        } else {
            // set it large
            int panelWidth = 10;
            // A very tall preferred height lets the layout place every button before the last one
            // is measured. Example: a last button at y 900 with height 150 and a gap of 5 gives a
            // panel height of 1055.
            jPanel1.setPreferredSize(new Dimension(panelWidth, Integer.MAX_VALUE));

            // validate to force it to layout the components
            jScrollPane1.validate();

            // now calculate down to the good autosize and height
            int panelHeight = finalThumbnail.getY() + finalThumbnail.getHeight() + vGap;

            // assign the results
            jPanel1.setPreferredSize(new Dimension(panelWidth, panelHeight));

        }
        validate();
    }
    /**
     * Active forever, listens for resize events in only this component, then calls calculatePanelSize
     * to resize the panel and keep the autoscroll working.
     */
    ComponentListener componentListener = new ComponentListener() {

        @Override
        public void componentHidden(ComponentEvent ce) {
        }

        @Override
        public void componentMoved(ComponentEvent ce) {
        }

        @Override
        public void componentResized(ComponentEvent ce) {
            // Recomputes the height on resize, since a new width can change how many thumbnails
            // FlowLayout fits per row.
            calculatePanelSize();
        }

        @Override
        public void componentShown(ComponentEvent ce) {
        }
    };

    /**
     * This method sets the current page and handles all the button highlighting tasks.
     * @param pageNumber the page to make the visuals selected
     */
    void setCurrentPage(int pageNumber) {
        // dehighlight
        if (currentThumb != null) {
            // Repaints synchronously so the old highlight disappears before any scrolling.
            currentThumb.isHighlighted = false;
            currentThumb.paintImmediately(0, 0, currentThumb.getWidth(), currentThumb.getHeight());
        }

        // determine if this page is 1 away from current or is 'farther away'
        boolean bigSkip = pageNumber + 1 != currentPage && pageNumber - 1 != currentPage;

        // set the new currentPage                
        currentPage = pageNumber;
        // a document without pages has no thumb to show
        if (pageNumber < 1) {
            return;
        }
        // find the current Thumb button
        currentThumb = (ThumbButton) jPanel1.getComponent(pageNumber - 1);
        // scroll to visible if button not all visible
        if (currentThumb.getVisibleRect().height != currentThumb.getHeight()) {
            // A far jump to a fully hidden thumb centres it; otherwise the view moves just enough
            // to reveal the thumb with a 5-pixel margin above or below.
            int newScrollBarValue = 0;

            if (bigSkip && currentThumb.getVisibleRect().height == 0) {
                // Example: y 2000, height 150 and a visible height of 600 give 2000 + 75 - 300 =
                // 1775.
                newScrollBarValue = currentThumb.getY() + (currentThumb.getHeight() / 2) - (jPanel1.getVisibleRect().height / 2);
            } else if (currentThumb.getY() < jPanel1.getVisibleRect().y) {
                newScrollBarValue = currentThumb.getY() - 5;
            } else {
                newScrollBarValue = currentThumb.getY() + currentThumb.getHeight() - jPanel1.getVisibleRect().height + 5;
            }

            // Clamped because centring or the top margin can go negative near the first page.
            if (newScrollBarValue < 0) {
                newScrollBarValue = 0;
            }

            jScrollPane1.getVerticalScrollBar().setValue(newScrollBarValue);
        }

        // highlight
        currentThumb.isHighlighted = true;
        currentThumb.paintImmediately(0, 0, currentThumb.getWidth(), currentThumb.getHeight());
    }

    @Override
    public void finalize() throws Throwable {
        // On collection, detaches the resize listener and drops the icons, buttons and other
        // references.
        super.finalize();
        removeComponentListener(componentListener);
        componentListener = null;
        support = null;
        finalThumbnail = null;
        notifier = null;
        for (int i=0; i<jPanel1.getComponentCount(); i++) {
            ((ThumbButton)jPanel1.getComponent(i)).setIcon(null);
        }
        jPanel1.removeAll();
        jPanel1 = null;
        jScrollPane1 = null;
        currentThumb = null;
    }

    /**
     * Puts jPanel1, with a left-aligned FlowLayout and no horizontal scrollbar, inside a scroll
     * pane that GroupLayout lets grow in both directions with this panel.
     */
    private void initComponents() {
        GroupLayout layout;

        jScrollPane1 = new JScrollPane();
        jPanel1 = new JPanel();
        jScrollPane1.setBorder(null);

        jScrollPane1.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        jScrollPane1.setViewportBorder(null);

        jPanel1.setBorder(null);
        jPanel1.setLayout(new FlowLayout(FlowLayout.LEFT));
        jPanel1.setBackground(Color.LIGHT_GRAY);

        jScrollPane1.setViewportView(jPanel1);

        layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jScrollPane1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 192, Short.MAX_VALUE));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jScrollPane1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 126, Short.MAX_VALUE));
    }
    
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane1;
}
