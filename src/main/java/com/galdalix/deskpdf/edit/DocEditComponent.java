/*
 * Hosts one open PDF document in a NetBeans window: a toolbar for page navigation, zoom and search
 * sits above a horizontal split with the tabs panel on the left and the scrollable page scene on
 * the right. The document constructor builds the page scene first and then wires listeners, so
 * page changes made in the tabs panel, the scene or the page-number field all reach the scene, the
 * toolbar and the tabs panel. The page scene, tabs panel and data object are shared by every
 * handler. While the window is hidden, a one-shot 10-second timer frees page images, and showing
 * the window cancels it. Closing asks to save a modified document, then componentClosed releases
 * listeners and resources in a fixed order and nulls the document fields.
 */
package com.galdalix.deskpdf.edit;

import com.galdalix.deskpdf.palette.AnnotationNode;
import com.galdalix.deskpdf.undo.IUndoRedoManagerManager;
import com.galdalix.deskpdf.undo.UndoRedoManagerManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.netbeans.api.visual.model.ObjectSceneEvent;
import org.netbeans.api.visual.model.ObjectSceneEventType;
import org.netbeans.api.visual.model.ObjectSceneListener;
import org.netbeans.api.visual.model.ObjectState;
import org.netbeans.core.windows.view.ui.tabcontrol.TabbedAdapter;
import org.netbeans.swing.tabcontrol.TabDisplayer;
import org.openide.awt.ToolbarPool;
import org.openide.awt.UndoRedo;
import org.openide.cookies.SaveCookie;
import org.openide.explorer.ExplorerManager;
import org.openide.explorer.ExplorerUtils;
import org.openide.nodes.Node;
import org.openide.util.Exceptions;
import org.openide.util.ImageUtilities;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 * Also acts as its own Node.Cookie: the document constructor adds it to the data object's cookie
 * set and componentClosed removes it.
 */
