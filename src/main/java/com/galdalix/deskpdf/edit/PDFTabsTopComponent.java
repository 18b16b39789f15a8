/*
 * Builds the side panel beside the PDF page scene: a dark column of four icon buttons on the left
 * and a CardLayout panel on the right holding thumbnail, search, bookmark and annotation-property
 * views. The constructor builds the Swing form, creates the four views from the document's support
 * objects and registers them as cards under the tab-name constants. It also routes events from the
 * thumbnail, search and bookmark views through one Notifier to listeners added with addListener.
 * Button clicks, setTab and showTab swap the visible card and light the matching button; clicks
 * and showTab also tell the parent, which must be a TabPaneTopComponent. close fires a closeTabs
 * event, disposes the views and drops every reference, so it must be the last call made on the
 * panel.
 */
package com.galdalix.deskpdf.edit;

import com.galdalix.deskpdf.edit.nodes.BaseAnnotationNode;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

import org.openide.awt.Mnemonics;
import org.openide.explorer.ExplorerManager;
import org.openide.explorer.propertysheet.PropertySheet;
import org.openide.nodes.Node;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;

/**
 * Top component which is shown along the left edge of the PDF Editor canvas.
 */
public final class PDFTabsTopComponent extends JPanel implements ExplorerManager.Provider {

    /**
     * Document whose thumbnail, search and bookmark supports feed the views; nulled by close.
     */
    private PDFDataObject pdfData;
    /**
     * View of the card currently shown: set to the thumbnail view by the constructor, updated by
     * every setTab call and nulled by close.
     */
    private JPanel activeTabsPanel;

    // the various tab names
    public static final String THUMBNAIL_TAB = "thumbnail";
    public static final String SEARCH_TAB = "search";
    public static final String BOOKMARK_TAB = "bookmark";
    public static final String PROPERTY_TAB = "properties";
    /**
     * Card shown first, because the constructor adds the thumbnail card first and lights its
     * button.
     */
    public static final String DEFAULT_TAB = THUMBNAIL_TAB;

    private PageScene scene;
    private ThumbnailPanel thumbnailPanel;
    private SearchPanel searchPanel;
    private BookmarkPanel bookmarkPanel;
    private PropertySheet propertyPanel;

    /**
     * Single outgoing channel: events from the three subpanels and the closeTabs event from close
     * all pass through it, so outside code needs to register only here.
     */
    private Notifier notifier = new Notifier();

    /** Adds a new listener. The listener will be
        notified of the events forwarded from the editor's tabs. */
    public void addListener(Notifier.Listener l) {
        // Listeners added before close also receive the closeTabs event sent there.
        notifier.addListener(l);
    }

