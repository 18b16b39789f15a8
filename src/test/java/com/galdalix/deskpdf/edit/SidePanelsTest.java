/*
 * Builds small PDFs with jPod in the test's work directory and opens each one through a local file
 * system as a PDFDataObject wrapped in a DocEditComponent. The tests then drive the search,
 * thumbnails, tabs pane, bookmarks and text tools of that component on the event thread. write
 * puts one line of 14-point Helvetica text on each page and can add one outline entry per page.
 * The words helper reads text back straight from a page's content stream with jPod's word
 * extractor, so the application's search and copy results are compared against the raw page text.
 * Further helpers find the thumbnail list in the Swing tree, apply drops through the undo manager,
 * and build mouse events at word centers.
 */
package com.galdalix.deskpdf.edit;

import com.galdalix.deskpdf.dnd.DelegateListModel;
import com.galdalix.deskpdf.dnd.ThumbnailsList;
import com.galdalix.deskpdf.dnd.model.DndUndoableTransferResultUndoable;
import com.galdalix.deskpdf.dnd.model.ITransferManager;
import com.galdalix.deskpdf.dnd.model.IUndoableTransferResult;
import com.galdalix.deskpdf.edit.nodes.PageNode;
import com.galdalix.deskpdf.undo.IUndoRedoManagerManager;

import de.intarsys.pdf.content.CSDeviceBasedInterpreter;
import de.intarsys.pdf.content.common.CSCreator;
import de.intarsys.pdf.content.text.CSWordExtractor;
import de.intarsys.pdf.content.text.CSWordSearchHit;
import de.intarsys.pdf.font.PDFont;
import de.intarsys.pdf.font.PDFontType1;
import de.intarsys.pdf.pd.PDDocument;
import de.intarsys.pdf.pd.PDExplicitDestination;
import de.intarsys.pdf.pd.PDOutline;
import de.intarsys.pdf.pd.PDOutlineItem;
import de.intarsys.pdf.pd.PDPage;
import de.intarsys.tools.locator.FileLocator;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.netbeans.api.visual.action.WidgetAction;
import org.netbeans.api.visual.widget.Widget;
import org.netbeans.junit.NbTestCase;
import org.openide.explorer.ExplorerManager;
import org.openide.filesystems.LocalFileSystem;
import org.openide.loaders.DataObject;
import org.openide.nodes.Node;

/**
 * The side panels and text jobs on PDFs made here with jPod: search and word extraction, a
 * thumbnail move and a copy between documents through the thumbnails' transfer path, a bookmark
 * click, and copying the words selected with the Reader and Select tools.
 */
public class SidePanelsTest extends NbTestCase {

    public SidePanelsTest(String name) {
        super(name);
    }

    /**
     * Returning true makes NbTestCase run each test on the AWT event thread, because the tests
     * touch Swing components and models directly.
     */
    @Override
    protected boolean runInEQ() {
        return true;
    }

    public void testSearchHitsAndWordsPerPage() throws Exception {
        PDFDataObject pdf = open(write("search.pdf", false, "Apples grow near the river", "Bananas ripen slowly", "Cherries and apples, apples")).getDataObject();

        // The extractor keeps punctuation attached to a word, so the third word is "apples," and
        // not "apples".
        assertEquals(Arrays.asList("Cherries", "and", "apples,", "apples"), words(pdf, 3));
        // The array has four slots so each index equals the 1-based page number, and slot 0 stays
        // 0. Page 1 counts "Apples" once after lowercasing, page 2 counts nothing, and page 3
        // counts both "apples," and "apples", which gives [0, 1, 0, 2].
        int[] hits = new int[4];
        for (int page = 1; page <= 3; page++) {
            for (String word : words(pdf, page)) {
                if (word.toLowerCase().startsWith("apples")) {
                    hits[page]++;
                }
            }
        }
        assertEquals("[0, 1, 0, 2]", Arrays.toString(hits));

        // the search panel's source: snippets of the pages that hold the text, none elsewhere
        PDFDataObject.TextSearchSupport search = pdf.getTextSearchSupport();
        search.setSearchText("apples");
        assertTrue(search.getSearchHits(1, 20).contains("apples grow"));
        // A page with no match gives an empty string, not null.
        assertEquals("", search.getSearchHits(2, 20));
        assertTrue(search.getSearchHits(3, 20).contains("and apples, apples"));
    }

