/*
 * Pulls the words out of each page's content stream and lays a selectable WordWidget over each
 * one, on a word layer stacked on that page's layer. The word layers are what a text selection
 * action works on, and copy() puts the selected words' text on the system clipboard.
 * loadAnnotations builds a page's word layer only when it has none, and unloadAnnotations tears it
 * down. Both methods lock the shared scene while they change it. copy sorts the selected words by
 * row and then by x before joining them.
 */
package com.galdalix.deskpdf.edit;

import com.galdalix.deskpdf.edit.annotations.BaseWidget;
import com.galdalix.deskpdf.edit.annotations.AnnotationGeometry;

import de.intarsys.pdf.cds.CDSRectangle;
import de.intarsys.pdf.content.CSDeviceBasedInterpreter;
import de.intarsys.pdf.content.text.CSWordExtractor;
import de.intarsys.pdf.content.text.CSWordSearchHit;
import de.intarsys.pdf.pd.PDAnnotation;
import de.intarsys.pdf.pd.PDPage;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.netbeans.api.visual.action.RectangularSelectDecorator;
import org.netbeans.api.visual.border.BorderFactory;
import org.netbeans.api.visual.widget.LayerWidget;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;
import org.openide.nodes.AbstractNode;

/**
 * One shared instance serves every page. The tool creates no annotations and claims none as its
 * own.
 */
public final class tools_Select extends DocToolGroup.Tool implements DocToolGroup.CopyProvider
{

    private tools_Select(){};

    private static tools_Select instance = null;
    /**
     * The instance is made on the first call and reused after that.
     */
    public  static tools_Select getInstance()
    {
        if  (instance == null) instance = new tools_Select();
        return instance;
    }

    private final String name = "Select";
    @Override
    public String getName() { return name;}

    private final String label = "Select Tool";
    @Override
    public String getLabel(){ return label;}

    private final String annotSubtype = "";
    @Override
    public String getAnnotSubtype(){ return annotSubtype;}

    @Override
    public boolean isAnnotationHandler(PDAnnotation annot){ return false;}

    private ImageIcon icon24 = null;
    @Override
    public Icon getIcon24()
    {
        // The icon is loaded from the classpath on the first request and cached in the field after
        // that.
        if  (icon24 == null)
            icon24 = new ImageIcon(getClass().getResource("/resources/white_arrow24.png"));
        return icon24;
    }

    private ImageIcon icon16 = null;
    @Override
    public Icon getIcon16()
    {
        if  (icon16 == null)
            icon16 = new ImageIcon(getClass().getResource("/resources/white_arrow.png"));
        return icon16;
    }

