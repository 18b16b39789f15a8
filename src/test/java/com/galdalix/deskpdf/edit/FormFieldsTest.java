/*
 * Builds a one-page form PDF with writeForm and checks it in three ways. In testFillSaveReopen,
 * the document opens in a DocEditComponent inside a visible frame, each field's Swing widget is
 * filled on the event thread, the document is saved through its SaveCookie, and the saved file is
 * reread with the PDF library. testPageRenderingLeavesFieldsToWidgets asks PageScene which
 * annotations it leaves to widgets, and testUncheckedCheckBoxShows paints one check box widget
 * into an image. The first and last tests send TempTools to the test's work folder.
 */
package com.galdalix.deskpdf.edit;

import com.galdalix.deskpdf.edit.annotations.BaseWidgetAnnotation;
import com.galdalix.deskpdf.edit.annotations.CheckBoxAnnot;
import com.galdalix.deskpdf.edit.annotations.ComboBoxAnnot;
import com.galdalix.deskpdf.edit.annotations.ListBoxAnnot;
import com.galdalix.deskpdf.edit.annotations.RadioButtonAnnot;
import com.galdalix.deskpdf.edit.annotations.SignatureAnnot;
import com.galdalix.deskpdf.edit.annotations.SubmitButtonAnnot;
import com.galdalix.deskpdf.edit.annotations.TextAreaAnnot;
import com.galdalix.deskpdf.edit.annotations.TextFieldAnnot;
import com.galdalix.deskpdf.edit.nodes.BaseAnnotationNode;

import de.intarsys.pdf.cds.CDSRectangle;
import de.intarsys.pdf.content.common.CSCreator;
import de.intarsys.pdf.cos.COSName;
import de.intarsys.pdf.font.PDFont;
import de.intarsys.pdf.font.PDFontType1;
import de.intarsys.pdf.pd.PDAFChoiceField;
import de.intarsys.pdf.pd.PDAcroForm;
import de.intarsys.pdf.pd.PDAcroFormField;
import de.intarsys.pdf.pd.PDAnnotation;
import de.intarsys.pdf.pd.PDCheckBoxAnnotation;
import de.intarsys.pdf.pd.PDComboBoxAnnotation;
import de.intarsys.pdf.pd.PDDocument;
import de.intarsys.pdf.pd.PDGaldalixWidgetAnnotation;
import de.intarsys.pdf.pd.PDPage;
import de.intarsys.pdf.pd.PDRadioButtonAnnotation;
import de.intarsys.pdf.pd.PDSubmitButtonAnnotation;
import de.intarsys.pdf.pd.PDTextFieldAnnotation;
import de.intarsys.pdf.pd.PDWidgetAnnotation;
import de.intarsys.tools.file.TempTools;
import de.intarsys.tools.locator.FileLocator;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.netbeans.api.visual.widget.ComponentWidget;
import org.netbeans.api.visual.widget.Widget;
import org.netbeans.junit.NbTestCase;
import org.openide.cookies.SaveCookie;
import org.openide.filesystems.FileUtil;
import org.openide.filesystems.LocalFileSystem;
import org.openide.loaders.DataObject;

/**
 * Form filling: a form PDF opens with one widget per field, each field filled through its widget
 * is saved, and the saved file holds the values.
 */
public class FormFieldsTest extends NbTestCase {

    public FormFieldsTest(String name) {
        super(name);
    }