final public class DocEditComponent extends TopComponent
        implements ExplorerManager.Provider, Lookup.Provider, Node.Cookie {

    public static final int DIVIDER_CLOSED_LOCATION = 52;
    /**
     * Divider location in pixels from the left edge that the document constructor applies, so the
     * tabs panel starts about 300 pixels wide.
     */
    public static final int DIVIDER_OPEN_LOCATION = 300;
    /**
     * Window-system ID returned by preferredID and used by findInstance to look the component up.
     */
    private static final String PREFERRED_ID = "mainwinTopComponent";
    /**
     * Singleton set only by getDefault or readProperties; the public per-document constructor
     * never stores into it.
     */
    private static DocEditComponent instance;
    /**
     * Data for node window.
     */
    private ExplorerManager explorer;
    /**
     * Set once by the document constructor and cleared in componentClosed; it stays null for an
     * instance built through the private constructor alone.
     */
    private PDFDataObject m_pdfData;
    private PageScene m_pageScene;
    private DocScrollPane m_scrollPane;
    private PDFTabsTopComponent m_pdfTabs;
    /**
     * Wraps the page scene's undo support; getUndoRedo hands its manager to the platform, and
     * componentClosed discards all edits before nulling it.
     */
    private IUndoRedoManagerManager undoManager = null;

    /**
     * Builds the toolbar and the explorer but binds no document. The componentHiddenTimer field
     * initializer has already run by the time the body starts, so the timer can be made one-shot
     * before any show or hide event can restart it.
     */
    private DocEditComponent() {
        componentHiddenTimer.setRepeats(false);
        initComponents();
        explorer = new ExplorerManager();
        setName(NbBundle.getMessage(DocEditComponent.class, "CTL_mainwinTopComponent"));
        setToolTipText(NbBundle.getMessage(DocEditComponent.class, "HINT_mainwinTopComponent"));
        setIcon(ImageUtilities.loadImage("resources/deskpdf.png", true));
        // modes are locked
        putClientProperty("netbeans.winsys.tc.sliding_disabled", Boolean.TRUE);
        putClientProperty("netbeans.winsys.tc.undocking_disabled", Boolean.TRUE);
        putClientProperty("netbeans.winsys.tc.maximization_disabled", Boolean.TRUE);
        putClientProperty("netbeans.winsys.tc.dragging_disabled", Boolean.TRUE);
    }

    public DocScrollPane getScrollPane() {
        return m_scrollPane;
    }

    public PDFDataObject getDataObject() {
        return (m_pdfData);
    }

    public IUndoRedoManagerManager getUndoManager() {
        return (undoManager);
    }

    /**
     * Calls this() first so the toolbar fields exist before their text is set. The page scene is
     * created before the undo manager, scroll pane and tabs panel because each of them takes the
     * scene as input. With assertions enabled, the updateCurrentPageDisplay call fails if the
     * scene reports a current page outside 1..pageCount, including any document with zero pages.
     */
    public DocEditComponent(PDFDataObject pdfData) {
        this();
        m_pdfData = pdfData;
        setDisplayName(m_pdfData.getName());

        // Create the page scene and bind it to the pdf data object
        m_pageScene = new PageScene(m_pdfData, this);

        // Initialize the toolbar with necessary info
        updateCurrentPageDisplay(m_pageScene.getCurrentPage(), m_pageScene.getPageCount());
        // The label starts with the scene's count, and later updates come from the data object
        // listener registered below.
        pageCount.setText(String.valueOf(m_pageScene.getPageCount()));

        // Setup the undo manager
        undoManager = new UndoRedoManagerManager(m_pageScene);

        // Create the document viewport
        m_scrollPane = new DocScrollPane(m_pageScene);

        // Create the tabs panel for doc edit view
        m_pdfTabs = new PDFTabsTopComponent(m_pageScene, m_pdfData);
        // The tabs panel reports a page choice with the action command "setCurrentPage" and the
        // page number carried in the event ID.
        m_pdfTabs.addListener(new Notifier.Listener() {
            public void actionPerformed(ActionEvent ee) {
                if (ee.getActionCommand().equals("setCurrentPage")) {
                    m_pageScene.setCurrentPage(ee.getID());
                }
            }
        });
        // An event ID of -1 makes the scene reload its page list, and its action command text is
        // copied into the search field. Both tab listeners receive every event, and each checks
        // its own condition.
        m_pdfTabs.addListener(new Notifier.Listener() {
            public void actionPerformed(ActionEvent ee) {
                if (ee.getID() == -1) { // refresh the list of pages in the document
                    m_pageScene.refreshPages();
                    search.setText(ee.getActionCommand());
                }
            }
        });
        // Only selection changes are subscribed; componentClosed removes the listener with the
        // same event-type array.
        m_pageScene.addObjectSceneListener(objectSceneListener, new ObjectSceneEventType[]{ObjectSceneEventType.OBJECT_SELECTION_CHANGED});

        // Add the tabs pane and the scroll pane to the component, side by side
        javax.swing.JSplitPane split = new javax.swing.JSplitPane(javax.swing.JSplitPane.HORIZONTAL_SPLIT, new TabPaneTopComponent(m_pdfTabs), m_scrollPane);
        // The split starts open at DIVIDER_OPEN_LOCATION, with the tabs wrapper on the left and
        // the scroll pane on the right.
        split.setDividerLocation(DIVIDER_OPEN_LOCATION);
        add(split, java.awt.BorderLayout.CENTER);

        // Add a listener for the current page number
        m_pageScene.addListener(new Notifier.Listener() {
            // Page changes from any source that makes the scene fire "setCurrentPage" update the
            // page-number field and move the tabs panel to the same page. The new page number is
            // carried in the event ID.
            public void actionPerformed(ActionEvent ee) {
                if (ee.getActionCommand().equals("setCurrentPage")) {
                    updateCurrentPageDisplay(ee.getID(), m_pageScene.getPageCount());
                    m_pdfTabs.setCurrentPage(ee.getID());
                }
            }
        });

        // If the data source page count changes, make sure to update the page count label
        m_pdfData.addListener(new Notifier.Listener() {
            // The label takes the action command string as is, so a DOC_PAGES_UPDATED_EVENT with
            // command "12" shows 12 without any parsing or range check.
            public void actionPerformed(ActionEvent ee) {
                if (ee.getID() == PDFDataObject.DOC_PAGES_UPDATED_EVENT) {
                    DocEditComponent.this.pageCount.setText(ee.getActionCommand());
                }
            }
        });
        
        // Hook-up to cookies and lookups
        m_pdfData.getCookies().add(this);
        // The cookie registration above is undone in componentClosed. Sharing the data object's
        // lookup exposes its contents, including the SaveCookie that canClose looks up, through
        // this component.
        associateLookup(m_pdfData.getLookup());

        // Maintain minimal memory use by purging unused and bulky data while this component is hidden.
        addComponentListener(componentListener);
    }

    public PDFTabsTopComponent getPdfTabs() {
        return m_pdfTabs;
    }

    /**
     * Writes only the current page number into the field; pageCount is used only by the assertion.
     * For example, page 3 of 10 shows "3", while page 0 or 11 of 10 trips the assertion when
     * assertions are enabled.
     */
    private void updateCurrentPageDisplay(final int pageNumber, final int pageCount) {
        assert 0 < pageNumber && pageNumber <= pageCount : "pageNumber out of range: " + pageNumber;
        this.pageNumber.setText(String.valueOf(pageNumber));
    }

    /**
     * Of all the callbacks, only selectionChanged does any work; the others are empty because the
     * listener is registered for selection events alone.
     */
    private ObjectSceneListener objectSceneListener = new ObjectSceneListener() {
        public void objectAdded(ObjectSceneEvent event, Object addedObject) {
        }

        public void objectRemoved(ObjectSceneEvent event, Object removedObject) {
        }

        public void objectStateChanged(ObjectSceneEvent event, Object changedObject, ObjectState previousState, ObjectState newState) {
        }

        // Copies the Node members of the new selection, in set iteration order, into an array
        // sized to the whole new selection.
        public void selectionChanged(ObjectSceneEvent event, Set<Object> previousSelection, Set<Object> newSelection) {
            Node[] nodes = new Node[newSelection.size()];
            int index = 0;
            for (Object selectedObject : newSelection) {
                if (selectedObject instanceof Node) {
                    nodes[index++] = (Node) selectedObject;
                }
            }
            // Counts as a change when exactly one side is null, when the sizes differ, or when
            // some previously selected object is absent from the new set. For example, {A,B} to
            // {B,A} is no change and the tabs panel is left alone, while {A} to {B} is a change
            // because A is missing.
            if (null != previousSelection || null != newSelection) {
                boolean selectionChanged = null == previousSelection && null != newSelection
                        || null != previousSelection && null == newSelection;

                if (!selectionChanged) {
                    selectionChanged = previousSelection.size() != newSelection.size();
                }

                if (!selectionChanged) {
                    for (Object previousObject : previousSelection) {
                        if (!newSelection.contains(previousObject)) {
                            selectionChanged = true;
                            break;
                        }
                    }
                }
                // m_pdfTabs is nulled in componentClosed, so a selection event arriving after
                // close does not reach the tabs panel.
                if (selectionChanged && null != m_pdfTabs) {
                    m_pdfTabs.setSelectedNodes(nodes);
                }
            }
        }

        public void highlightingChanged(ObjectSceneEvent event, Set<Object> previousHighlighting, Set<Object> newHighlighting) {
        }

        public void hoverChanged(ObjectSceneEvent event, Object previousHoveredObject, Object newHoveredObject) {
        }

        public void focusChanged(ObjectSceneEvent event, Object previousFocusedObject, Object newFocusedObject) {
        }
    };
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btPgBack;
    private javax.swing.JButton btPgForward;
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JButton jButton3;
    private javax.swing.JButton jButton4;
    private javax.swing.JButton jButton5;
    private javax.swing.JButton jButton6;
    private javax.swing.JButton jButton7;
    private javax.swing.JEditorPane jEditorPane1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JToolBar.Separator jSeparator1;
    private javax.swing.JToolBar.Separator jSeparator2;
    private javax.swing.JToolBar jToolBar1;
    /**
     * pageCount shows the total from the scene and data object, pageNumber is the editable
     * current-page field, and search shows a gray placeholder from the bundle until it gains
     * focus.
     */
    private javax.swing.JLabel pageCount;
    private javax.swing.JLabel pageCountSeparator;
    private javax.swing.JTextField pageNumber;
    private javax.swing.JTextField search;
    private javax.swing.JButton searchButton;

    // End of variables declaration//GEN-END:variables

    private void displayProperties(Object aObject) {
        // A null argument resets the explorer to an empty AnnotationNode root with no selection
        // and no activated nodes. If setSelectedNodes is vetoed, the stack trace is printed and
        // the rest of that reset is skipped.
        if (null == aObject) {
            try {
                explorer.setSelectedNodes(new Node[0]);
                explorer.setRootContext(new AnnotationNode());
                setActivatedNodes(new Node[0]);
            } catch (PropertyVetoException ex) {
                Exceptions.printStackTrace(ex);
            }
        } else {
            // Any non-null argument must be an AnnotationNode, or the cast throws
            // ClassCastException.
            AnnotationNode an = (AnnotationNode) aObject;
            explorer.setRootContext(an);
            explorer.getRootContext().setDisplayName(an.getDisplayName());
            // The node becomes this window's activated node only when it carries an annotation;
            // otherwise it is only shown as the explorer root.
            if (null != an.getAnnotation()) {
                setActivatedNodes(new Node[]{an});
            }
        }
    }

    /**
     * Runs on the Swing event thread 10000 ms after the last hide and fires once, because the
     * constructor turns repeats off. The null check covers a fire after componentClosed has nulled
     * the scene.
     */
    private Timer componentHiddenTimer = new Timer(10000, new ActionListener() {
        public void actionPerformed(ActionEvent ee) {
            if (null != getScene()) {
                getScene().freePageImages();
            }
        }
    });

    /**
     * Cancels any pending purge of page images. The tab-button tweak runs on the first show only,
     * when the component already sits inside its window-system parents.
     */
    private void onComponentShown() {
        componentHiddenTimer.stop();
        if (!shownOnce) {
            shownOnce = true;
            killVestigalTabButtons();
        }
    }
    /**
     * Guards the one-time call to killVestigalTabButtons in onComponentShown.
     */
    private boolean shownOnce = false;
    /**
     * Static and shared by every instance, so it reads the owning component from the event and
     * casts it. It must therefore only be attached to DocEditComponent instances.
     */
    private static final ComponentListener componentListener = new ComponentListener() {
        public void componentHidden(ComponentEvent e) {
            if (null != e.getComponent()) {
                DocEditComponent dec = (DocEditComponent) e.getComponent();
                // restart resets the countdown on every hide, so images are freed 10 seconds after
                // the most recent hide.
                dec.componentHiddenTimer.restart();
            }
        }

        public void componentMoved(ComponentEvent e) {
        }

        // Each resize reapplies the view mode and recomputes the scroll block increment through
        // updatePageDisplay.
        public void componentResized(ComponentEvent e) {
            if (null != e.getComponent()) {
                ((DocEditComponent) e.getComponent()).updatePageDisplay();
            }
        }

        // Showing stops the pending purge before the scene's quick properties are hidden and its
        // repaint strategy is restored.
        public void componentShown(ComponentEvent e) {
            if (null != e.getComponent()) {
                DocEditComponent dec = (DocEditComponent) e.getComponent();
                dec.onComponentShown();
                dec.getScene().hideQuickProperties();
                dec.getScene().restoreLocalGlassPaneRepaintStrategy();
            }
        }
    };

    public PageScene getScene() {
        return (m_pageScene);
    }

    /**
     * After the tabs panel catches up with the edit mode, keyboard focus moves to the page view so
     * keys act on the document rather than on the toolbar.
     */
    @Override
    protected void componentActivated() {
        super.componentActivated();
        m_pdfTabs.onEditModeChanged(); // thumbnail drag follows a test drive begun or ended meanwhile
        m_pageScene.getView().requestFocus();
    }

    /**
     * Components are added to the toolbar in display order: first, previous, page field, separator
     * label, count, next, last, zoom out, zoom in, fit width, fit page, then search field and
     * button, with toolbar separators between groups. The icon buttons are not focusable, so
     * clicking one leaves keyboard focus where it was.
     */
    private void initComponents() {
        jButton1 = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        jEditorPane1 = new javax.swing.JEditorPane();
        jToolBar1 = new javax.swing.JToolBar();
        // Replacing the toolbar's default layout makes components flow from the left with 5-pixel
        // horizontal and 4-pixel vertical gaps.
        jToolBar1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 5, 4));
        jButton6 = new javax.swing.JButton();
        btPgBack = new javax.swing.JButton();
        pageNumber = new javax.swing.JTextField();
        pageCountSeparator = new javax.swing.JLabel();
        pageCount = new javax.swing.JLabel();
        btPgForward = new javax.swing.JButton();
        jButton7 = new javax.swing.JButton();
        jSeparator1 = new javax.swing.JToolBar.Separator();
        jButton2 = new javax.swing.JButton();
        jButton3 = new javax.swing.JButton();
        jButton4 = new javax.swing.JButton();
        jButton5 = new javax.swing.JButton();
        jSeparator2 = new javax.swing.JToolBar.Separator();
        search = new javax.swing.JTextField();
        searchButton = new javax.swing.JButton();

        org.openide.awt.Mnemonics.setLocalizedText(jButton1, org.openide.util.NbBundle.getMessage(DocEditComponent.class, "DocEditComponent.jButton1.text")); // NOI18N

        jScrollPane1.setViewportView(jEditorPane1);

        setLayout(new java.awt.BorderLayout());

        jToolBar1.setBackground(new java.awt.Color(226, 226, 226));
        jToolBar1.setFloatable(false);
        jToolBar1.setRollover(true);
        // The 38-pixel height is used for the maximum, minimum and preferred sizes, which keeps
        // the toolbar's height constant while its width can grow.
        jToolBar1.setMaximumSize(new java.awt.Dimension(32767, 38));
        jToolBar1.setMinimumSize(new java.awt.Dimension(600, 38));
        jToolBar1.setName("viewToolBar");
        jToolBar1.setPreferredSize(new java.awt.Dimension(276, 38));

        jButton6.setIcon(new javax.swing.ImageIcon(getClass().getResource("/resources/resultset_first.png"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(jButton6, org.openide.util.NbBundle.getMessage(DocEditComponent.class, "DocEditComponent.text")); // NOI18N
        jButton6.setBorderPainted(false);
        jButton6.setFocusable(false);
        jButton6.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButton6.setName(""); // NOI18N
        jButton6.setOpaque(false);
        jButton6.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButton6.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton6ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton6);

        btPgBack.setIcon(new javax.swing.ImageIcon(getClass().getResource("/resources/resultset_previous.png"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btPgBack, org.openide.util.NbBundle.getMessage(DocEditComponent.class, "DocEditComponent.text")); // NOI18N
        btPgBack.setBorderPainted(false);
        btPgBack.setFocusable(false);
        btPgBack.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btPgBack.setName(""); // NOI18N
        btPgBack.setOpaque(false);
        btPgBack.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        btPgBack.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btPgBackActionPerformed(evt);
            }
        });
        jToolBar1.add(btPgBack);

        pageNumber.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        pageNumber.setText(org.openide.util.NbBundle.getMessage(DocEditComponent.class, "DocEditComponent.text")); // NOI18N
        pageNumber.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 5, 0, 5));
        pageNumber.setMaximumSize(new java.awt.Dimension(55, 22));
        pageNumber.setMinimumSize(new java.awt.Dimension(55, 22));
        pageNumber.setName(""); // NOI18N
        pageNumber.setPreferredSize(new java.awt.Dimension(55, 22));
        // Only key presses are handled, and pageNumberKeyPressed acts only on Enter.
        pageNumber.addKeyListener(new java.awt.event.KeyAdapter() {

            public void keyPressed(java.awt.event.KeyEvent evt) {
                pageNumberKeyPressed(evt);
            }
        });
        jToolBar1.add(pageNumber);

        org.openide.awt.Mnemonics.setLocalizedText(pageCountSeparator, org.openide.util.NbBundle.getMessage(DocEditComponent.class, "DocEditComponent.pageCountSeparator.text")); // NOI18N
        pageCountSeparator.setAlignmentX(0.5F);
        pageCountSeparator.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 5, 3, 3));
        pageCountSeparator.setFocusable(false);
        jToolBar1.add(pageCountSeparator);

        org.openide.awt.Mnemonics.setLocalizedText(pageCount, org.openide.util.NbBundle.getMessage(DocEditComponent.class, "DocEditComponent.pageCount.text")); // NOI18N
        pageCount.setAlignmentX(0.5F);
        pageCount.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 2, 5));
        jToolBar1.add(pageCount);

        btPgForward.setIcon(new javax.swing.ImageIcon(getClass().getResource("/resources/resultset_next.png"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btPgForward, org.openide.util.NbBundle.getMessage(DocEditComponent.class, "DocEditComponent.text")); // NOI18N
        btPgForward.setBorderPainted(false);
        btPgForward.setFocusable(false);
        btPgForward.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btPgForward.setName(""); // NOI18N
        btPgForward.setOpaque(false);
        btPgForward.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        btPgForward.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btPgForwardActionPerformed(evt);
            }
        });
        jToolBar1.add(btPgForward);

        jButton7.setIcon(new javax.swing.ImageIcon(getClass().getResource("/resources/resultset_last.png"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(jButton7, org.openide.util.NbBundle.getMessage(DocEditComponent.class, "DocEditComponent.text")); // NOI18N
        jButton7.setBorderPainted(false);
        jButton7.setFocusable(false);
        jButton7.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButton7.setName(""); // NOI18N
        jButton7.setOpaque(false);
        jButton7.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButton7.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton7ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton7);

        jSeparator1.setSeparatorSize(new java.awt.Dimension(3, 30));
        jToolBar1.add(jSeparator1);

        jButton2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/resources/zoom_out.png"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(jButton2, org.openide.util.NbBundle.getMessage(DocEditComponent.class, "DocEditComponent.text")); // NOI18N
        jButton2.setBorderPainted(false);
        jButton2.setFocusable(false);
        jButton2.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButton2.setName(""); // NOI18N
        jButton2.setOpaque(false);
        jButton2.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButton2.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton2);

        jButton3.setIcon(new javax.swing.ImageIcon(getClass().getResource("/resources/zoom_in.png"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(jButton3, org.openide.util.NbBundle.getMessage(DocEditComponent.class, "DocEditComponent.text")); // NOI18N
        jButton3.setBorderPainted(false);
        jButton3.setFocusable(false);
        jButton3.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButton3.setName(""); // NOI18N
        jButton3.setOpaque(false);
        jButton3.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButton3.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton3);

        jButton4.setIcon(new javax.swing.ImageIcon(getClass().getResource("/resources/wFit.png"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(jButton4, org.openide.util.NbBundle.getMessage(DocEditComponent.class, "DocEditComponent.text")); // NOI18N
        jButton4.setBorderPainted(false);
        jButton4.setFocusable(false);
        jButton4.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButton4.setName(""); // NOI18N
        jButton4.setOpaque(false);
        jButton4.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButton4.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton4ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton4);

        jButton5.setIcon(new javax.swing.ImageIcon(getClass().getResource("/resources/fitPage.png"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(jButton5, org.openide.util.NbBundle.getMessage(DocEditComponent.class, "DocEditComponent.text")); // NOI18N
        jButton5.setBorderPainted(false);
        jButton5.setFocusable(false);
        jButton5.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButton5.setName(""); // NOI18N
        jButton5.setOpaque(false);
        jButton5.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButton5.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton5ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton5);

        jSeparator2.setSeparatorSize(new java.awt.Dimension(3, 30));
        jToolBar1.add(jSeparator2);

        // Starts gray with the bundle's placeholder text; the focus handlers below swap it with
        // the user's own text.
        search.setForeground(java.awt.Color.gray);
        search.setText(org.openide.util.NbBundle.getMessage(DocEditComponent.class, "DocEditComponent.search.text")); // NOI18N
        search.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 4, 0, 4));
        search.setMargin(new java.awt.Insets(2, 9, 2, 2));
        search.setMaximumSize(new java.awt.Dimension(115, 22));
        search.setMinimumSize(new java.awt.Dimension(115, 22));
        search.setPreferredSize(new java.awt.Dimension(115, 22));
        search.addFocusListener(new java.awt.event.FocusAdapter() {

            public void focusGained(java.awt.event.FocusEvent evt) {
                searchFocusGained(evt);
            }

            public void focusLost(java.awt.event.FocusEvent evt) {
                searchFocusLost(evt);
            }
        });
        search.addKeyListener(new java.awt.event.KeyAdapter() {

            public void keyPressed(java.awt.event.KeyEvent evt) {
                searchKeyPressed(evt);
            }
        });
        jToolBar1.add(search);

        searchButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/resources/document_inspector.png"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(searchButton, org.openide.util.NbBundle.getMessage(DocEditComponent.class, "DocEditComponent.searchButton.text")); // NOI18N
        searchButton.setBorderPainted(false);
        searchButton.setFocusable(false);
        searchButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        searchButton.setOpaque(false);
        searchButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        // Uses mouseClicked instead of an action listener, so a search runs only when the mouse is
        // pressed and released on the button.
        searchButton.addMouseListener(new java.awt.event.MouseAdapter() {

            public void mouseClicked(java.awt.event.MouseEvent evt) {
                searchButtonMouseClicked(evt);
            }
        });
        jToolBar1.add(searchButton);

        // The toolbar goes NORTH; the document constructor later adds the split pane at CENTER.
        add(jToolBar1, java.awt.BorderLayout.NORTH);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Navigation and zoom handlers delegate directly to the page scene, and the display is then
     * updated through the scene's "setCurrentPage" events.
     */
    private void btPgBackActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btPgBackActionPerformed
        m_pageScene.pagePrevious();
    }//GEN-LAST:event_btPgBackActionPerformed

    private void btPgForwardActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btPgForwardActionPerformed
        m_pageScene.pageNext();
    }//GEN-LAST:event_btPgForwardActionPerformed

    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton2ActionPerformed
        m_pageScene.zoomOut();
    }//GEN-LAST:event_jButton2ActionPerformed

    private void jButton3ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton3ActionPerformed
        m_pageScene.zoomIn();
    }//GEN-LAST:event_jButton3ActionPerformed

    private void jButton4ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton4ActionPerformed
        // Passes false to fitWidth, the same flag updatePageDisplay passes to adjustToViewMode.
        m_pageScene.fitWidth(false);
    }//GEN-LAST:event_jButton4ActionPerformed

    private void jButton5ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton5ActionPerformed
        m_pageScene.fitPage();
    }//GEN-LAST:event_jButton5ActionPerformed

    private void jButton6ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton6ActionPerformed
        m_pageScene.pageFirst();
    }//GEN-LAST:event_jButton6ActionPerformed

    private void jButton7ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton7ActionPerformed
        m_pageScene.pageFinal();
    }//GEN-LAST:event_jButton7ActionPerformed

    /**
     * The field is cleared only when it still shows the placeholder, so text the user typed
     * survives a refocus; the text turns black in either case.
     */
    private void searchFocusGained(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_searchFocusGained
        if (search.getText().equals(NbBundle.getMessage(DocEditComponent.class, "DocEditComponent.search.text"))) {
            search.setText("");
        }
        search.setForeground(Color.black);
    }//GEN-LAST:event_searchFocusGained

    /**
     * An empty field gets the gray placeholder back; a non-empty field keeps its text and black
     * color.
     */
    private void searchFocusLost(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_searchFocusLost
        if (search.getText().equals("")) {
            search.setText(NbBundle.getMessage(DocEditComponent.class, "DocEditComponent.search.text"));
            search.setForeground(Color.gray);
        }
    }//GEN-LAST:event_searchFocusLost

    /**
     * Searching is delegated entirely to the tabs panel, which gets the field text exactly as
     * shown.
     */
    private void searchRun(final String searchText) {
        m_pdfTabs.setSearchText(searchText);
    }

    /**
     * Only Enter starts a search; other keys just edit the field.
     */
    private void searchKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_searchKeyPressed
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            searchRun(search.getText());
        }
    }//GEN-LAST:event_searchKeyPressed

    private void searchButtonMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_searchButtonMouseClicked
        searchRun(search.getText());
    }//GEN-LAST:event_searchButtonMouseClicked

    /**
     * On Enter, the typed number is clamped to 1..pageCount. For example, "0" becomes 1, and "999"
     * with 10 pages becomes 10. Text that does not parse, including an empty field, falls back to
     * the scene's current page.
     */
    private void pageNumberKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_pageNumberKeyPressed
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            int newPageNumber = 1;
            try {
                newPageNumber = Integer.parseInt(pageNumber.getText());
                if (newPageNumber < 1) {
                    newPageNumber = 1;
                } else if (m_pageScene.getPageCount() < newPageNumber) {
                    newPageNumber = m_pageScene.getPageCount();
                }
            } catch (Exception ee) {
                newPageNumber = m_pageScene.getCurrentPage();
            }
            // The scene is always told the page, even when it is unchanged, and any resulting
            // "setCurrentPage" event updates the field again.
            m_pageScene.setCurrentPage(newPageNumber);
            // The field is rewritten only when its text differs from the normalized number. For
            // example, "007" becomes "7", and "abc" becomes the current page. Focus then moves to
            // the view.
            if (!pageNumber.getText().equals(String.valueOf(newPageNumber))) {
                pageNumber.setText(String.valueOf(newPageNumber));
                m_pageScene.getView().requestFocus();
            }
        }
    }//GEN-LAST:event_pageNumberKeyPressed

    /**
     * Gets the default instance, creating it if needed.
     */
    public static synchronized DocEditComponent getDefault() {
        // Created lazily under the class lock with the private constructor. The resulting instance
        // has no document, so m_pdfData, m_pageScene, m_pdfTabs and undoManager stay null.
        if (instance == null) {
            instance = new DocEditComponent();
        }
        return instance;
    }

    /**
     * Obtains the instance registered in the window system, falling back to the default instance.
     */
    public static synchronized DocEditComponent findInstance() {
        // Returns the window-system component when it is a DocEditComponent. When none is
        // registered, or when the ID maps to some other component, a warning is logged and
        // getDefault is used instead.
        TopComponent win = WindowManager.getDefault().findTopComponent(PREFERRED_ID);
        if (win instanceof DocEditComponent) {
            return (DocEditComponent) win;
        }
        if (win == null) {
            Logger.getLogger(DocEditComponent.class.getName()).warning(
                    "Cannot find " + PREFERRED_ID + " component. It will not be located properly in the window system.");
            return getDefault();
        }
        Logger.getLogger(DocEditComponent.class.getName()).warning(
                "There seem to be multiple components with the '" + PREFERRED_ID
                + "' ID. That is a potential source of errors and unexpected behavior.");
        return getDefault();
    }

    /**
     * The window system never saves or restores this component across sessions.
     */
    @Override
    public int getPersistenceType() {
        return TopComponent.PERSISTENCE_NEVER;
    }

    /**
     * Only a modified document prompts. Yes saves through the lookup's SaveCookie and keeps the
     * window open if that throws IOException. No closes without saving. Cancel, or closing the
     * dialog, falls to default and blocks the close.
     */
    @Override
    public boolean canClose() {
        boolean retVal = true;
        if (m_pdfData.isModified()) {
            int choice = JOptionPane.showConfirmDialog(WindowManager.getDefault().getMainWindow(), "Document has been changed. Save before closing?", "", JOptionPane.YES_NO_CANCEL_OPTION);
            switch (choice) {
                case JOptionPane.YES_OPTION:
                    try {
                        ((SaveCookie) m_pdfData.getLookup().lookup(SaveCookie.class)).save();
                        retVal = true;
                    } catch (IOException ee) {
                        JOptionPane.showMessageDialog(WindowManager.getDefault().getMainWindow(), "Error encountered trying to save document: " + ee.getMessage());
                        retVal = false;
                    }
                    break;
                case JOptionPane.NO_OPTION:
                    retVal = true;
                    break;
                case JOptionPane.CANCEL_OPTION:
                default:
                    retVal = false;
                    break;
            }
        }
        // Closing also requires the superclass to agree, whatever the user chose.
        return (super.canClose() && retVal);
    }
    
    /**
     * Set at the start of componentClosed and never cleared, so other code can tell that teardown
     * has begun.
     */
    private boolean m_isClosing = false;

    public boolean isClosing() {
        return(m_isClosing);
    }
    /**
     * The flag and timer stop come first, then the tabs panel, scene listener, scene and data
     * object are released. The scene listener is removed before the scene itself is closed. After
     * this returns, every document field is null, so getters return null and any method that
     * dereferences those fields must not run.
     */
    @Override
    public void componentClosed() {
        super.componentClosed();
        m_isClosing = true;
        componentHiddenTimer.stop();
        m_pdfData.getCookies().remove(this);
        m_pdfTabs.close();
        m_pdfTabs = null;
        removeComponentListener(componentListener);
        m_pageScene.removeObjectSceneListener(objectSceneListener, new ObjectSceneEventType[]{ObjectSceneEventType.OBJECT_SELECTION_CHANGED});
        m_pageScene.close();
        m_pageScene = null;
        m_scrollPane = null;
        m_pdfData.close();
        m_pdfData = null;
        explorer = null;
        // Undo history is discarded before the reference is dropped, leaving getUndoRedo with
        // nothing to return after close.
        undoManager.getManager().discardAllEdits();
        undoManager = null;
    }

    /**
     * Only a version key is written; no view state is stored.
     */
    void writeProperties(java.util.Properties p) {
        p.setProperty("version", "1.0");
    }

    /**
     * Makes this the singleton when none exists, then always returns the singleton. If another
     * instance is already stored, that instance is returned instead of this one.
     */
    Object readProperties(java.util.Properties p) {
        if (instance == null) {
            instance = this;
        }
        instance.readPropertiesImpl(p);
        return instance;
    }

    private void readPropertiesImpl(java.util.Properties p) {
        // The version is read and discarded; nothing is restored from it.
        p.getProperty("version");
    }

    @Override
    protected String preferredID() {
        return PREFERRED_ID;
    }

    /**
     * Returns null after componentClosed has cleared the explorer.
     */
    public ExplorerManager getExplorerManager() {
        return explorer;
    }

    /**
     * Node actions are activated when the component joins a container hierarchy and deactivated in
     * removeNotify. The calls are paired, with deactivation happening before the superclass
     * detaches.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        // finding a set of actions (TopComponent's node's actions)
        ExplorerUtils.activateActions(explorer, true);
    }

    @Override
    public void removeNotify() {
        ExplorerUtils.activateActions(explorer, false);
        // deactivating the set of actions
        super.removeNotify();
    }

    /**
     * Returns the {@link UndoRedo} implementation backed by the undo manager.
     */
    @Override
    public UndoRedo getUndoRedo() {
        // The returned manager comes from undoManager, which is null for the default instance and
        // after componentClosed.
        return undoManager.getManager();
    }
    
    /**
     * The null check makes this a no-op after close. Block scrolling moves by one visible height,
     * so with a 700-pixel visible view, a page-up or page-down scrolls 700 pixels.
     */
    public void updatePageDisplay() {
        if(null != m_pageScene) {
            m_pageScene.adjustToViewMode(false);
            getScrollPane().setBlockIncrement(m_pageScene.getView().getVisibleRect().height);
        }
    }

    /**
     * Switches the global toolbar configuration to "EditorToolbar". It then walks up the parents
     * to the nearest TabbedAdapter and hides the first child of that adapter's first TabDisplayer.
     */
    private void killVestigalTabButtons() {
        ToolbarPool.getDefault().setConfiguration("EditorToolbar");
        TabbedAdapter ta = null;
        Component c = this;
        // The loop stops at the first TabbedAdapter ancestor, leaving c and ta on it, or at the
        // top of the hierarchy with c null.
        while(null != c && !(c instanceof TabbedAdapter)) {
            c = c.getParent();
            if(c instanceof TabbedAdapter) {
                ta = (TabbedAdapter) c;
                continue;
            }
        }
        // A null c means no TabbedAdapter ancestor exists, so nothing is hidden.
        if(null != c) {
            TabDisplayer td = null;
            for(Component child : ta.getComponents()) {
                if(child instanceof TabDisplayer) {
                    td = (TabDisplayer) child;
                    break;
                }
            }
            // Nothing is hidden when the adapter has no TabDisplayer child or the displayer has no
            // children.
            if(null != td) {
                if( 0 < td.getComponentCount()) {
                    td.getComponent(0).setVisible(false);
                }
            }
        }
    }
}