    /** A page freed (it left the view) and shown again during a search: a new search draws only its own hits. */
    public void testSearchBoxesFollowTheSearchAfterThePageIsFreed() throws Exception {
        // The 70 spaces push "zebra" past the middle of the page, so each word's highlight falls
        // in a different half for boxes to tell apart.
        PDFDataObject pdf = open(write("boxes.pdf", false, "findme" + " ".repeat(70) + "zebra")).getDataObject();
        PageNode page = pdf.getPage(1);
        // The page is rendered and then freed before any search exists, so the search below is set
        // while no image is held.
        page.getImage();
        page.freeImage();
        PDFDataObject.TextSearchSupport search = pdf.getTextSearchSupport();
        search.setSearchText("findme");
        assertEquals("true false", boxes(page.getImage(null, 1.0)));
        page.freeImage();
        assertEquals("shown again", "true false", boxes(page.getImage(null, 1.0)));
        search.setSearchText("zebra");
        assertEquals("only the new hits", "false true", boxes(page.getImage(null, 1.0)));
        // A text with no match on the page leaves both halves without blue.
        search.setSearchText("qqq");
        assertEquals("no hits, no boxes", "false false", boxes(page.getImage(null, 1.0)));
    }

    /** Zoomed in, a tile of the page is drawn after the search changed: the page image still shows the new hits. */
    public void testASearchChangedWhileZoomedInReachesThePageImage() throws Exception {
        PDFDataObject pdf = open(write("tiles.pdf", false, "findme" + " ".repeat(70) + "zebra")).getDataObject();
        PageNode page = pdf.getPage(1);
        PDFDataObject.TextSearchSupport search = pdf.getTextSearchSupport();
        search.setSearchText("findme");
        assertEquals("true false", boxes(page.getImage(null, 1.0)));
        search.setSearchText("zebra");
        // The tile is rendered at scale 2.0, starting at x 306, after the search text changed. The
        // full image asked for next must still show only the zebra hit.
        page.getImage(new Rectangle(306, 60, 306, 200), 2.0);
        assertEquals("false true", boxes(page.getImage(null, 1.0)));
    }