    public void testFillSaveReopen() throws Exception {
        // the module installer resolves the mode at start-up; a build without the editor resource is a Reader
        java.lang.reflect.Field mode = ModuleLifecycle.class.getDeclaredField("currentMode");
        // currentMode is private and static, so it is set by reflection and keeps its value for
        // the rest of the JVM run.
        mode.setAccessible(true);
        mode.set(null, ModuleLifecycle.Mode.Reader);
        // the working copies go to this test's own folder: a starting app clears the shared one
        TempTools.setTempDir(getWorkDir());
        File file = new File(getWorkDir(), "form.pdf");
        writeForm(file);
        // Maps the pdf extension to application/pdf so that the file found next resolves to a PDF
        // data object and the cast to PDFDataObject holds.
        FileUtil.setMIMEType("pdf", "application/pdf");
        LocalFileSystem fs = new LocalFileSystem();
        fs.setRootDirectory(getWorkDir());
        PDFDataObject pdf = (PDFDataObject) DataObject.find(fs.findResource(file.getName()));
        // Keyed by field name. The two radio buttons share the name color, so their key also
        // carries their appearance states, making the blue button's key contain Blue.
        Map<String, Widget> widgets = new HashMap<>();
        // A one-element array lets the event-thread lambda hand the scene back to the test thread.
        PageScene[] scene = new PageScene[1];
        javax.swing.JFrame frame = new javax.swing.JFrame();
        SwingUtilities.invokeAndWait(() -> {
            // initialize must succeed before a DocEditComponent is built on the data object.
            assertTrue(pdf.initialize());
            DocEditComponent dec = new DocEditComponent(pdf);
            scene[0] = dec.getScene();
            frame.add(dec);
            frame.setSize(800, 1000);
            frame.setVisible(true);
        });
        // the page is activated when it is shown, and its form widgets are loaded after that
        for (int ii = 0; ii < 100 && scene[0].getNodes().size() < 9; ii++) {
            // Polls up to 100 times at 100 ms, about ten seconds, until the scene holds nine
            // nodes: two text fields, a check box, two radio buttons, a combo box, a list box, a
            // push button and a signature.
            Thread.sleep(100);
            // The empty event-thread task lets queued node loading run before the next check.
            SwingUtilities.invokeAndWait(() -> { });
        }
        SwingUtilities.invokeAndWait(() -> {
            // Every node is cast to an annotation node and its annotation to a widget, so a
            // non-widget node here would throw ClassCastException.
            for (Object node : scene[0].getNodes()) {
                PDAnnotation annot = ((BaseAnnotationNode) node).getAnnotation();
                // getLogicalRoot gives the named field even when the widget is a kid of it, as for
                // fruits.
                String name = ((PDWidgetAnnotation) annot).getAcroFormField().getLogicalRoot().getLocalName();
                String key = name.equals("color") ? name + "." + annot.getAppearanceStates() : name;
                widgets.put(key, scene[0].findWidget(node));
            }
        });
        assertTrue(widgets.get("name") instanceof TextFieldAnnot);
        assertTrue(widgets.get("notes") instanceof TextAreaAnnot);
        assertTrue(widgets.get("agree") instanceof CheckBoxAnnot);
        assertTrue(widgets.get("city") instanceof ComboBoxAnnot);
        assertTrue(widgets.get("fruits") instanceof ListBoxAnnot);
        assertTrue(widgets.get("send") instanceof SubmitButtonAnnot);
        assertTrue(widgets.get("sig") instanceof SignatureAnnot);
        Widget red = null, blue = null;
        for (Map.Entry<String, Widget> ee : widgets.entrySet()) {
            if (ee.getKey().startsWith("color.")) {
                assertTrue(ee.getValue() instanceof RadioButtonAnnot);
                // The color entry whose key contains Blue is the blue button, and the other color
                // entry is taken as red.
                if (ee.getKey().contains("Blue")) {
                    blue = ee.getValue();
                } else {
                    red = ee.getValue();
                }
            }
        }
        assertNotNull("both radio buttons shown", red);
        assertNotNull("both radio buttons shown", blue);
        // The caption Send was stored on the push button in writeForm through setNormalCaption.
        assertEquals("Send", ((JButton) ((BaseWidgetAnnotation) widgets.get("send")).getComponent()).getText());

        final Widget blueButton = blue;
        SwingUtilities.invokeAndWait(() -> {
            ((JTextField) ((BaseWidgetAnnotation) widgets.get("name")).getComponent()).setText("Alice");
            ((JTextArea) ((BaseWidgetAnnotation) widgets.get("notes")).getComponent()).setText("line one\nline two");
            java.awt.Component box = ((ComponentWidget) widgets.get("agree")).getComponent();
            // The check box is toggled by dispatching a mouse press at (2,2) with click count 1
            // straight to its component.
            box.dispatchEvent(new MouseEvent(box, MouseEvent.MOUSE_PRESSED, 0, 0, 2, 2, 1, false));
            ((JRadioButton) ((BaseWidgetAnnotation) blueButton).getComponent()).doClick();
            ((JComboBox) ((BaseWidgetAnnotation) widgets.get("city")).getComponent()).setSelectedItem("Rome");
            ((JList) ((BaseWidgetAnnotation) widgets.get("fruits")).getComponent()).setSelectedIndices(new int[]{0, 2});
        });
        // The save below looks up a SaveCookie, so this first checks that filling flagged the
        // document as modified.
        assertTrue("filling marks the document modified", pdf.isModified());
        SwingUtilities.invokeAndWait(() -> {
            try {
                // Saves in place to form.pdf, which is then reread from disk independently of the
                // editor.
                pdf.getLookup().lookup(SaveCookie.class).save();
            } catch (java.io.IOException ex) {
                // The Runnable cannot throw IOException, so it is rethrown as an AssertionError to
                // fail the test.
                throw new AssertionError(ex);
            }
        });

        PDDocument saved = PDDocument.createFromLocator(new FileLocator(file));
        try {
            PDAcroForm form = saved.getAcroForm();
            assertEquals("Alice", form.getField("name").getValueString());
            // Line ends are normalised because the saved value may separate lines with a carriage
            // return.
            assertEquals("line one\nline two", form.getField("notes").getValueString().replace('\r', '\n'));
            // Yes is the expected on state of the check box after the single click.
            assertEquals("Yes", form.getField("agree").getValueString());
            assertEquals("Blue", form.getField("color").getValueString());
            assertEquals("Rome", form.getField("city").getValueString());
            PDAcroFormField fruits = form.getField("fruits");
            // Selecting indices 0 and 2 (Apple and Cherry) yields their export values a and c.
            assertEquals(Arrays.asList("a", "c"), ((PDAFChoiceField) fruits).getValueList());
            // Every run of non-digits in the string form of /I becomes one space, so an array of 0
            // and 2 reads as "0 2" whatever its brackets or spacing.
            assertEquals("selected indices on the field", "0 2", fruits.cosGetField(PDAFChoiceField.DK_I).toString().replaceAll("[^0-9]+", " ").trim());
            for (Object oo : fruits.getAnnotations()) {
                // The value lives on the field dictionary, and its kid widget must not carry its
                // own /V.
                assertTrue("no value on the field's widget", ((PDAnnotation) oo).cosGetField(PDAcroFormField.DK_V).isNull());
            }
            for (Object oo : form.getField("color").getAnnotations()) {
                PDAnnotation kid = (PDAnnotation) oo;
                // The kid whose appearance states include Blue must show Blue, and the other kid
                // must show Off.
                assertEquals(kid.getAppearanceStates().contains(COSName.constant("Blue")) ? "Blue" : "Off", kid.getAppearanceState().stringValue());
            }
        } finally {
            saved.close();
            // The frame is disposed on the event thread, as it was shown there.
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    /**
     * Page rendering leaves out the fields the scene shows as Swing widgets, and only those: a
     * signature field keeps its page-drawn appearance, other annotations are not affected.
     */
    public void testPageRenderingLeavesFieldsToWidgets() throws Exception {
        File file = new File(getWorkDir(), "form.pdf");
        writeForm(file);
        PDDocument doc = PDDocument.createFromLocator(new FileLocator(file));
        try {
            PDPage page = doc.getPageTree().getFirstPage();
            int fields = 0;
            for (Object oo : page.getAnnotations()) {
                PDWidgetAnnotation widget = (PDWidgetAnnotation) oo;
                boolean sig = widget.getAcroFormField().getLogicalRoot().isTypeSig();
                // A field is expected to have a provider exactly when it is not a signature, and
                // the field name labels any failure.
                assertEquals(widget.getAcroFormField().getLogicalRoot().getLocalName(), !sig, PageScene.annotationHasProvider(widget));
                fields++;
            }
            // Nine widget annotations, since the radio group contributes two.
            assertEquals(9, fields);
            // A plain text annotation, which is not a form field, must not be handed to a widget.
            assertFalse(PageScene.annotationHasProvider((PDAnnotation) de.intarsys.pdf.pd.PDTextAnnotation.META.createNew()));
        } finally {
            doc.close();
        }
    }

    /** An unchecked check box shows on the page: its widget draws the box in the /MK border colour. */
    public void testUncheckedCheckBoxShows() throws Exception {
        TempTools.setTempDir(getWorkDir()); // not the shared folder, as in testFillSaveReopen
        File file = new File(getWorkDir(), "box.pdf");
        writeForm(file);
        LocalFileSystem fs = new LocalFileSystem();
        fs.setRootDirectory(getWorkDir());
        PDFDataObject pdf = (PDFDataObject) DataObject.find(fs.findResource(file.getName()));
        SwingUtilities.invokeAndWait(() -> {
            assertTrue(pdf.initialize());
            // The scene is never put in a frame, and the check box widget is made directly by
            // addNode.
            PageScene scene = new PageScene(pdf, null);
            PDPage page = pdf.getPage(1).getPage();
            PDAnnotation agree = page.getFirstAnnotation();
            // Walks the page's annotations until it reaches the one whose field is named agree,
            // which writeForm always adds.
            while (!"agree".equals(((PDWidgetAnnotation) agree).getAcroFormField().getLocalName())) {
                agree = page.getNextAnnotation(agree);
            }
            CheckBoxAnnot box = (CheckBoxAnnot) scene.addNode(new BaseAnnotationNode(page, agree));
            // The check box was saved unchecked by writeForm.
            assertFalse(box.isSelected());
            BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
            // An unshown component has no layout, so it is sized by hand before painting.
            box.getComponent().setSize(20, 20);
            box.getComponent().paint(image.getGraphics());
            // Pixel (0,10) lies halfway down the left edge, where the black /MK border from
            // writeForm is drawn.
            assertEquals("the box's left edge", Color.BLACK.getRGB(), image.getRGB(0, 10));
            scene.close();
        });
    }

    /**
     * One page with a text field, a multi-line text field, a check box (black /MK border), a radio
     * group of two buttons, a combo box, a multi-select list box whose widget is a kid of the field (export
     * values a, b, c), a push button and a signature field, each with a label.
     */
    static void writeForm(File file) throws Exception {
        PDDocument doc = PDDocument.createNew();
        PDPage page = (PDPage) PDPage.META.createNew();
        // 612 by 792 points is US Letter.
        page.setMediaBox(new CDSRectangle(0, 0, 612, 792));
        doc.addPageNode(page);
        PDAcroForm form = (PDAcroForm) PDAcroForm.META.createNew();
        doc.setAcroForm(form);
        PDFont font = PDFontType1.createNew(PDFontType1.FONT_Helvetica);
        CSCreator creator = CSCreator.createNew(page);
        creator.textBegin();
        // Helvetica at 12 points, so each label is drawn as single-byte ISO-8859-1 text below.
        creator.textSetFont(null, font, 12);
        String[] labels = {"Name", "Notes", "Agree", "Colour: red / blue", "City", "Fruits", "Send", "Signature"};
        // Runs parallel to labels, and each value is the bottom y of the field it labels, so
        // Name's label at 724 sits 4 points above the name field's bottom edge at 720.
        float[] ys = {720, 640, 600, 560, 520, 440, 400, 340};
        for (int ii = 0; ii < labels.length; ii++) {
            creator.textLineMoveTo(40, ys[ii] + 4);
            byte[] bytes = labels[ii].getBytes("ISO-8859-1");
            creator.textShow(bytes, 0, bytes.length);
        }
        creator.textEnd();
        creator.close();

        PDTextFieldAnnotation name = PDTextFieldAnnotation.createNew(form);
        add(page, name, "name", 180, 720, 220, 20);
        PDTextFieldAnnotation notes = PDTextFieldAnnotation.createNew(form);
        add(page, notes, "notes", 180, 640, 220, 60);
        // Called after add, because the field already exists from createNew and setMultiLine acts
        // on it.
        notes.setMultiLine(true);
        PDCheckBoxAnnotation agree = PDCheckBoxAnnotation.createNew(form);
        add(page, agree, "agree", 180, 600, 16, 16);
        // A black border colour gives testUncheckedCheckBoxShows a known pixel colour to check.
        agree.setBorderColor(new float[]{0, 0, 0});
        agree.setChecked(false);
        for (String value : new String[]{"Red", "Blue"}) {
            PDRadioButtonAnnotation radio = PDRadioButtonAnnotation.createNew(form);
            // Two 16 by 16 buttons at y 560, red at x 180 and blue at x 210.
            radio.setRectangle(new CDSRectangle(value.equals("Red") ? 180 : 210, 560, value.equals("Red") ? 196 : 226, 576));
            page.addAnnotation(radio);
            // Both buttons get the same group, so the saved form has one field named color with
            // two widgets.
            radio.setGroup("color");
            radio.setValue(value);
            // Red starts checked, so the test's click on Blue changes the value to Blue.
            radio.setChecked(value.equals("Red"));
        }
        PDComboBoxAnnotation city = PDComboBoxAnnotation.createNew(form);
        add(page, city, "city", 180, 520, 120, 20);
        city.setOptions(new String[]{"Paris", "Rome", "Oslo"});
        // Paris is the initial choice, which the test replaces with Rome.
        city.setValue("Paris");

        // The list box is built by hand so that its widget is a separate kid dictionary of the
        // field, which the no-/V-on-the-widget check relies on.
        PDAFChoiceField fruits = (PDAFChoiceField) PDAFChoiceField.META.createNew();
        fruits.setLocalName("fruits");
        fruits.getFieldFlags().setMultiSelect(true);
        // Display texts and export values pair up by position: Apple with a, Banana with b, Cherry
        // with c.
        fruits.setOptions(new String[]{"Apple", "Banana", "Cherry"}, new String[]{"a", "b", "c"});
        form.addField(fruits);
        fruits.setDefaultAppearanceFont(font);
        PDWidgetAnnotation fruitsWidget = (PDWidgetAnnotation) PDWidgetAnnotation.META.createNew();
        fruitsWidget.setRectangle(new CDSRectangle(180, 440, 300, 500));
        // The widget is attached to the field before it is placed on the page.
        fruits.addAnnotation(fruitsWidget);
        page.addAnnotation(fruitsWidget);

        PDSubmitButtonAnnotation send = PDSubmitButtonAnnotation.createNew(form);
        add(page, send, "send", 180, 400, 80, 24);
        send.setNormalCaption("Send");

        PDWidgetAnnotation sig = (PDWidgetAnnotation) PDWidgetAnnotation.META.createNew();
        // /FT Sig is written on a plain widget dictionary, and the field reached through
        // getAcroFormField is then named and added to the form.
        sig.cosSetField(PDAcroFormField.DK_FT, PDAcroFormField.CN_FT_Sig.copyShallow());
        sig.setRectangle(new CDSRectangle(180, 320, 380, 370));
        sig.getAcroFormField().setLocalName("sig");
        form.addField(sig.getAcroFormField());
        page.addAnnotation(sig);

        // Saves to the given file and closes the document, so callers reopen it from disk.
        doc.save(new FileLocator(file), null);
        doc.close();
    }

    private static void add(PDPage page, PDGaldalixWidgetAnnotation widget, String name, float x, float y, float w, float h) {
        // Converts origin and size to corners, so name at 180, 720 with size 220 by 20 spans
        // 180,720 to 400,740.
        widget.setRectangle(new CDSRectangle(x, y, x + w, y + h));
        widget.setLocalName(name);
        page.addAnnotation(widget);
    }
}