    @Override
    public void loadAnnotations(PageImage pageImage)
    {
        try
        {
            synchronized(scene) //make sure scene stays valid
            {
                int pageNumber = pageImage.getPageIndex();
                LayerWidget pageLayer = scene.getPageLayer(pageNumber);
                ZWordLayer existingWordLayer = getZLayer(pageLayer);
                // An existing word layer means the page was already loaded, so nothing is rebuilt
                // and no widgets are duplicated. unloadAnnotations removes the layer, so the next
                // load builds it again.
                if  (existingWordLayer == null)
                {
                    PDPage pdPage = dec.getDataObject().getPage(pageNumber).getPage();

                    CSWordExtractor wordExtractor = new CSWordExtractor();
                    // The interpreter walks the page's content operators and feeds them to the
                    // extractor, which collects each word as a search hit.
                    CSDeviceBasedInterpreter wordInterpreter = new CSDeviceBasedInterpreter(null, wordExtractor);
                    // A failure here is only printed. The layer is still created below from
                    // whatever hits the extractor holds.
                    try
                    {
                        wordInterpreter.process(pdPage.getContentStream(), pdPage.getResources());
                    }
                    catch(Throwable xx)
                    {
                        System.out.println("EXCEPTION trying interpret page: " + pageNumber + " message: " + xx.getMessage());
                        xx.printStackTrace();
                    }

                    ZLayerWidget wordLayer = createZLayer(scene);
                    ZLayerWidget.parentAddZLayerChild(pageLayer, wordLayer);

                    // The crop box is normalized so its lower-left corner lies below and left of
                    // its upper-right corner, which the clamping comparisons below assume.
                    CDSRectangle pageBounds = pdPage.getCropBox().normalize();

                    for(CSWordSearchHit hit : wordExtractor.getHits())
                    {
                        CDSRectangle hitBounds = new CDSRectangle(hit.getBounds());

                        //check bad boundary, if the hit is outside of page boundary, set not use the word's portion outside of page boundary
                        if(hitBounds.getLowerLeftX() < pageBounds.getLowerLeftX()
                                || hitBounds.getLowerLeftY() < pageBounds.getLowerLeftY()
                                || pageBounds.getUpperRightX() < hitBounds.getUpperRightX()
                                || pageBounds.getUpperRightY() < hitBounds.getUpperRightY())
                        {
                            // Each coordinate that is outside the crop box is clamped to it. For
                            // example, with a crop box spanning x 0 to 612, a word spanning x -20
                            // to 30 becomes 0 to 30 and is kept. A word spanning 610 to 640
                            // becomes 610 to 612, is only 2 wide and is skipped by the 5-unit
                            // test. Only hits that were clamped get that size test.
                            hitBounds.setCorners(
                                    //llx - keep page boundary if outside
                                    hitBounds.getLowerLeftX() < pageBounds.getLowerLeftX() ? pageBounds.getLowerLeftX() : hitBounds.getLowerLeftX(),

                                    //lly - keep page boundary if outside
                                    hitBounds.getLowerLeftY() < pageBounds.getLowerLeftY() ? pageBounds.getLowerLeftY() : hitBounds.getLowerLeftY(),

                                    //urx - keep page boundary if out
                                    pageBounds.getUpperRightX() < hitBounds.getUpperRightX() ? pageBounds.getUpperRightX() : hitBounds.getUpperRightX(),

                                    //ury - keep page boundary if out
                                    pageBounds.getUpperRightY() < hitBounds.getUpperRightY() ? pageBounds.getUpperRightY() : hitBounds.getUpperRightY()

                            );

                            //must throw out the really tiny tiny shreds of words that end up as 0,0,0,0 in the bottom corner
                            if((hitBounds.getUpperRightX() - hitBounds.getLowerLeftX()) < 5.0f
                                    || ((hitBounds.getUpperRightY() - hitBounds.getLowerLeftY()) < 5.0f))
                                continue;
                        }

                        // The rotation is reduced modulo 360 (450 becomes 90) before the
                        // user-space box is mapped to scene pixels at the display scale.
                        Rectangle sceneRect = AnnotationGeometry.userXformToSceneRectangle(hitBounds, pageBounds, pdPage.getRotate() % 360, AnnotationGeometry.PAGE_DISPLAY_SCALE);

                        //create a new widget (filler), using the hit text for tooltip
                        WordWidget ww = new WordWidget(scene, hit.getText(), sceneRect, hit.getIndex());
                        // The widget goes on the word layer and is registered with its own node,
                        // so scene selection and findObject in unloadAnnotations can map between
                        // the two.
                        wordLayer.addChild(ww);
                        scene.addObject(new WordNode(), ww);
                    }
                }
            }
        }
        catch(Throwable xx)
        {
            // Any failure is only printed. The finally block still validates the scene so the
            // layout catches up with whatever was added.
            System.out.println("EXCEPTION trying to loadAnnotations(): " + xx.getMessage());
            xx.printStackTrace();
        }
        finally
        {
            scene.validate();
        }
    }

    /**
     * Removes every word node from the scene, then drops the page's word layer itself. The whole
     * body runs under the scene lock, like loadAnnotations.
     */
    @Override
    public void unloadAnnotations(PageImage pageImage)
    {
        synchronized(scene)
        {
            int pageNumber = pageImage.getPageIndex();
            LayerWidget pageLayer = scene.getPageLayer(pageNumber);
            ZLayerWidget annotLayer = getZLayer(pageLayer);
            if  (annotLayer != null)
            {
                // The loop runs over a snapshot array of the children rather than the layer's own
                // child list.
                Widget[] children = annotLayer.getChildren().toArray(new Widget[annotLayer.getChildren().size()]);
                for(Widget ww : children)
                {
                    // Every child was registered with a WordNode in loadAnnotations, so the lookup
                    // is expected to find one.
                    AbstractNode nn = (AbstractNode) scene.findObject(ww);
                    assert nn != null : "null node for widget: " + ww;
                    scene.removeObject(nn);
                }
                annotLayer.revalidate();
                // Removing the layer makes getZLayer return null for this page, so a later
                // loadAnnotations rebuilds it.
                pageLayer.removeChild(annotLayer);
                scene.validate();
            }
        }
    }

