/*
 * Shows a PDF FreeText markup annotation as a scene widget that hosts a Swing text area inside a
 * transform layer, so the text can be zoomed, rotated and edited in place on the page. The
 * constructor loads the annotation's contents into the text area, takes over the area's mouse
 * listeners, registers the node's property sheet, and wires listeners that write typed text back
 * to the annotation and copy node property changes into the component. Three flags work together:
 * editable (move, resize and select actions), text-editable (caret, focus and dynamic sizing) and
 * selected, and each change of state swaps the widget border to match. While dynamic sizing is on,
 * text changes are gathered by a 300 ms timer before resizeToFit recomputes the box and writes the
 * geometry back to the node. A scene listener resets rotation, scale and preferred size on every
 * scene validation, and it requests focus for the text area while restoreFocusAfterValidate is
 * set.
 */
package com.galdalix.deskpdf.edit.annotations;

import com.galdalix.deskpdf.edit.DocToolGroup;
import com.galdalix.deskpdf.edit.LoggingHandler;
import com.galdalix.deskpdf.edit.PageImage;
import com.galdalix.deskpdf.edit.PageScene;
import com.galdalix.deskpdf.edit.ZFreeTextLayer;
import com.galdalix.deskpdf.edit.nodes.BaseAnnotationNode;
import com.galdalix.deskpdf.edit.properties.QuickPropertyDescriptor;
import com.galdalix.deskpdf.edit.tools_FreeText;
import com.galdalix.deskpdf.edit.tools_Popup;
import com.galdalix.deskpdf.undo.DocumentTextChangedListener;
import com.galdalix.deskpdf.undo.NodeUndoHelper;

import de.intarsys.pdf.pd.PDAnnotation;
import de.intarsys.pdf.pd.PDAppearance;
import de.intarsys.pdf.pd.PDMarkupAnnotation;
import de.intarsys.pdf.pd.PDPageNode;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.plaf.basic.BasicTextUI;
import javax.swing.text.DefaultCaret;

import org.jdesktop.jxlayer.JXLayer;
import org.netbeans.api.visual.action.WidgetAction;
import org.netbeans.api.visual.model.ObjectState;
import org.netbeans.api.visual.widget.ComponentWidget;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;
import org.openide.nodes.Node;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.pbjar.jxlayer.demo.QualityHints;
import org.pbjar.jxlayer.demo.TransformUtils;
import org.pbjar.jxlayer.plaf.ext.TransformUI;
import org.pbjar.jxlayer.plaf.ext.transform.DefaultTransformModel;

/**
 * Displays and manages a PDF FreeText annotation
 *
 */
public final class FreeTextNewAnnot extends BaseWidget implements AnnotationInterface {

    /**
     * Used only for the debug notice logged when resizeToFit cannot reach the page image.
     */
    private static final Logger LOGGER = Logger.getLogger("stderr");
    public static ThreadLocal<Boolean> IN_USER_CREATE = new ThreadLocal<Boolean>();   // set while the widget is being created interactively; such widgets are not deselected at the end of construction
    private final Cursor MOVE_CURSOR = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
    protected BaseAnnotationNode node = null;
    /**
     * The node's annotation cast to a markup annotation; the constructor asserts that its subtype
     * is the FreeText tool's subtype and that it belongs to a document.
     */
    protected PDMarkupAnnotation annot = null;
    /**
     * The text area is wrapped in this transform layer, whose model holds rotation and scale;
     * initComponentWidgetWidget rebuilds the layer, its model and the wrapping ComponentWidget
     * together.
     */
    private JXLayer m_jxlayer = null;
    private DefaultTransformModel m_model = null;
    private ComponentWidget m_compWidget = null;
    private JTextArea m_jcomp = null;
    /**
     * The text area's own listeners, saved when the constructor removes them; the handlers below
     * forward events to them only while the text is editable.
     */
    private MouseListener jcompMouseListeners[], borderMouseListeners[];
    private MouseMotionListener jcompMouseMotionListeners[];
    private static final String toolName = tools_FreeText.getInstance().getName();  // convenience reference
    private static final String annotSubtype = tools_FreeText.getInstance().getAnnotSubtype();  // convenience reference
    /**
     * Font size and text recorded at the last resize; resizeToFit returns early while both are
     * unchanged.
     */
    private float lastSize = 0f;
    private String lastText = "";
    /**
     * Starts true and is then set to match the text-editable flag, so a widget created
     * interactively (never passed through setUnSelected) keeps taking focus after each validation
     * until setTextEditable changes it.
     */
    private boolean restoreFocusAfterValidate = true;
    /**
     * Repeating 300 ms timer; each tick does nothing unless needsResize was set by a text change.
     */
    private Timer resizeTimer;
    private boolean needsResize;
    /**
     * Counts text changes since the last timer firing; from the tenth one the timer is no longer
     * restarted, so it still fires during continuous typing.
     */
    private int unprocessedResizeKeystrokes;               // number of keystrokes waiting for the resize timer to fire
    private SceneListenerImp sceneListener;
    /**
     * Keeps the scene listener from being registered twice, since both the constructor and
     * notifyAdded register it.
     */
    private boolean sceneListenerAdded = false;