    /**
     * Creates the tabs panel for the given scene and document.
     * @param scene The Scene instance to which these tabs are associated
     */
    public PDFTabsTopComponent(PageScene scene, PDFDataObject pdfData) {
        // initComponents must run first: it creates pdfTabsPanel and the buttons used below, which
        // are null before it.
        initComponents();
        this.scene = scene;
        this.pdfData = pdfData;

        // Each view is built from its own support object taken from pdfData; the property sheet
        // starts empty until setSelectedNodes supplies nodes.
        thumbnailPanel  = new ThumbnailPanel(scene.getUndoManager(), pdfData.getThumbnailSupport());
        searchPanel = new SearchPanel(pdfData.getTextSearchSupport());
        bookmarkPanel = new BookmarkPanel(pdfData.getBookmarkSupport());
        propertyPanel = new PropertySheet();

        // add our tabs to the main panel
        pdfTabsPanel.add(thumbnailPanel, THUMBNAIL_TAB);
        // Must name the first card added, because CardLayout shows the first-added component until
        // show is called.
        activeTabsPanel = thumbnailPanel; // this is the default tab
        pdfTabsPanel.add(searchPanel, SEARCH_TAB);
        pdfTabsPanel.add(bookmarkPanel, BOOKMARK_TAB);
        // Card names are the tab constants, which setTab later passes to CardLayout.show, so the
        // two must stay identical.
        pdfTabsPanel.add(propertyPanel, PROPERTY_TAB);
        // Only the property sheet gets this light-gray frame; the other views keep their own
        // borders.
        propertyPanel.setBorder(BorderFactory.createMatteBorder(2, 2, 2, 2, Color.lightGray));

        // load the set (lit) and clear (unlit) style icons
        thumbnailIconSet = ImageUtilities.image2Icon(ImageUtilities.mergeImages(ImageUtilities.loadImage("resources/tabBackground.gif"), thumbnailIconClear.getImage(), 11, 5));
        searchIconSet = ImageUtilities.image2Icon(ImageUtilities.mergeImages(ImageUtilities.loadImage("resources/tabBackground.gif"), searchIconClear.getImage(), 11, 5));
        bookmarkIconSet = ImageUtilities.image2Icon(ImageUtilities.mergeImages(ImageUtilities.loadImage("resources/tabBackground.gif"), bookmarkIconClear.getImage(), 11, 5));
        propertyIconSet = ImageUtilities.image2Icon(ImageUtilities.mergeImages(ImageUtilities.loadImage("resources/tabBackground.gif"), propertyIconClear.getImage(), 11, 5));

        // default to the "thumbnails" button active
        thumbnailButton.setIcon(thumbnailIconSet);

        // listen to events from our subpanels
        searchPanel.addListener(new Notifier.Listener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                notifier.actionPerformed(ae);
            }
        });
        thumbnailPanel.addListener(new Notifier.Listener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                notifier.actionPerformed(ae);
            }
        });
        bookmarkPanel.addListener(new Notifier.Listener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                notifier.actionPerformed(e);
            }
        });

        thumbnailButton.setToolTipText("Navigate Document Thumbnails");
        bookmarkButton.setToolTipText("Navigate Document Bookmarks");
        searchButton.setToolTipText("Search Document Text");
        propertyButton.setToolTipText("Edit Annotation Properties");

    }

    @Override
    public ExplorerManager getExplorerManager() {
        // Delegates to the bookmark view, so the explorer manager is the bookmarks' one whichever
        // card is showing.
        return bookmarkPanel.getExplorerManager();
    }

    /** Returns a new location of the divider for the ThumbnailPanel+PageScene horizontal JSplitPane */
    public int getThumbnailDividerLocation() {
        assert(thumbnailPanel!=null);
        // Widest thumbnail plus the button column plus 30 pixels of slack. For example, 120-pixel
        // thumbnails and a 52-pixel column give 202; before layout the column's width is still 0.
        return thumbnailPanel.getMaxThumbnailWidth()
                + jPanel2.getWidth() + 30;
    }

    /** Some mode settings have changed. */
    final void onEditModeChanged() {
        // Only the thumbnail view reacts to edit-mode changes.
        thumbnailPanel.onEditModeChanged();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        pdfTabsPanel = new JPanel();
        jPanel2 = new JPanel();
        thumbnailButton = new JButton();
        bookmarkButton = new JButton();
        searchButton = new JButton();
        propertyButton = new JButton();

        // 52 pixels matches the button column, so the panel can shrink to just the buttons.
        setMinimumSize(new Dimension(52, 100));

        pdfTabsPanel.setBorder(null);
        // CardLayout shows exactly one view at a time; setTab selects it by name.
        pdfTabsPanel.setLayout(new CardLayout());

        jPanel2.setBackground(Color.darkGray);

        // Plain icon from the form; the lit variants are built in the constructor.
        thumbnailButton.setIcon(new ImageIcon(getClass().getResource("/resources/small_tiles32.png"))); // NOI18N
        Mnemonics.setLocalizedText(thumbnailButton, NbBundle.getMessage(PDFTabsTopComponent.class, "PDFTabsTopComponent.thumbnailButton.text_1")); // NOI18N
        thumbnailButton.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        thumbnailButton.setBorderPainted(false);
        thumbnailButton.setContentAreaFilled(false);
        thumbnailButton.setMaximumSize(new Dimension(52, 40));
        thumbnailButton.setMinimumSize(new Dimension(52, 40));
        thumbnailButton.setPreferredSize(new Dimension(52, 40));
        // Handled on mouseClicked rather than as a button action, so tab switching runs only for
        // mouse clicks.
        thumbnailButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                thumbnailButtonMouseClicked(evt);
            }
        });

        bookmarkButton.setIcon(new ImageIcon(getClass().getResource("/resources/bookmark32.png"))); // NOI18N
        Mnemonics.setLocalizedText(bookmarkButton, NbBundle.getMessage(PDFTabsTopComponent.class, "PDFTabsTopComponent.bookmarkButton.text_1")); // NOI18N
        bookmarkButton.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        bookmarkButton.setBorderPainted(false);
        bookmarkButton.setContentAreaFilled(false);
        bookmarkButton.setMaximumSize(new Dimension(52, 40));
        bookmarkButton.setMinimumSize(new Dimension(52, 40));
        bookmarkButton.setPreferredSize(new Dimension(52, 40));
        bookmarkButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                bookmarkButtonMouseClicked(evt);
            }
        });

        searchButton.setIcon(new ImageIcon(getClass().getResource("/resources/document_inspector32.png"))); // NOI18N
        Mnemonics.setLocalizedText(searchButton, NbBundle.getMessage(PDFTabsTopComponent.class, "PDFTabsTopComponent.searchButton.text_1")); // NOI18N
        searchButton.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        searchButton.setBorderPainted(false);
        searchButton.setContentAreaFilled(false);
        searchButton.setMaximumSize(new Dimension(52, 40));
        searchButton.setMinimumSize(new Dimension(52, 40));
        searchButton.setPreferredSize(new Dimension(52, 40));
        searchButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                searchButtonMouseClicked(evt);
            }
        });

        propertyButton.setIcon(new ImageIcon(getClass().getResource("/resources/attributes_display32.png"))); // NOI18N
        Mnemonics.setLocalizedText(propertyButton, NbBundle.getMessage(PDFTabsTopComponent.class, "PDFTabsTopComponent.propertyButton.text")); // NOI18N
        propertyButton.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        propertyButton.setBorderPainted(false);
        propertyButton.setContentAreaFilled(false);
        propertyButton.setMaximumSize(new Dimension(52, 40));
        propertyButton.setMinimumSize(new Dimension(52, 40));
        propertyButton.setPreferredSize(new Dimension(52, 40));
        propertyButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                propertyButtonMouseClicked(evt);
            }
        });

        // All four buttons sit in one column at a fixed 52-pixel width.
        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(thumbnailButton, GroupLayout.PREFERRED_SIZE, 52, GroupLayout.PREFERRED_SIZE)
            .addComponent(bookmarkButton, GroupLayout.PREFERRED_SIZE, 52, GroupLayout.PREFERRED_SIZE)
            .addComponent(searchButton, GroupLayout.PREFERRED_SIZE, 52, GroupLayout.PREFERRED_SIZE)
            .addComponent(propertyButton, GroupLayout.PREFERRED_SIZE, 52, GroupLayout.PREFERRED_SIZE)
        );
        // Buttons stack top-down at 40 pixels each with related gaps; the trailing gap of at least
        // 238 grows to keep them at the top.
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(thumbnailButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(bookmarkButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(searchButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(propertyButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(238, Short.MAX_VALUE))
        );

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // The button column keeps its preferred width while the card panel takes all remaining
        // width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                .addComponent(pdfTabsPanel, GroupLayout.DEFAULT_SIZE, 509, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(pdfTabsPanel, GroupLayout.DEFAULT_SIZE, 428, Short.MAX_VALUE)
        );
    }// </editor-fold>//GEN-END:initComponents

    // icons for the unlit and lit tab icons
    ImageIcon thumbnailIconClear = new ImageIcon(getClass().getResource("/resources/small_tiles32.png"));
    /**
     * Lit icon built in the constructor; null until then.
     */
    Icon thumbnailIconSet;
    /**
     * Switches locally, then tells the parent which tab the user chose; the cast throws
     * ClassCastException if this panel sits in any other kind of container.
     */
    private void thumbnailButtonMouseClicked(MouseEvent evt) {
        setTab(THUMBNAIL_TAB);
        // notify the parent that this tab was made active
        ((TabPaneTopComponent)this.getParent()).clickSetActiveTab(THUMBNAIL_TAB);
    }

    ImageIcon bookmarkIconClear = new ImageIcon(getClass().getResource("/resources/bookmark32.png"));
    Icon bookmarkIconSet;
    private void bookmarkButtonMouseClicked(MouseEvent evt) {
        setTab(BOOKMARK_TAB);
        // notify the parent that this tab was made active
        ((TabPaneTopComponent)this.getParent()).clickSetActiveTab(BOOKMARK_TAB);
    }

    ImageIcon searchIconClear = new ImageIcon(getClass().getResource("/resources/document_inspector32.png"));
    Icon searchIconSet;
    private void searchButtonMouseClicked(MouseEvent evt) {
        setTab(SEARCH_TAB);
        // notify the parent that this tab was made active
        ((TabPaneTopComponent)this.getParent()).clickSetActiveTab(SEARCH_TAB);
    }

    ImageIcon propertyIconClear = new ImageIcon(getClass().getResource("/resources/attributes_display32.png"));
    Icon propertyIconSet;
    private void propertyButtonMouseClicked(MouseEvent evt) {
        setTab(PROPERTY_TAB);
        // notify the parent that this tab was made active
        ((TabPaneTopComponent)this.getParent()).clickSetActiveTab(PROPERTY_TAB);
    }

    // switches the visible subpanel and lights up the matching button
    public void setTab(String tab) {
        // Every branch lights one button and clears the other three, so after any call exactly one
        // button looks active.
        if(tab.equals(SEARCH_TAB)) {
            searchButton.setIcon(searchIconSet);
            thumbnailButton.setIcon(thumbnailIconClear);
            bookmarkButton.setIcon(bookmarkIconClear);
            propertyButton.setIcon(propertyIconClear);
            activeTabsPanel = searchPanel;
        }
        else if(tab.equals(BOOKMARK_TAB)) {
            bookmarkButton.setIcon(bookmarkIconSet);
            thumbnailButton.setIcon(thumbnailIconClear);
            searchButton.setIcon(searchIconClear);
            propertyButton.setIcon(propertyIconClear);
            activeTabsPanel = bookmarkPanel;
        }
        else if(tab.equals(PROPERTY_TAB)) {
            propertyButton.setIcon(propertyIconSet);
            bookmarkButton.setIcon(bookmarkIconClear);
            thumbnailButton.setIcon(thumbnailIconClear);
            searchButton.setIcon(searchIconClear);
            activeTabsPanel = propertyPanel;
        }
        else {
            // Any unrecognised name lands here. With assertions off it is replaced by
            // THUMBNAIL_TAB, so CardLayout gets a card that exists; for example, "foo" shows
            // thumbnails.
            assert(tab.equals(THUMBNAIL_TAB));
            // assume default to create a unified expected "tab" value
            tab = THUMBNAIL_TAB;
            thumbnailButton.setIcon(thumbnailIconSet);
            bookmarkButton.setIcon(bookmarkIconClear);
            searchButton.setIcon(searchIconClear);
            propertyButton.setIcon(propertyIconClear);
            activeTabsPanel = thumbnailPanel;
        }
        // perform the tab toggle
        ((CardLayout) pdfTabsPanel.getLayout()).show(pdfTabsPanel, tab);
    }

    /**
     * Prints the component tree depth-first to standard output, three spaces of indent per level;
     * for example, level 2 prefixes six spaces.
     */
    void dumpContainer(Component c, int level) {
        String pad = "";
        for(int i=0; i<level; i++)
            pad += "   ";
        System.out.println(pad + ":: " + c.toString());
        if(c instanceof Container) {
            for(int i=0; i<((Container)c).getComponentCount(); i++) {
                dumpContainer(((Container)c).getComponent(i), level+1);
            }
        }
    }

    // pass-through method to properly respond to a Find command
    public void setSearchText(String text) {
        // make sure the search panel is the current panel
        showTab(SEARCH_TAB);
        // pass the new search string value onwards
        searchPanel.setSearchText(text);
    }

    // pass-through method to properly respond to a Find command
    public void setSearchPaused(boolean pause) {
        // Forwarded without switching tabs, unlike setSearchText.
        searchPanel.setSearchPaused(pause);
    }

    // selects the given tab and opens the parent pane
    public void showTab(String tab) {
        // Unlike the click handlers, this calls setActiveTab rather than clickSetActiveTab and
        // also opens the parent pane, so the chosen card becomes visible.
        setTab(tab);
        ((TabPaneTopComponent)this.getParent()).setActiveTab(tab);
        ((TabPaneTopComponent) this.getParent()).setPaneOpen(true);
    }

    public void close() {
        // Listeners are notified first, while every view still exists.
        notifier.actionPerformed(new ActionEvent(this, 0, "closeTabs"));
        // A failure in one dispose skips the remaining ones, but the references below are still
        // cleared.
        try {
            thumbnailPanel.dispose();
            searchPanel.dispose();
            bookmarkPanel.dispose();
        } catch (Throwable ex) {
            // closing down anyway
            System.out.println("EXCEPTION: running PDFTabsTopComponent.close(): "+ex.getMessage());
        }
        // After this, calls such as setCurrentPage or setSelectedNodes throw NullPointerException.
        propertyPanel = null;
        bookmarkPanel = null;
        searchPanel = null;
        thumbnailPanel = null;
        scene = null;
        activeTabsPanel = null;
        pdfData = null;
    }

    // NOTE: Uses the identityHashCode(), which has the danger of duplicates present
    // if the first tab is closed, and then a 2nd tab is opened. This second opened
    // tab may, in fact, receive the same hashCode!
    private String ourID = null;
    /**
     * Computed once on first use and then reused, so the value stays the same for this instance.
     */
    public String getID() {
        if(ourID==null) {
            ourID = String.valueOf(System.identityHashCode(PDFTabsTopComponent.this));
        }
        return ourID;
    }

    public void setCurrentPage(int number) {
        // Only the thumbnail view tracks the current page.
        thumbnailPanel.setCurrentPage(number);
    }

    /**
     * Keeps only annotation nodes, then gives the same array to the property sheet and the scene's
     * quick-properties display. For example, two annotation nodes and one other node yield a
     * two-element array; an empty input gives an empty array to both, and a null input throws in
     * the loop.
     */
    public void setSelectedNodes(org.openide.nodes.Node[] nodesOfInterest) {

        // verify that the passed Nodes are proper Node types
        LinkedList<Node> acceptedNodes = new LinkedList<Node>();
        for( Node n : nodesOfInterest ) {
            if( n instanceof BaseAnnotationNode ) {
                acceptedNodes.add(n);
            }
            else {
                // ignore NODEs when not valid
                System.out.println("NOTICE: bad Node type passed to propertyPanel");
            }
        }

        // pass along all valid selected nodes and display the quick property sheet
        org.openide.nodes.Node[] nodes = acceptedNodes.toArray(new Node[acceptedNodes.size()]);
        propertyPanel.setNodes(nodes);
        scene.showQuickPropertiesFor(nodes);
    }

    /**
     * Form components created by initComponents.
     */
    private JButton bookmarkButton;
    private JPanel jPanel2;
    private JPanel pdfTabsPanel;
    private JButton propertyButton;
    private JButton searchButton;
    private JButton thumbnailButton;
    // End of variables declaration//GEN-END:variables
}