    /**
     * Returns the first ZWordLayer child of the page layer, or null when the page has none. The
     * load and unload methods branch on that null.
     */
    @Override
    protected ZWordLayer getZLayer(LayerWidget pageLayer) {
        for(Widget ww : pageLayer.getChildren()) if(ww instanceof ZWordLayer) return (ZWordLayer)ww;
        return null;
    }

    @Override
    protected ZWordLayer createZLayer(PageScene scene) { return new ZWordLayer(scene); }

    @Override
    public void pageSetToolActive(PageImage pageImage)
    {
        ModuleLifecycle.setReaderMode(ModuleLifecycle.ReaderMode.No, false);//force reader mode off
        if(ModuleLifecycle.isInReaderMode())
        {
            return;
        }

        int pageNumber = pageImage.getPageIndex();
        // The page layer is fetched for the page but the result is not used.
        scene.getPageLayer(pageNumber);

        //also instate actions
        pageImage.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        // The action chain named after this tool is filled only while it is empty, so reactivating
        // the tool on a page adds no second TextSelectionAction.
        if(pageImage.createActions(getName()).getActions().isEmpty())
        {
            TextSelectionAction textSelectAction = new TextSelectionAction(scene);
            pageImage.getActions(getName()).addAction(textSelectAction);
        }
    }

    @Override
    public void pageSetToolInactive(PageImage pageImage){}

    /**
     * Supplies one dashed black outline widget, built once and returned for every selection.
     */
    class TextSelectDecorator implements RectangularSelectDecorator
    {
        private Scene scene;
        private Widget widget;
        public TextSelectDecorator(Scene scene)
        {
            this.scene = scene;
            widget = new Widget(scene);
            BaseWidget.setWidgetBorder(widget, BorderFactory.createDashedBorder(Color.BLACK, 2, 2, true));
            widget.revalidate();
        }
        public Widget createSelectionWidget(){ return widget;}
    }

    @Override
    public void copy()
    {
        LinkedList<WordWidget> wordWidgets = new LinkedList<>();
        // Only selected objects whose widget is a WordWidget are gathered, so other selected
        // annotations add no text.
        for(Object oo : scene.getSelectedObjects())
        {
            if(scene.findWidget(oo) instanceof WordWidget)
                wordWidgets.add((WordWidget) scene.findWidget(oo));
        }

        // The sort puts words in reading order, row by row from the smallest bottom edge and left
        // to right within a row. The order of the selection set plays no part.
        Collections.sort(wordWidgets, wordRowComparator);
        String words = "";
        // Words are joined with single spaces, as tools_Reader does; trim drops the last one.
        for(WordWidget ww : wordWidgets) words += ww.getWord() + " ";
        words = words.trim();
        // When no words are selected, the clipboard is left untouched.
        if (!words.isEmpty())
        {
            // The same ClipboardData object is passed as both the contents and the clipboard
            // owner.
            ClipboardData data = new ClipboardData(words);
            try
            {
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                clipboard.setContents(data, data);
            }
            catch(Exception xx)
            {
                // A failure to reach the system clipboard, for example when no display is
                // available, only prints a message. No exception reaches the caller.
                System.out.println("EXCEPTION trying to add text to clipboard");
            }
        }
    }

    /**
     * Orders words by their bottom edge (y + height) first, then by x. Each bottom edge is divided
     * by 10, so words whose bottoms fall in the same band of 10 count as the same row. For
     * example, bottoms 125 and 128 both give 12, so the x difference decides. Bottoms 140 and 118
     * give 14 and 11, so the row decides regardless of any x difference.
     */
    static final Comparator<WordWidget> wordRowComparator =
        new Comparator<WordWidget>()
        {
            // Integer division truncates toward zero, so bands are not equally placed around zero.
            // Bottoms -5 and 5 both give row 0. Also, bottoms 129 and 130 land in rows 12 and 13
            // even though they are 1 pixel apart.
            @Override
            public int compare(WordWidget w1, WordWidget w2)
            {
                //sort from top-left to bottom-right
                int row1 = (w1.getWordBounds().y + w1.getWordBounds().height) / 10;
                int row2 = (w2.getWordBounds().y + w2.getWordBounds().height) / 10;
                if (row1 != row2) return Integer.compare(row1, row2);
                return Integer.compare(w1.getWordBounds().x, w2.getWordBounds().x);
            }
        };

}