    /**
     * Order matters: the text area must exist before decoration and the transform layer are built;
     * setEditable needs both; and the resize timer must exist before setUnSelected, because
     * setTextEditable stops it. Field initializers such as the mouse listeners and selectAction
     * run before this body.
     */
    public FreeTextNewAnnot(Scene scene, BaseAnnotationNode node) {
        super("FreeText", scene);       // base class takes a name to use as the tooltip for the new widget

        this.node = node;
        this.annot = (PDMarkupAnnotation) node.getAnnotation();

        // some assertions to be sure we're being called correctly
        assert (annot.cosGetSubtype().stringValue().equals(annotSubtype)) : "input node doesn't represent a FreeText annotation";
        assert (annot.getDoc() != null) : "annot has no parent PDF document";

        setCheckClipping(false);                    // by default, don't do clipping for efficiency; can set this for any widget that wants/needs it

        // Actions are tried in the order added; setActiveAction consumes a left click only when
        // the FreeText tool is not active.
        getActions().addAction(AnnotationGeometry.popupAction);
        getActions().addAction(setActiveAction);

        setCursor(MOVE_CURSOR);
        // Location and size come from the annotation node's geometry.
        AnnotationGeometry.widgetSetGeometry(this, node);                // set location and size of widget
        setOpaque(false);

        // set up the component; the caret is not moved while the initial text is loaded
        m_jcomp = new JTextArea();
        ((DefaultCaret) m_jcomp.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        m_jcomp.setText(annot.getContents());
        ((DefaultCaret) m_jcomp.getCaret()).setUpdatePolicy(DefaultCaret.UPDATE_WHEN_ON_EDT);
        // Word wrapping applies only while dynamic sizing is off; setDynamicSizing turns wrapping
        // off when it turns sizing on.
        m_jcomp.setLineWrap(true);
        m_jcomp.setWrapStyleWord(true);
        m_jcomp.addKeyListener(new KeyAdapter() {

            // Escape leaves text editing through setNonEditable, which also hands focus back to
            // the scene view.
            public final void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    setNonEditable();
                }
            }
        });
        // remove the input events from the component and route them through our own listeners
        jcompMouseListeners = m_jcomp.getMouseListeners();
        for (MouseListener li : jcompMouseListeners) {
            m_jcomp.removeMouseListener(li);
        }
        m_jcomp.addMouseListener(ourMouseListener);
        jcompMouseMotionListeners = m_jcomp.getMouseMotionListeners();
        for (MouseMotionListener li : jcompMouseMotionListeners) {
            m_jcomp.removeMouseMotionListener(li);
        }
        m_jcomp.addMouseMotionListener(ourMouseMotionListener);

        m_jcomp.setDoubleBuffered(false);

        // apply the node's font, border and colors and build the transform layer
        initComponentDecoration();
        initComponentWidgetWidget();

        // Baseline for resizeToFit, taken after the node's font is applied, so the first resize
        // happens only once text or font size changes.
        lastText = m_jcomp.getText();
        lastSize = m_jcomp.getFont().getSize();

        // add the scene listener so we can respond to change in scene zoom factor
        sceneListener = new SceneListenerImp((PageScene) scene);
        scene.addSceneListener(sceneListener);
        // Marked so notifyAdded does not register the listener a second time.
        sceneListenerAdded = true;

        // create EditNode
        node.setDisplayName("FreeText Annotation");
        node.setShortDescription("Use FreeText annotations to add text to pages.");
        Sheet.Set set = Sheet.createPropertiesSet();           // defines new property "tab" in the GUI
        set.setName("frtxt");                             // string tag on the tab within the Properties Editor
        set.setDisplayName("FreeText Properties");            // displayed on the tab within the Properties Editor
        Node.Property prop = null;
        try {

            // These four references are kept for the quick-set descriptors built at the end of the
            // block.
            Node.Property propFont = null, propFontSize = null, propTextColor = null, propBackColor = null;
            // background color stuff
            propBackColor = prop = new PropertySupport.Reflection(node, Color.class, "getColor", "setColor");
            prop.setName("clr");
            prop.setDisplayName("Background Color");
            prop.setShortDescription("The background color.");
            set.put(prop);

            // color using comboBox with 'key' enumeration into a value vector
            prop = new PropertySupport.Reflection(node, Integer.class, "getColorIndex", "setColorIndex");
            prop.setName("clrndx");
            prop.setDisplayName("Background Name");
            prop.setShortDescription("The background color.");
            prop.setValue("intValues", BaseAnnotationNode.colorArrayIndices);
            prop.setValue("stringKeys", BaseAnnotationNode.colorArrayNames);
            set.put(prop);

            // border width
            prop = new PropertySupport.Reflection(node, Float.class, "getBorderWidth", "setBorderWidth");
            prop.setName("brdrwdth");                       // must be no spaces or weird chars; this is a formal name used to identify the property
            prop.setDisplayName("Border Width");
            prop.setShortDescription("The width of the border.");
            set.put(prop);

            // title (the person who created the annotation)
            prop = new PropertySupport.Reflection(node, String.class, "getText", "setText");
            prop.setName("txt");                       // formal name
            prop.setDisplayName("Author");
            prop.setShortDescription("The person who created this annotation.");
            set.put(prop);

            // Contents
            prop = new PropertySupport.Reflection(node, String.class, "getContents", "setContents");
            prop.setName("cntnts");                       // formal name
            prop.setDisplayName("Text Content");
            prop.setShortDescription("The text of this annotation.");
            set.put(prop);

            // Font Size in points
            propFontSize = prop = new PropertySupport.Reflection(node, Float.class, "getFontSize", "setFontSize");
            prop.setName("fntsz");                       // formal name
            prop.setDisplayName("Text Size");
            prop.setShortDescription("The size of the text in points.");
            set.put(prop);

            // Font family stuff
            propFont = prop = new PropertySupport.Reflection(node, Integer.class, "getFontFamilyIndex", "setFontFamilyIndex");
            prop.setName("fntfmly");                       // formal name
            prop.setDisplayName("Text Font");
            prop.setShortDescription("The style of the text.");
            prop.setValue("intValues", BaseAnnotationNode.fontArrayIndices);
            prop.setValue("stringKeys", BaseAnnotationNode.fontArrayNames);
            set.put(prop);

            // non-stroke (text) color
            propTextColor = prop = new PropertySupport.Reflection(node, Color.class, "getNonStrokeColor", "setNonStrokeColor");
            prop.setName("nnstrkclr");                       // formal name
            prop.setDisplayName("Text Color");
            prop.setShortDescription("The color of the text and border.");
            set.put(prop);

            // text color using comboBox with 'key' enumeration into a value vector
            prop = new PropertySupport.Reflection(node, Integer.class, "getNonStrokeColorIndex", "setNonStrokeColorIndex");
            prop.setName("nnstrkclrndx");                       // formal name
            prop.setDisplayName("Text Color Name");
            prop.setShortDescription("The color of the text and border.");
            prop.setValue("intValues", BaseAnnotationNode.colorArray2Indices);
            prop.setValue("stringKeys", BaseAnnotationNode.colorArray2Names);
            set.put(prop);

            // set up QuickSet properties
            getQuickPropertyDescriptors().add(new QuickPropertyDescriptor(QuickPropertyDescriptor.Type.Font, "Font", propFont));
            getQuickPropertyDescriptors().add(new QuickPropertyDescriptor(QuickPropertyDescriptor.Type.FontSize, "Font Size", propFontSize));
            getQuickPropertyDescriptors().add(new QuickPropertyDescriptor(QuickPropertyDescriptor.Type.Color, "Text Color", propTextColor));
            getQuickPropertyDescriptors().add(new QuickPropertyDescriptor(QuickPropertyDescriptor.Type.Color, "Background", propBackColor));

        } catch (Exception ex) {
            System.out.println("EXCEPTION trying to build property sheet: " + ex.getMessage());
        }
        node.addPropertySheetSet(set);