    /** Whether the left and the right half of a page image hold highlight blue (the XOR of white). */
    private static String boxes(BufferedImage image) {
        // Slot 0 is the left half and slot 1 is the right half.
        boolean[] half = new boolean[2];
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                // 2 * x / width maps every column to 0 or 1. For a width of 612, x = 305 gives 610
                // / 612 = 0 and x = 306 gives 1. The mask drops alpha, so only an exact pure-blue
                // RGB value counts.
                half[2 * x / image.getWidth()] |= (image.getRGB(x, y) & 0xffffff) == 0x0000ff;
            }
        }
        // Gives for example "true false" when only the left half holds a highlight.
        return half[0] + " " + half[1];
    }

    public void testThumbnailMoveAndCopyBetweenDocuments() throws Exception {
        DocEditComponent one = open(write("one.pdf", false, "First page", "Second page", "Third page"));
        DocEditComponent two = open(write("two.pdf", false, "Other page"));
        DelegateListModel model = thumbnails(one);

        // a drop of the first thumbnail after the last one, as the list's transfer handler does it
        drop(one, model.transfer(new int[]{0}, model, 3, ITransferManager.ETransferType.MOVE));
        // The drop index 3 equals the page count, so the first page goes to the end: First,
        // Second, Third becomes Second, Third, First.
        assertEquals(Arrays.asList("Second", "Third", "First"), firstWords(one.getDataObject()));

        // a drop from the other document's thumbnails copies its page in front
        drop(one, thumbnails(two).transfer(new int[]{0}, model, 0, ITransferManager.ETransferType.COPY));
        assertEquals(Arrays.asList("Other", "Second", "Third", "First"), firstWords(one.getDataObject()));
        // COPY leaves the source document unchanged.
        assertEquals(Arrays.asList("Other"), firstWords(two.getDataObject()));
    }

    public void testEachDocumentHasItsOwnTabsPane() throws Exception {
        DocEditComponent one = open(write("pane.pdf", false, "First page"));
        DocEditComponent two = open(write("pane2.pdf", false, "Other page"));
        // The thumbnail/bookmark tabs sit inside a TabPaneTopComponent, and the next line checks
        // that each component gets its own pane.
        TabPaneTopComponent pane = (TabPaneTopComponent) one.getPdfTabs().getParent();
        assertNotSame(pane, two.getPdfTabs().getParent());
        javax.swing.JSplitPane split = (javax.swing.JSplitPane) pane.getParent();
        assertSame(one, javax.swing.SwingUtilities.getAncestorOfClass(DocEditComponent.class, split));
        // The pane starts with the divider at the open location.
        assertEquals(DocEditComponent.DIVIDER_OPEN_LOCATION, split.getDividerLocation());

        // clicking the shown tab's button closes the pane to the button strip, a search opens it
        pane.clickSetActiveTab(PDFTabsTopComponent.THUMBNAIL_TAB);
        assertEquals(DocEditComponent.DIVIDER_CLOSED_LOCATION, split.getDividerLocation());
        one.getPdfTabs().setSearchText("page");
        assertEquals(DocEditComponent.DIVIDER_OPEN_LOCATION, split.getDividerLocation());
    }

    public void testBookmarkGoesToItsPage() throws Exception {
        // Passing true gives each page an outline item titled "Chapter n" that points at that
        // page.
        DocEditComponent dec = open(write("outline.pdf", true, "Alpha", "Beta", "Gamma"));
        ExplorerManager bookmarks = dec.getPdfTabs().getExplorerManager();
        // getNodes(true) asks for the fully computed children, so all three chapter nodes are
        // present before indexing.
        Node[] items = bookmarks.getRootContext().getChildren().getNodes(true);
        assertEquals("Chapter 3", items[2].getDisplayName());

        bookmarks.setSelectedNodes(new Node[]{items[2]});
        // Page numbers are 1-based, so the third chapter leads to page 3.
        assertEquals(3, dec.getScene().getCurrentPage());

        // the outline root has no page: the current page stays
        bookmarks.setSelectedNodes(new Node[]{bookmarks.getRootContext()});
        assertEquals(3, dec.getScene().getCurrentPage());
    }

    public void testCopiedTextIsTheSelectedWords() throws Exception {
        DocEditComponent dec = open(write("words.pdf", false, "Apples grow near the river", "Bananas ripen slowly in the sun"));
        PageScene scene = dec.getScene();
        // Reader is a singleton, and it works on the document set here.
        tools_Reader reader = tools_Reader.getInstance();
        reader.setActiveDoc(dec);
        PageImage page1 = scene.getPageImage(1);
        // loadAnnotations builds the word widgets of a page that wordCenter later searches.
        reader.loadAnnotations(page1);
        // the second page's words are loaded too, with the same word numbers
        reader.loadAnnotations(scene.getPageImage(2));

        // drag from "grow" to "the" on page 1
        TextSelectionAction drag = new TextSelectionAction(scene);
        // Press and release land on word centers. The selection is expected to cover "grow",
        // "near" and "the", the words from the press word through the release word.
        drag.mousePressed(page1, mouseAt(scene, wordCenter(scene, 1, "grow")));
        drag.mouseReleased(page1, mouseAt(scene, wordCenter(scene, 1, "the")));

        reader.copy();
        assertEquals("grow near the", clipboard());

        tools_Select select = tools_Select.getInstance();
        select.setActiveDoc(dec);
        // The clipboard is first overwritten with "-", so the next assertion shows that Select's
        // copy wrote the text itself and did not just leave the Reader's text in place.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ClipboardData("-"), null);
        select.copy();
        assertEquals("grow near the", clipboard());
    }

    /**
     * Each string becomes one page with its text at (72, 700) in 14-point Helvetica. When outline
     * is true, each page also gets an outline item with a Fit destination, and the outline is set
     * on the document after all pages exist. The file is saved under the work directory with the
     * given name, and the jPod document is closed.
     */
    private File write(String name, boolean outline, String... lines) throws Exception {
        PDDocument doc = PDDocument.createNew();
        PDFont font = PDFontType1.createNew(PDFontType1.FONT_Helvetica);
        PDOutline items = outline ? (PDOutline) PDOutline.META.createNew() : null;
        for (int ii = 0; ii < lines.length; ii++) {
            PDPage page = (PDPage) PDPage.META.createNew();
            doc.addPageNode(page);
            CSCreator creator = CSCreator.createNew(page);
            creator.textBegin();
            creator.textSetFont(null, font, 14);
            creator.textMoveTo(72, 700);
            // ISO-8859-1 gives one byte per character, so the byte count equals the character
            // count that is passed to textShow.
            byte[] text = lines[ii].getBytes("ISO-8859-1");
            creator.textShow(text, 0, text.length);
            creator.textEnd();
            creator.close();
            if (items != null) {
                PDExplicitDestination dest = (PDExplicitDestination) PDExplicitDestination.META.createNew();
                dest.setPage(page);
                dest.setDisplayMode(PDExplicitDestination.CN_DISPLAY_MODE_Fit);
                PDOutlineItem item = (PDOutlineItem) PDOutlineItem.META.createNew();
                item.setTitle("Chapter " + (ii + 1));
                item.setDestination(dest);
                items.addItem(item);
            }
        }
        if (items != null) {
            doc.setOutline(items);
        }
        File file = new File(getWorkDir(), name);
        doc.save(new FileLocator(file), null);
        doc.close();
        return file;
    }

    private DocEditComponent open(File file) throws Exception {
        // no masterfs here: a local file system stands for the disk
        LocalFileSystem disk = new LocalFileSystem();
        disk.setRootDirectory(file.getParentFile());
        // DataObject.find picks the loader for the file, and the cast expects that loader to
        // produce a PDFDataObject.
        PDFDataObject pdf = (PDFDataObject) DataObject.find(disk.findResource(file.getName()));
        // The data object must initialize before a DocEditComponent is built on it.
        assertTrue(pdf.initialize());
        return new DocEditComponent(pdf);
    }

    /**
     * Runs the page's content stream, with its resources, through jPod's interpreter into a word
     * extractor. The hit texts are returned in the order the extractor reports them.
     */
    private static List<String> words(PDFDataObject pdf, int pageNumber) throws Exception {
        PDPage page = pdf.getPage(pageNumber).getPage();
        CSWordExtractor extractor = new CSWordExtractor();
        new CSDeviceBasedInterpreter(null, extractor).process(page.getContentStream(), page.getResources());
        List<String> result = new ArrayList<String>();
        for (CSWordSearchHit hit : extractor.getHits()) {
            result.add(hit.getText());
        }
        return result;
    }

    private static List<String> firstWords(PDFDataObject pdf) throws Exception {
        List<String> result = new ArrayList<String>();
        // Walks the pages from 1 to the page count. get(0) throws if a page has no words.
        for (int page = 1; page <= pdf.getThumbnailSupport().getPageCount(); page++) {
            result.add(words(pdf, page).get(0));
        }
        return result;
    }

    /** What the transfer handler does after a drop: the undo manager applies and records it. */
    private void drop(DocEditComponent target, IUndoableTransferResult result) {
        assertNotNull(result);
        IUndoRedoManagerManager undo = target.getScene().getUndoManager();
        // The test itself is passed as the owner of the recorded undoable edit.
        undo.add(this, new DndUndoableTransferResultUndoable(result, undo, "Drop"), false);
    }

    private static DelegateListModel thumbnails(DocEditComponent dec) {
        // Takes the first ThumbnailsList found under the tabs component.
        ThumbnailsList list = find(dec.getPdfTabs(), ThumbnailsList.class);
        assertNotNull("thumbnail list", list);
        return (DelegateListModel) list.getModel();
    }

    /**
     * Depth-first, pre-order search through the component tree that returns the first child of the
     * given type. It returns null when there is no match.
     */
    private static <T> T find(Container parent, Class<T> type) {
        for (Component child : parent.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Scans the ZWordLayer widgets of the page layer. Every child of such a layer is cast to
     * WordWidget, and the first widget whose word equals the argument wins. Its bounds' center is
     * truncated to int.
     */
    private static Point wordCenter(PageScene scene, int pageNumber, String word) {
        for (Widget w : scene.getPageLayer(pageNumber).getChildren()) {
            if (w instanceof ZWordLayer) {
                for (Widget child : w.getChildren()) {
                    WordWidget ww = (WordWidget) child;
                    if (ww.getWord().equals(word)) {
                        return new Point((int) ww.getWordBounds().getCenterX(), (int) ww.getWordBounds().getCenterY());
                    }
                }
            }
        }
        // Fails the test and names the missing word and page.
        throw new AssertionError("no word " + word + " on page " + pageNumber);
    }

    private static WidgetAction.WidgetMouseEvent mouseAt(PageScene scene, Point point) {
        // The same pressed-type event, with button 1 and click count 1, is built for both the
        // press and the release calls.
        MouseEvent me = new MouseEvent(scene.getView(), MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                point.x, point.y, 1, false, MouseEvent.BUTTON1);
        WidgetAction.WidgetMouseEvent event = new WidgetAction.WidgetMouseEvent(1, me);
        event.setPoint(point);
        return event;
    }

    private static String clipboard() throws Exception {
        // getData throws if the clipboard holds no string flavor.
        return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    }
}