        // add undo/redo support
        NodeUndoHelper.addUndoSupport((PageScene) scene, this);
        getTextArea().getDocument().addDocumentListener(new DocumentTextChangedListener(getTextArea()) {

            public final void onTextChanged() {
                // Contents is stored trimmed, so leading and trailing spaces stay in the text area
                // but not in the annotation.
                String newValue = FreeTextNewAnnot.this.getTextArea().getText().trim();
                annot.setFieldString(PDAnnotation.DK_Contents, newValue);

                // Example: ten quick keystrokes post ten runnables; the first nine restart the
                // timer, the tenth only raises the count, so the timer fires at most 300 ms after
                // the ninth and resizes once.
                if (isDynamicSizing) {
                    SwingUtilities.invokeLater(new Runnable() {

                        public final void run() {
                            needsResize = true;
                            unprocessedResizeKeystrokes++;

                            // only restart the timer while fewer than 10 keystrokes are pending
                            if (unprocessedResizeKeystrokes < 10) {
                                resizeTimer.restart();
                            }
                        }
                    });
                }
                // Drops the normal, rollover and down appearance streams, which were built for the
                // previous text.
                clearAppearance();
            }
        });

        // keep the component in sync with changes to the node's properties
        node.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {

                // Reacts only to the formal names given to the sheet properties above; any other
                // property change is ignored.
                if (event.getPropertyName().equals("brdrwdth") || event.getPropertyName().equals("clr") || event.getPropertyName().equals("fntsz") || event.getPropertyName().equals("fntfmly") || event.getPropertyName().equals("nnstrkclr") || event.getPropertyName().equals("cntnts") || event.getPropertyName().equals("txt")) {
                    if (event.getPropertyName().equals("cntnts")) {
                        // Setting the text fires the document listener above, which writes the
                        // trimmed text back to Contents.
                        m_jcomp.setText((String) event.getNewValue());
                    } else {
                        // Font, border, colors and background are all reapplied from the node,
                        // whichever of them changed.
                        initComponentDecoration();

                        // Only border width, font size and font family change the text's extent,
                        // so only they trigger a resize, posted to run after the new decoration is
                        // in place.
                        if (isDynamicSizing && (event.getPropertyName().equals("brdrwdth") || event.getPropertyName().equals("fntsz") || event.getPropertyName().equals("fntfmly"))) {
                            SwingUtilities.invokeLater(new Runnable() {

                                public void run() {
                                    resizeToFit();

                                }
                            });
                        }
                    }

                    // A linked popup widget is refreshed so it reflects the new properties.
                    if (getPopupWidget() != null) {
                        getPopupWidget().update();
                    }

                    FreeTextNewAnnot.this.revalidate();
                    getScene().validate();
                }

            }
        });

        setEditable();       // sets border and select action; needs componentWidgetWidget and decoration

        // Created before setUnSelected below, because setTextEditable stops this timer.
        resizeTimer = new Timer(300, new ActionListener() {

            public final void actionPerformed(ActionEvent e) {
                onResizeTimerFired();
            }
        });


        // unless created interactively by the user, start out unselected
        Boolean inUserCreate = IN_USER_CREATE.get();
        // An unset thread-local counts as false, so widgets loaded from a document start
        // unselected.
        if (inUserCreate == null || inUserCreate == false) {
            setUnSelected();
            scene.validate();
        }
    }

    public Class getLayerWidgetClass() {
        return ZFreeTextLayer.class;
    }

    @Override
    protected void notifyAdded() {
        super.notifyAdded();
        if (sceneListener != null && !sceneListenerAdded) {
            getScene().addSceneListener(sceneListener);
            sceneListenerAdded = true;
        }
    }

    @Override
    protected void notifyRemoved() {
        // Unregisters the scene listener so a removed widget stops reacting to zoom and
        // validation.
        super.notifyRemoved();
        if (sceneListenerAdded) {
            getScene().removeSceneListener(sceneListener);
            sceneListenerAdded = false;
        }
    }

    /**
     * Point two pixels beyond the bottom-right corner; for bounds at (10, 20) sized 100x50 it is
     * (112, 72).
     */
    public Point getAnchorPoint() {
        Rectangle bounds = AnnotationGeometry.widgetGetBounds(this);
        return new Point(bounds.x + bounds.width + 2, bounds.y + bounds.height + 2);
    }
    /**
     * Cache for the linked popup widget, filled lazily by getPopupWidget.
     */
    private PopupAnnot popupWidget = null;

    /**
     * Searches the scene for a popup bound to this annotation on first use and caches it; while
     * none is found, each call searches again.
     */
    private PopupAnnot getPopupWidget() {
        if (popupWidget == null) {
            popupWidget = tools_Popup.findPopupWidget((PageScene) getScene(), annot);
        }

        return popupWidget;
    }

    /**
     * Creates a popup only when the scene has none for this annotation, so repeated calls return
     * the same widget.
     */
    public synchronized PopupAnnot addPopup() {
        getPopupWidget();
        if (popupWidget == null) {
            popupWidget = tools_Popup.addPopup(this);
        }
        return popupWidget;
    }

    /**
     * Besides removing the popup widget, this deletes the Popup entry from the annotation
     * dictionary and clears the cache.
     */
    public synchronized void removePopup() {
        getPopupWidget();
        if (popupWidget != null) {
            tools_Popup.removePopup(popupWidget);
            annot.cosRemoveField(PDMarkupAnnotation.DK_Popup);
            popupWidget = null;
        }
    }
    /**
     * Set by setDynamicSizing and restored directly by setPersistence.
     */
    private boolean isDynamicSizing = false;

    /**
     * Does nothing when the flag is unchanged. Turning sizing on turns line wrap off, so the
     * preferred width follows the longest line, and posts a resizeToFit to run later on the event
     * thread.
     */
    public void setDynamicSizing(boolean isDynamic) {

        if (isDynamic != isDynamicSizing) {
            m_jcomp.setLineWrap(!isDynamic);
            isDynamicSizing = isDynamic;
            if (isDynamicSizing) {
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        resizeToFit();
                    }
                });
            }
        }
    }

    /**
     * Preferred text size plus padding: width gains the font size and height 0.4 of it, truncated.
     * With a 200x30 preferred size and a 12 pt font the result is 212x34, placed at the origin.
     */
    private Rectangle getTextBounds() {
        Dimension prefDims = ((BasicTextUI) m_jcomp.getUI()).getPreferredSize(m_jcomp);
        prefDims.width += (int) (node.getFontSize() * 1.0f);
        prefDims.height += (int) (node.getFontSize() * 0.4f);

        return new Rectangle(prefDims.width, prefDims.height);
    }

    /**
     * Grows or shrinks the widget to the text's preferred size, keeps its location inside the page
     * image, writes the new geometry to the node and validates the scene.
     */
    private void resizeToFit() {

        PageImage pageImage = null;

        // With no text and no recorded size there is nothing to fit.
        if (lastText.length() == 0 && lastSize == 0) {
            return;
        }

        // Unchanged text and font size mean the box already fits, which is why
        // resizingFinishedPostProcess refreshes this snapshot after a manual resize.
        if (lastText.compareTo(m_jcomp.getText()) == 0 && (lastSize == m_jcomp.getFont().getSize())) {
            return;
        }


        // The snapshot is taken before the page image lookup, so it is updated even when the
        // lookup fails.
        lastText = m_jcomp.getText();
        lastSize = m_jcomp.getFont().getSize();

        try {

            // The page image is taken as the first child of the grandparent widget; any failure
            // here, such as a missing parent or another type, is logged and the resize is skipped.
            pageImage = (PageImage) getParentWidget().getParentWidget().getChildren().get(0);
        } catch (Throwable ex) {


            LOGGER.log(LoggingHandler.DEBUG, "NOTICE: trouble accessing parent PageImage in FreeTextNewAnnot.resizeToFit()");
            return;
        }


        Dimension prefDims = ((BasicTextUI) m_jcomp.getUI()).getPreferredSize(m_jcomp);


        Rectangle cRect = getTextBounds();
        int cWidth = cRect.width;
        int cHeight = cRect.height;

        // resize only when the text no longer fits or leaves more than 20% slack
        if (cWidth > getBounds().getWidth() || cHeight > getBounds().getHeight() || ((cWidth * 1.2f) < getBounds().getWidth()) || (cHeight * 1.2f) < getBounds().getHeight()) {

            prefDims.width += (int) (node.getFontSize() * 1.0f);
            // The width ends as the padded text width. Tracing 200x30 text at 12 pt: width 212
            // plus 80 gives 292, and height 30 plus 4 gives 34.
            prefDims.width = cWidth;
            prefDims.height += (int) (node.getFontSize() * 0.4f);

            int tPadding = 80;          // extra horizontal padding

            prefDims.setSize(prefDims.width + tPadding, prefDims.height);

            Rectangle prefRect = new Rectangle(getLocation().x, getLocation().y, prefDims.width, prefDims.height);
            // Only the position of the bounded rectangle is used, as the widget's new location.
            prefRect = AnnotationGeometry.pageImageBoundedRect(pageImage, prefRect, 8);
            setPreferredLocation(new Point(prefRect.x, prefRect.y));

            m_jxlayer.setSize(prefDims);
            // Widget bounds start at minus the border's left inset and grow by that inset on each
            // side, so the layer keeps the content size inside the border.
            setPreferredBounds(new Rectangle(-getBorder().getInsets().left, -getBorder().getInsets().left, prefDims.width + 2 * getBorder().getInsets().left, prefDims.height + 2 * getBorder().getInsets().left));

            // Validated first so the widget's geometry is current when nodeSetGeometry copies it
            // into the annotation.
            getScene().validate();

            AnnotationGeometry.nodeSetGeometry(node, this);

            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    getScene().validate();
                }
            });

        } else {
            // No size change needed; the text area only lays out its contents again.
            m_jcomp.validate();
        }

    }

    /**
     * The flag and the keystroke count are reset before resizing, so changes made meanwhile set
     * them again and schedule another pass.
     */
    private void onResizeTimerFired() {
        if (needsResize) {
            needsResize = false;
            unprocessedResizeKeystrokes = 0;
            resizeToFit();
        }
    }

    /**
     * Text color follows the node's border color, or black when there is none. A border is drawn
     * only above 0.1 width with a color, 2w + 1 pixels thick; width 1.5 gives 4. A null background
     * makes the area transparent.
     */
    private void initComponentDecoration() {
        m_jcomp.setFont(node.createComponentFont());

        if (0.1 < node.getBorderWidth() && node.getBorderColor() != null) {
            m_jcomp.setBorder(BorderFactory.createLineBorder(node.getBorderColor(), (int) ((2 * node.getBorderWidth()) + 1)));
        } else {
            m_jcomp.setBorder(BorderFactory.createEmptyBorder());
        }

        if (node.getBorderColor() != null) {
            m_jcomp.setForeground(node.getBorderColor());
        } else {
            m_jcomp.setForeground(Color.BLACK);
        }

        if (node.getBackgroundColor() != null) {
            m_jcomp.setOpaque(true);
            m_jcomp.setBackground(node.getBackgroundColor());
        } else {
            m_jcomp.setOpaque(false);
        }
    }

    /**
     * Border shown while the text is being edited.
     */
    private void toggleEditingBorder() {
        BaseWidget.setWidgetBorder(this, AnnotationGeometry.createResizeBorderEditing(this));
        revalidate();
    }

    /**
     * Border shown when the widget is selected but the text is not being edited.
     */
    private void toggleActiveBorder() {
        BaseWidget.setWidgetBorder(this, AnnotationGeometry.createResizeBorderActive(this));
        revalidate();
    }

    /**
     * Rebuilds the transform layer around the same text area, removing any previous
     * ComponentWidget first so only one stays a child. The layer starts at scale 1.0 until the
     * scene listener applies the zoom on the next validation.
     */
    private void initComponentWidgetWidget() {
        if (m_compWidget != null) {
            removeChild(m_compWidget);
        }
        m_jxlayer = TransformUtils.createTransformJXLayer(m_jcomp, 1.0, QualityHints.getInstance());
        m_jxlayer.setOpaque(false);
        // The current ComponentWidget sizes a wrapper around the layer; lay the layer out again whenever it is resized.
        m_jxlayer.addHierarchyBoundsListener(new java.awt.event.HierarchyBoundsAdapter() {
            public void ancestorResized(java.awt.event.HierarchyEvent e) {
                m_jxlayer.getParent().validate();
            }
        });

        // The model scales the text area to its preferred size, keeping its aspect ratio.
        m_model = (DefaultTransformModel) ((TransformUI) m_jxlayer.getUI()).getModel();
        m_model.setScaleToPreferredSize(true);      // set resize behavior of the widget
        m_model.setPreserveAspectRatio(true);
        // set up component widget wrapping the transform layer
        m_compWidget = new ComponentWidget(getScene(), m_jxlayer);
        m_compWidget.setOpaque(false);
        m_compWidget.setCheckClipping(false);
        addChild(m_compWidget);

        getScene().validate();            // the sizes & locations of the underlying components may have changed
    }

    // implementation of AnnotationInterface
    //
    public final JTextArea getTextArea() {
        return m_jcomp;
    }

    /**
     * Returns the same text area as getTextArea.
     */
    public JTextArea getComponent() {
        return m_jcomp;
    }

    public JComponent getJXLayer() {
        return m_jxlayer;
    }
    /**
     * Null while the move action is not installed; the enable and disable methods may be called
     * repeatedly.
     */
    WidgetAction moveAction = null;

    /**
     * Installs the shared move action once.
     */
    public void enableMoveAction() {
        if (moveAction == null) {
            moveAction = AnnotationGeometry.MOVE_ACTION;
            getActions().addAction(moveAction);
        }
    }

    public void disableMoveAction() {
        if (moveAction != null) {
            getActions().removeAction(moveAction);
            moveAction = null;
        }
    }
    /**
     * Null while the resize action is not installed.
     */
    WidgetAction resizeAction = null;

    /**
     * Installs the shared resize action once.
     */
    public void enableResizeAction() {
        if (resizeAction == null) {
            resizeAction = AnnotationGeometry.RESIZE_ACTION;
            getActions().addAction(resizeAction);
        }
    }

    public void disableResizeAction() {
        if (resizeAction != null) {
            getActions().removeAction(resizeAction);
            resizeAction = null;
        }
    }

    /**
     * Besides choosing a cursor, this swaps the move and resize actions by pointer position.
     * Inside bounds minus twice the left inset the move action applies. For example, with bounds
     * 100x50 and an inset of 4, the area is x <= 92 and y <= 42. Outside it, resize applies only
     * when AnnotationGeometry returns a cursor other than the default or move cursor.
     */
    protected Cursor getCursorAt(Point pp) {
        Cursor result = MOVE_CURSOR;

        // setup for active & interactive
        //
        if (isEditable()) {
            // While the text is being edited, the editing border is set again on every cursor
            // query.
            if (isTextEditable()) {
                BaseWidget.setWidgetBorder(this, AnnotationGeometry.createResizeBorderEditing(this));
                revalidate();
            }

            // default move action is pointer inside the text box itself; otherwise outside that is resize
            //
            enableMoveAction();

            Rectangle bounds = getBounds();
            if (((0 <= pp.x) && (0 <= pp.y)) && ((pp.x <= (bounds.width - (getBorder().getInsets().left * 2)))) && ((pp.y <= (bounds.height - (getBorder().getInsets().left * 2))))) {
                disableResizeAction();
                enableMoveAction();

                result = MOVE_CURSOR;                    // reset move cursor
            } else {
                // Resize applies only for a resize cursor; the default or move cursor falls back
                // to moving.
                result = AnnotationGeometry.getResizeCursor(bounds, pp);
                if ((result != Cursor.getDefaultCursor()) && (result != MOVE_CURSOR)) {
                    disableMoveAction();
                    enableResizeAction();
                } else {                        // reset move cursor
                    result = MOVE_CURSOR;
                    disableResizeAction();
                    enableMoveAction();
                }
            }
        } else {        // passive

            // A widget that is not editable has neither action, so the pointer cannot move or
            // resize it.
            disableMoveAction();
            disableResizeAction();
        }

        return result;
    }

    //
    // persistence: dynamic sizing, editable and selected flags
    //
    public IBaseWidgetState getPersistence() {
        return new DefaultWidgetState(new Object[]{isDynamicSizing, isEditable(), isSelected});
    }

    @Override
    public void setPersistence(IBaseWidgetState state) {
        // The state must be the DefaultWidgetState built by getPersistence, or the casts fail.
        Object[] stuff = (Object[]) ((DefaultWidgetState) state).getState();
        // Both flags are set directly, so line wrap, resizing and borders are not updated here.
        isDynamicSizing = (Boolean) stuff[0];
        setEditable((Boolean) stuff[1]);
        isSelected = (Boolean) stuff[2];
    }

    /**
     * Field initializers run after the super constructor, so getScene already returns the scene
     * here; it must be a PageScene.
     */
    private WidgetAction selectAction = ((PageScene) getScene()).selectAction;

    /**
     * Undoes setEditable: text editing and editing both turn off, the inactive border is set and
     * the select action is removed.
     */
    public synchronized void setInteractive() {
        setTextEditable(false);
        setEditable(false);
        BaseWidget.setWidgetBorder(this, AnnotationGeometry.createResizeBorderInactive(this));
        getActions().removeAction(selectAction);
        revalidate();
    }

    /**
     * The editable border and select action are applied only if the base class accepted the
     * editable state.
     */
    public synchronized void setEditable() {
        setEditable(true);
        if (isEditable()) {
            BaseWidget.setWidgetBorder(this, AnnotationGeometry.createResizeBorderEditable(this));
            getActions().addAction(selectAction);
        }
        revalidate();
    }

    public boolean isTextEditable() {
        return m_jcomp.isEditable();
    }

    /**
     * Entering enables focus, the text cursor, the editing border and dynamic sizing; leaving
     * drops focus, highlights and dynamic sizing. Either way, the timer stops and any pending
     * keystroke resize runs at once.
     */
    public void setTextEditable(boolean isEditable) {
        // Focus is restored after validation only while the text is editable.
        restoreFocusAfterValidate = isEditable;
        if (isEditable) {
            m_jcomp.setFocusable(true);
            m_jcomp.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
            BaseWidget.setWidgetBorder(this, AnnotationGeometry.createResizeBorderEditing(this));
            revalidate();
            setDynamicSizing(true);
            // Entering schedules its own resize through setDynamicSizing, so the pending flag is
            // cleared to skip the immediate resize below.
            needsResize = false;
        } else {
            m_jcomp.setCursor(MOVE_CURSOR);
            m_jcomp.setFocusable(false);
            // Selection highlights are removed so no stale selection shows once editing ends.
            m_jcomp.getHighlighter().removeAllHighlights();
            setDynamicSizing(false);
        }

        m_jcomp.setEditable(isEditable);
        m_jcomp.revalidate();

        resizeTimer.stop();
        if (needsResize) {
            resizeToFit();
        }

        revalidate();
        getScene().validate();
    }

    // Selection implementation
    // --------------------------------------------------------------------------------
    //
    private boolean isSelected=false;

    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Picks the border from the text-editing state; if another annotation tool is active, it is
     * deactivated, while a null active tool is left alone.
     */
    public synchronized void setSelected() {
        isSelected = true;
        if (isTextEditable() == true) {
            toggleEditingBorder();
        } else {
            toggleActiveBorder();
        }

        if (DocToolGroup.getActiveTool() != null && !DocToolGroup.getActiveTool().getAnnotSubtype().equals(annotSubtype)) {
            DocToolGroup.getDefault().setActiveTool(null);
        }
    }

    /**
     * Ends text editing first, then shows the editable or inactive border.
     */
    public synchronized void setUnSelected() {
        setTextEditable(false);
        isSelected = false;
        if (isEditable()) {
            BaseWidget.setWidgetBorder(this, AnnotationGeometry.createResizeBorderEditable(this));
        } else {
            BaseWidget.setWidgetBorder(this, AnnotationGeometry.createResizeBorderInactive(this));
        }
        revalidate();
    }

    // Standard handler for responding to notification of a change in object state.  We don't currently respond to hover notices.
    //
    protected void notifyStateChanged(ObjectState oldState, ObjectState newState) {
        super.notifyStateChanged(oldState, newState);    // base class keeps track of state

        if (newState.isSelected() != oldState.isSelected()) {
            if (newState.isSelected()) {
                setSelected();
            } else {
                setUnSelected();
            }
            getScene().validate();
        }
    }

    /**
     * The scene is validated as soon as movement begins.
     */
    public void movementStartedPostProcess() {

        getScene().validate();


    }

    /**
     * After a move the linked popup is updated and laid out again so it follows the annotation.
     */
    public void movementFinishedPostProcess() {

        if (getPopupWidget() != null) {
            getPopupWidget().update();
            getPopupWidget().revalidate();

            getScene().validate();
        }
    }

    /**
     * Refreshes the resize snapshot and turns dynamic sizing off so the size the user chose is
     * kept; the layer is rebuilt to match the new widget size.
     */
    public void resizingFinishedPostProcess() {
        lastText = m_jcomp.getText();
        lastSize = m_jcomp.getFont().getSize();
        setDynamicSizing(false);
        initComponentWidgetWidget();        // rebuild the transform layer so it matches the new widget size

        if (getPopupWidget() != null) {
            getPopupWidget().update();
        }

    }

    public BaseAnnotationNode getNode() {
        return node;
    }

    /**
     * Fixed at 1.0; the scene listener multiplies it by the zoom factor and divides preferred
     * sizes by it.
     */
    public double getComponentScale() {
        return 1.0;
    }

    //
    // support classes
    //
    // Keeps the transform model's rotation and scale and the component's preferred size in step with the scene.
    //
    private final class SceneListenerImp implements Scene.SceneListener {

        /**
         * Source of the zoom factor applied on each validation.
         */
        private final PageScene m_scene;

        private SceneListenerImp(PageScene scene) {
            m_scene = scene;
        }

        public void sceneRepaint() {
        }

        /**
         * Rotation is the page rotation minus the annotation's own Rotate entry (default 0). Page
         * 90 with annotation 0 gives 90 degrees and swaps width and height; page 270 with
         * annotation 90 gives 180 and does not swap.
         */
        public void sceneValidating() {

            if (m_model != null) {

                // page rotation relative to the annotation's own rotation
                int annotRotate = node.getAnnotation().getPage().getRotate();
                annotRotate = annotRotate - node.getAnnotation().getFieldInt(PDPageNode.DK_Rotate, 0);

                if (annotRotate != 0) {
                    m_model.setRotation(Math.toRadians(annotRotate));
                } else {
                    m_model.setRotation(0);
                }

                // Example: at zoom 1.5 the layer scales the text area by 1.5.
                m_model.setScale(getComponentScale() * m_scene.getZoomFactor());

                // swap width/height as indicated by rotation
                if (annotRotate % 180 == 0) {
                    m_jcomp.setPreferredSize(new Dimension((int) ((1.0 * AnnotationGeometry.widgetGetWidth(FreeTextNewAnnot.this)) / getComponentScale()), (int) ((1.0 * AnnotationGeometry.widgetGetHeight(FreeTextNewAnnot.this)) / getComponentScale())));
                } else {
                    m_jcomp.setPreferredSize(new Dimension((int) ((1.0 * AnnotationGeometry.widgetGetHeight(FreeTextNewAnnot.this)) / getComponentScale()), (int) ((1.0 * AnnotationGeometry.widgetGetWidth(FreeTextNewAnnot.this)) / getComponentScale())));
                }
            }
        }

        /**
         * Runs after every scene validation, so focus goes back to the text area after each layout
         * while editing.
         */
        public void sceneValidated() {
            // restore focus to the text component while it is being edited
            if (restoreFocusAfterValidate) {
                m_jcomp.requestFocus();
            }
        }
    }

    /**
     * Removes the normal, rollover and down appearance entries; does nothing when the annotation
     * has no appearance dictionary.
     */
    public void clearAppearance() {
        if (annot.getAppearance() != null) {
            annot.getAppearance().cosRemoveField(PDAppearance.DK_N);
            annot.getAppearance().cosRemoveField(PDAppearance.DK_R);
            annot.getAppearance().cosRemoveField(PDAppearance.DK_D);
        }
    }

    /**
     * Ends text editing and shows the active border; focus moves to the scene view later on the
     * event thread, after the current event.
     */
    private void setNonEditable() {
        setTextEditable(false);
        toggleActiveBorder();

        SwingUtilities.invokeLater(new Runnable() {
            public final void run() {
                FreeTextNewAnnot.this.getScene().getView().requestFocusInWindow();
            }
        });
    }
    /**
     * Initialized before the constructor body runs, so it is already set when the constructor
     * installs it on the text area.
     */
    private MouseListener ourMouseListener = new MouseListener() {

        public void mouseClicked(MouseEvent e) {
            // A consumed event was handled already; each handler consumes what it processes.
            if (e.isConsumed()) {
                return;
            } else if ((isEditable() && !isTextEditable()) && (e.getButton() == MouseEvent.BUTTON1) && e.getClickCount() == 2) {           // left double click enters text edit mode
                // A left double click on an editable widget that is not editing text enters text
                // editing, then replays the click as a press so the caret lands under the pointer.
                FreeTextNewAnnot.this.setTextEditable(true);
                e.consume();

                e = new MouseEvent(e.getComponent(), MouseEvent.MOUSE_PRESSED, e.getWhen(), e.getModifiers(), e.getX(), e.getY(), 1, e.isPopupTrigger(), e.getButton());       // pass a synthetic press on to the text component to place the caret
                for (MouseListener li : FreeTextNewAnnot.this.jcompMouseListeners) {
                    li.mousePressed(e);
                }

                try {
                    new Robot().mouseMove(MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y - 1);       // nudge the pointer by one pixel
                } catch (Exception ex) {
                }

                return;
            }

            // Any other click selects this annotation in the scene.
            DocToolGroup.sceneSetSelectedObject((PageScene) getScene(), ((PageScene) getScene()).findObject(FreeTextNewAnnot.this));

            // While editing, clicks go to the text area's own listeners; otherwise to the widget
            // actions, including setActiveAction.
            if (isTextEditable()) {
                for (MouseListener li : FreeTextNewAnnot.this.jcompMouseListeners) {
                    li.mouseClicked(e);
                }
            } else {
                WidgetAction.WidgetMouseEvent me = new WidgetAction.WidgetMouseEvent(e.getID(), e);
                getActions().mouseClicked(FreeTextNewAnnot.this, me);
            }
            e.consume();
        }

        // Popup triggers go to the widget actions even during text editing, so the popup action
        // added in the constructor still receives them.
        public void mousePressed(MouseEvent e) {
            if (e.isConsumed()) {
                return;
            }

            boolean isWidgetEvent = e.isPopupTrigger();
            if (isTextEditable() && !isWidgetEvent) {
                for (MouseListener li : FreeTextNewAnnot.this.jcompMouseListeners) {
                    li.mousePressed(e);
                }
            } else {
                WidgetAction.WidgetMouseEvent me = new WidgetAction.WidgetMouseEvent(e.getID(), e);
                getActions().mousePressed(FreeTextNewAnnot.this, me);
            }
            e.consume();
        }

        // Mirrors mousePressed, so a press and its release go to the same receiver.
        public void mouseReleased(MouseEvent e) {
            if (e.isConsumed()) {
                return;
            }

            if (isTextEditable() && !e.isPopupTrigger()) {
                for (MouseListener li : FreeTextNewAnnot.this.jcompMouseListeners) {
                    li.mouseReleased(e);
                }
            } else {
                WidgetAction.WidgetMouseEvent me = new WidgetAction.WidgetMouseEvent(e.getID(), e);
                getActions().mouseReleased(FreeTextNewAnnot.this, me);
            }
            e.consume();
        }

        // Entry and exit go to the text area only while editing.
        public void mouseEntered(MouseEvent e) {
            if (e.isConsumed()) {
                return;
            }

            if (isTextEditable()) {
                for (MouseListener li : FreeTextNewAnnot.this.jcompMouseListeners) {
                    li.mouseEntered(e);
                }
            } else {
                WidgetAction.WidgetMouseEvent me = new WidgetAction.WidgetMouseEvent(e.getID(), e);
                getActions().mouseEntered(FreeTextNewAnnot.this, me);
            }
            e.consume();
        }

        public void mouseExited(MouseEvent e) {
            if (e.isConsumed()) {
                return;
            }

            if (isTextEditable()) {
                for (MouseListener li : FreeTextNewAnnot.this.jcompMouseListeners) {
                    li.mouseExited(e);
                }
            } else {
                WidgetAction.WidgetMouseEvent me = new WidgetAction.WidgetMouseEvent(e.getID(), e);
                getActions().mouseExited(FreeTextNewAnnot.this, me);
            }
            e.consume();
        }
    };
    /**
     * While editing, drags and moves go to the text area for caret and selection; otherwise drags
     * reach the move or resize action.
     */
    private MouseMotionListener ourMouseMotionListener = new MouseMotionListener() {

        public void mouseDragged(MouseEvent e) {
            if (e.isConsumed()) {
                return;
            }

            if (isTextEditable()) {
                for (MouseMotionListener li : FreeTextNewAnnot.this.jcompMouseMotionListeners) {
                    li.mouseDragged(e);
                }
            } else {
                WidgetAction.WidgetMouseEvent me = new WidgetAction.WidgetMouseEvent(e.getID(), e);
                getActions().mouseDragged(FreeTextNewAnnot.this, me);
            }
            e.consume();

        }

        public void mouseMoved(MouseEvent e) {
            if (e.isConsumed()) {
                return;
            }

            if (isTextEditable()) {
                for (MouseMotionListener li : FreeTextNewAnnot.this.jcompMouseMotionListeners) {
                    li.mouseMoved(e);
                }
            } else {
                WidgetAction.WidgetMouseEvent me = new WidgetAction.WidgetMouseEvent(e.getID(), e);
                getActions().mouseMoved(FreeTextNewAnnot.this, me);
            }
            e.consume();
        }
    };
    /**
     * Shared by every FreeText widget; the widget passed in is cast back to this class.
     */
    private static final WidgetAction.Adapter setActiveAction = new WidgetAction.Adapter() {

        public WidgetAction.State mouseClicked(Widget widget, WidgetAction.WidgetMouseEvent event) {
            // a left click while another tool is active leaves text edit mode
            //
            if (event.getButton() == MouseEvent.BUTTON1) {
                // Identity check with the FreeText tool singleton; while that tool is active the
                // click is rejected and passed on to the next action.
                if (DocToolGroup.getActiveTool() != tools_FreeText.getInstance()) {
                    FreeTextNewAnnot freeTextAnnot = (FreeTextNewAnnot) widget;
                    freeTextAnnot.setNonEditable();
                    return WidgetAction.State.CONSUMED;
                }
            }
            return WidgetAction.State.REJECTED;
        }
    };
}
