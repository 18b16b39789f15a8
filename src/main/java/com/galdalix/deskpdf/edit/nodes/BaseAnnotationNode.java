/*
 * Wraps one PDF annotation in a NetBeans node and exposes its rectangle, colors, text, contents,
 * link destination, stamp image and font as bean-style getters and setters for a property sheet.
 * Most setters read the old value, write the new one into the annotation through
 * PDGaldalixAppearanceTools, clear the stored appearance and fire a property change under a short
 * key. Text color, font size and font family share one cached default-appearance object. It is
 * read in the constructor and created lazily on the first write that needs it. Several setters
 * also overwrite public static defaults that every node shares, and font lookups share a lazily
 * loaded list of installed font family names.
 */
package com.galdalix.deskpdf.edit.nodes;

import com.galdalix.deskpdf.edit.properties.FontAlias;

import de.intarsys.pdf.cds.CDSRectangle;
import de.intarsys.pdf.cos.COSArray;
import de.intarsys.pdf.pd.AnnotationFlags;
import de.intarsys.pdf.pd.FontType;
import de.intarsys.pdf.pd.PDAction;
import de.intarsys.pdf.pd.PDActionGoTo;
import de.intarsys.pdf.pd.PDActionURI;
import de.intarsys.pdf.pd.PDAnnotation;
import de.intarsys.pdf.pd.PDDestination;
import de.intarsys.pdf.pd.PDGaldalixAppearanceTools;
import de.intarsys.pdf.pd.PDGaldalixStampAnnotation;
import de.intarsys.pdf.pd.PDDocument;
import de.intarsys.pdf.pd.PDExplicitDestination;
import de.intarsys.pdf.pd.PDLinkAnnotation;
import de.intarsys.pdf.pd.PDMarkupAnnotation;
import de.intarsys.pdf.pd.PDPage;
import de.intarsys.pdf.pd.PDStampAnnotation;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Sheet;

/**
 * This node represents an annotation.
 *
 */
public class BaseAnnotationNode extends AbstractNode {

    /**
     * The wrapped annotation; every getter and setter below reads or writes it directly.
     */
    private PDAnnotation annot;
    /**
     * Integer copy of the annotation rectangle, rebuilt only by initRect, so rectangle changes
     * made on the annotation outside setRect are not reflected here.
     */
    private Rectangle annotRect;

    /**
     * The page is only asserted non-null and is not stored. defaultAppearance must be assigned
     * before fontFamilyIndex, because getFontFamilyName reads it and otherwise falls back to
     * "SansSerif".
     */
    public BaseAnnotationNode(PDPage pdPage, PDAnnotation pdAnnot) {
        super(Children.LEAF);

        assert pdPage != null : "annotation page is null";
        annot = pdAnnot;

        // Cached annotation attributes.
        initRect(pdAnnot.getNormalizedRectangle());
        defaultAppearance = PDGaldalixAppearanceTools.annotGetDefaultAppearance(pdAnnot);
        fontFamilyIndex = FontType.findMatchingFontFamily(getFontFamilyName());
    }

    /**
     * Takes the page from the annotation itself and delegates to the two-argument constructor.
     */
    public BaseAnnotationNode(PDAnnotation pdAnnot) {
         this(pdAnnot.getPage(), pdAnnot);
    }

    public PDAnnotation getAnnotation() {
        return annot;
    }

    /**
     * The x value is the lower-left X, and the y value is the upper-right Y, which is the top edge
     * in PDF space where Y grows upward. Width and height are the corner differences, and the
     * casts truncate. Example: corners (10.7, 20) and (110.2, 70.9) give x=10, y=70,
     * width=(int)99.5=99 and height=(int)50.9=50.
     */
    private void initRect(CDSRectangle rect) {
        annotRect = new Rectangle(
            (int) rect.getLowerLeftX(),
            (int) rect.getUpperRightY(),
            (int) (rect.getUpperRightX() - rect.getLowerLeftX()),
            (int) (rect.getUpperRightY() - rect.getLowerLeftY()));
    }

    /**
     * Keeps the cache and the annotation in step, then fires with a null name so listeners refresh
     * all property sets at once.
     */
    public synchronized void setRect(CDSRectangle rect) {
        initRect(rect);
        annot.setRectangle(rect);
        PDGaldalixAppearanceTools.annotClearAppearance(annot);
        firePropertySetsChange(null, this.getPropertySets());
    }

    /**
     * Returns the cached Rectangle itself, so a caller that mutates it changes this node's cached
     * geometry.
     */
    public Rectangle getRect() {
        return annotRect;
    }

    public int getWidth() {
        return annotRect.width;
    }

    public int getHeight() {
        return annotRect.height;
    }

    public Point getLocation() {
        return annotRect.getLocation();
    }

    public int getX() {
        return annotRect.x;
    }

    public int getY() {
        return annotRect.y;
    }

    /*
    * ********************************************************
    * PROPERTIES
    * ********************************************************
    */

    public List<Sheet.Set> getMyPropertySheet() {
        // Returns the live list of extra sets, not a copy.
        return propertySheetExt;
    }

    /*
     * #################################################### Border Width
     * ####################################################
     */
    public float getBorderWidth() {
        return PDGaldalixAppearanceTools.annotGetBorderWidth(annot);
    }

    /**
     * The old width is read before the write so the event carries the previous value.
     */
    public synchronized void setBorderWidth(Float width) {
        Float oldWidth = getBorderWidth();
        PDGaldalixAppearanceTools.annotSetBorderWidth(annot, width);
        PDGaldalixAppearanceTools.annotClearAppearance(annot);
        this.firePropertyChange("brdrwdth", oldWidth, width);
    }

    /*
     * #################################################### Pen Color
     * ####################################################
     */
    public static String[] colorArrayNames = {"Transparent", "Red", "Pink", "Orange", "Yellow", "Green", "Magenta", "Cyan", "Blue", "White", "Light Gray", "Gray", "Black", "Custom"};
    /**
     * Filled by the static block below with 0..13, one index per entry of colorArrayNames.
     */
    public static int[] colorArrayIndices = new int[colorArrayNames.length];
    static {
        for (int ii=0; ii<colorArrayIndices.length; ii++) {
            colorArrayIndices[ii] = ii;
        }
    }
    /**
     * Parallel to colorArrayNames. Index 0 is null for Transparent, and the trailing Custom entry
     * is magenta, the same value as index 6.
     */
    public static Color[] colorArrayColors = new Color[]{null, Color.red, Color.pink, Color.orange, Color.yellow, Color.green, Color.magenta, Color.cyan, Color.blue, Color.white, Color.lightGray, Color.gray, Color.black, Color.magenta};

    /**
     * A null color maps to 0 (Transparent). Otherwise the loop stops at the first equal entry, so
     * magenta always yields 6 and never 13. A color matching nothing runs ii to 14, which is
     * decremented to 13 (Custom). Color.equals compares RGBA, so a color that differs only in
     * alpha also counts as Custom.
     */
    public Integer getColorIndex() {
        Color color = PDGaldalixAppearanceTools.annotGetColor(annot);
        int ii = 0;
        if (color != null) {
            for (; ii<colorArrayColors.length && !color.equals(colorArrayColors[ii]); ii++) {}
            if (ii == colorArrayColors.length) { // Custom case
                ii--;
            }
        }
        return ii;
    }

    /**
     * Index 0 passes null to setColor, and 13 passes magenta. An index outside 0..13 throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setColorIndex(Integer ii) {
        setColor(colorArrayColors[ii]);
    }

    /**
     * Maps an absent color to fully transparent white, so callers always get a non-null Color.
     */
    public Color getColor() {
        Color result = PDGaldalixAppearanceTools.annotGetColor(annot);
        if (result == null) {
            return TRANSPARENT_COLOR;
        }
        return result;
    }

    public static final Color TRANSPARENT_COLOR = new Color(255, 255, 255, 0);

    /**
     * The old value comes from getColor, so an absent color is reported as TRANSPARENT_COLOR. The
     * new color, null included, also becomes the static DEFAULT_COLOR shared by all nodes.
     */
    public synchronized void setColor(Color newColor) {
        Color oldColor = getColor();
        PDGaldalixAppearanceTools.annotSetColor(annot, newColor);
        PDGaldalixAppearanceTools.annotClearAppearance(annot);
        DEFAULT_COLOR = newColor;

        this.firePropertyChange("clr", oldColor, newColor);
    }

    /*
     * #################################################### Text Color
     * ####################################################
     */
    public static String[] colorArray2Names = {"", "Red", "Pink", "Orange", "Yellow", "Green", "Magenta", "Cyan", "Blue", "White", "Light Gray", "Gray", "Black", "Custom"};
    /**
     * Filled by the static block below with one index per entry of colorArray2Names.
     */
    public static int[] colorArray2Indices = new int[colorArray2Names.length];
    static {
        for (int ii=0; ii<colorArray2Indices.length; ii++) {
            colorArray2Indices[ii] = ii;
        }
    }
    /**
     * Parallel to colorArray2Names. Black appears at index 0, whose name is empty, and again at 12
     * (Black).
     */
    public static Color[] colorArray2Colors = new Color[]{Color.black, Color.red, Color.pink, Color.orange, Color.yellow, Color.green, Color.magenta, Color.cyan, Color.blue, Color.white, Color.lightGray, Color.gray, Color.black, Color.magenta};

    /**
     * Reads from the cached default appearance rather than the annotation. Black matches index 0
     * before 12, and a missing appearance or color also gives 0.
     */
    public Integer getNonStrokeColorIndex() {
        Color color = defaultAppearance != null ? defaultAppearance.getNonStrokeColor() : null;
        int ii = 0;
        if (color != null) {
            for (; ii<colorArray2Colors.length && !color.equals(colorArray2Colors[ii]); ii++) {}
            if (ii == colorArray2Colors.length) { // Custom case
                ii--;
            }
        }
        return ii;
    }

    /**
     * The index picks from colorArray2Colors, so 0 and 12 both set black and 13 sets magenta.
     */
    public void setNonStrokeColorIndex(Integer ii) {
        setNonStrokeColor(colorArray2Colors[ii]);
    }

    /**
     * Defaults to black when there is no default appearance or it holds no fill color.
     */
    public Color getNonStrokeColor() {
        Color result = defaultAppearance != null ? defaultAppearance.getNonStrokeColor() : null;
        if (result == null) {
            result = Color.black;
        }
        return result;
    }

    public static Color DEFAULT_COLOR = Color.BLACK;
    public static Color DEFAULT_NON_STROKE_COLOR = Color.black;

    /**
     * Creates the default appearance on first use, changes its fill color, writes it back to the
     * annotation and records the color as the static default for all nodes.
     */
    public synchronized void setNonStrokeColor(Color newColor) {
        Color oldColor = getNonStrokeColor();
        if (defaultAppearance == null) {
            defaultAppearance = PDGaldalixAppearanceTools.annotCreateDefaultAppearance(annot);
        }
        defaultAppearance.setNonStrokeColor(newColor);
        PDGaldalixAppearanceTools.annotSetDefaultAppearance(annot, defaultAppearance);
        PDGaldalixAppearanceTools.annotClearAppearance(annot);
        DEFAULT_NON_STROKE_COLOR = newColor;

        this.firePropertyChange("nnstrkclr", oldColor, newColor);
    }

    /*
     * #################################################### Text
     * ####################################################
     */
    public String getText() {
        // Only markup annotations carry this text. All other annotations report "".
        if (annot.isMarkupAnnotation()) {
            return ((PDMarkupAnnotation) annot).getText();
        } else {
            return "";
        }
    }

    /**
     * The event fires even for non-markup annotations, where the text is not stored, and the
     * appearance is not cleared here.
     */
    public synchronized void setText(String text) {
        String oldText = getText();
        if (annot.isMarkupAnnotation()) {
            ((PDMarkupAnnotation) annot).setText(text);
        }
        this.firePropertyChange("txt", oldText, text);
    }

    /*
     * #################################################### Content
     * ####################################################
     */
    public String getContents() {
        return annot.getContents();
    }

    /**
     * Does nothing when the contents are unchanged. Objects.equals treats two nulls as equal.
     */
    public synchronized void setContents(String contents) {
        String oldContents = getContents();
        if (!Objects.equals(oldContents, contents)) {
            annot.setContents(contents);
            PDGaldalixAppearanceTools.annotClearAppearance(annot);

            this.firePropertyChange("cntnts", oldContents, contents);
        }
    }

    /*
     * #################################################### Destination Type
     * ####################################################
     */
    public static final int PDF_PAGE_DEST = 0;
    public static final int WEB_PAGE_DEST = 1;
    /**
     * -1 means no type has been chosen yet. The value is held only in this node and is not derived
     * from the annotation's action.
     */
    Integer destinationType = -1;

    public Integer getDestinationType() {
        return destinationType;
    }

    /**
     * The first call from -1 only records the type, with no action rewrite and no event. Later
     * switches replace the action with a GoTo to page 1 for PDF_PAGE_DEST, or with a fixed URL for
     * any other value. A null type throws NullPointerException.
     */
    public void setDestinationType(Integer type) {

        if (!type.equals(destinationType)) {

            Integer oldDestinationType = destinationType;

            if (type.equals(PDF_PAGE_DEST)) {

                if (destinationType != -1) {
                    setDestinationPageNumber(1);
                }

            } else {

                if (destinationType != -1) {
                    setDestinationURL("http://links.example");
                }
            }

            destinationType = type;

            if (oldDestinationType != -1) {
                this.firePropertyChange("dsttyp", oldDestinationType, destinationType);
            }
        }
    }

    /*
     * #################################################### Destination Page
     * Number ####################################################
     */
    private int destinationPageNumber(PDDocument pdDocument, PDDestination destination) {
        PDExplicitDestination expDest = destination.getResolvedDestination(pdDocument);
        if (expDest != null && expDest.getPage(pdDocument) != null) {
            return expDest.getPage(pdDocument).getNodeIndex() + 1;
        }
        return -1;
    }

    /**
     * Checks a link's direct destination first and then a GoTo action, so when both resolve, the
     * action's page wins. A result of 0 means no resolvable page.
     */
    public int getDestinationPageNumber() {
        int result = 0;
        PDDocument document = annot.getDoc();
        if (annot instanceof PDLinkAnnotation) {
            if (((PDLinkAnnotation) annot).getDestination() != null) {
                int pageNumber = destinationPageNumber(document, ((PDLinkAnnotation) annot).getDestination());
                if (pageNumber != -1) {
                    result = pageNumber;
                }
            }
        }
        if (annot.getAction() != null) {
            PDAction action = annot.getAction();
            if (action instanceof PDActionGoTo) {
                if (((PDActionGoTo) action).getDestination() != null) {
                    int pageNumber = destinationPageNumber(document, ((PDActionGoTo) action).getDestination());
                    if (pageNumber != -1) {
                        result = pageNumber;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Numbers outside 1..page count are ignored silently. A link's direct destination is cleared
     * so that only the new GoTo action points anywhere. Example: 3 builds the array [page at index
     * 2, /Fit].
     */
    public synchronized void setDestinationPageNumber(Integer newPageNumber) {
        if (0 < newPageNumber && newPageNumber <= annot.getDoc().getPageTree().getCount()) {
            Integer oldPageNumber = getDestinationPageNumber();
            if (annot instanceof PDLinkAnnotation) {
                ((PDLinkAnnotation) annot).setDestination(null);
            }
            PDActionGoTo action = (PDActionGoTo) PDActionGoTo.META.createNew();
            COSArray destination = COSArray.create(2);
            destination.add(0, annot.getDoc().getPageTree().getPageAt(newPageNumber - 1).cosGetObject());
            destination.add(1, PDExplicitDestination.CN_DISPLAY_MODE_Fit);
            action.cosGetDict().put(PDActionGoTo.DK_D, destination);
            annot.setAction(action);
            // The action is always replaced, but the event fires only when the page number
            // actually changes.
            if (oldPageNumber.intValue() != newPageNumber.intValue()) {
                this.firePropertyChange("dstntnpgnmbr", oldPageNumber, newPageNumber);
            }
        }
    }

    /*
     * #################################################### Destination URL
     * ####################################################
     */
    public String getDestinationURL() {
        String result = "";
        if (annot.getAction() != null) {
            PDAction action = annot.getAction();
            if (action instanceof PDActionURI) {
                String uri = ((PDActionURI) action).getURI();
                if (uri != null) {
                    result = uri;
                }
            }
        }
        return result;
    }

    /**
     * Any direct link destination is dropped and the action is always replaced with a new URI
     * action. oldUrl is never null, so the comparison is safe even when newUrl is null.
     */
    public synchronized void setDestinationURL(String newUrl) {
        String oldUrl = getDestinationURL();
        if (annot instanceof PDLinkAnnotation) {
            ((PDLinkAnnotation) annot).setDestination(null);
        }
        annot.setAction(PDActionURI.createNew(newUrl));
        if (!oldUrl.equals(newUrl)) {
            this.firePropertyChange("dstntnrl", oldUrl, newUrl);
        }
    }

    /*
     * #################################################### Border Color
     * ####################################################
     */

    private PDGaldalixAppearanceTools.DefaultAppearance defaultAppearance;

    /**
     * The border color may depend on the cached default appearance, which can still be null here.
     */
    public Color getBorderColor() {
        return PDGaldalixAppearanceTools.annotGetBorderColor(annot, defaultAppearance);
    }

    /*
     * #################################################### Background Color
     * ####################################################
     */
    public Color getBackgroundColor() {
        return PDGaldalixAppearanceTools.annotGetBackgroundColor(annot);
    }

    /*
     * #################################################### Image Path
     * ####################################################
     */
    File imagePath;

    /**
     * Holds only the last path set through this node; it starts null and is not read back from the
     * annotation.
     */
    public File getImagePath() {
        return imagePath;
    }

    /**
     * Null and the same absolute path are ignored, and only stamp annotations take an image.
     * Galdalix stamps receive the file name and parent directory, and plain stamps receive the
     * name and absolute path. Because the two flag bits are distinct, their sum equals their
     * union, so an annotation whose flags are exactly invisible plus hidden is switched to
     * print-only. On IOException the path is not recorded and no event fires.
     */
    public void setImagePath(File imagePath) {
        if (imagePath == null) {
            return;
        }

        if (this.imagePath == null || !imagePath.getAbsolutePath().equals(this.imagePath.getAbsolutePath())) {

            File oldImagePath = this.imagePath;

            if (annot instanceof PDStampAnnotation) {
                try {
                    if (annot instanceof PDGaldalixStampAnnotation) {
                        ((PDGaldalixStampAnnotation) annot).setImage(imagePath.getName(), imagePath.getParent());
                    } else {
                        PDGaldalixStampAnnotation.setAppearanceImage((PDStampAnnotation) annot, imagePath.getName(), imagePath.getAbsolutePath(), null, null);
                    }

                    if (annot.basicGetFlags() == AnnotationFlags.Bit_Invisible + AnnotationFlags.Bit_Hidden) {
                        annot.basicSetFlags(AnnotationFlags.Bit_Print);
                    }

                    this.imagePath = imagePath;
                    this.firePropertyChange("path", oldImagePath, imagePath);

                } catch (IOException e) {
                }
            }
        }
    }

    /*
     * #################################################### Font Size
     * ####################################################
     */

    public static Float DEFAULT_FONT_SIZE = 11f;
    
    /**
     * Without a default appearance, this returns the static default, which the last setFontSize on
     * any node has overwritten.
     */
    public Float getFontSize() {
        if (defaultAppearance != null) {
            return defaultAppearance.fontSize;
        } else {
            return DEFAULT_FONT_SIZE;
        }
    }

    /**
     * Creates the default appearance if needed, stores the size there and in the annotation, and
     * makes it the shared static default.
     */
    public synchronized void setFontSize(Float newFontSize) {
        Float oldFontSize = getFontSize();
        if (defaultAppearance == null) {
            defaultAppearance = PDGaldalixAppearanceTools.annotCreateDefaultAppearance(annot);
        }
        defaultAppearance.fontSize = newFontSize;
        PDGaldalixAppearanceTools.annotSetDefaultAppearance(annot, defaultAppearance);
        PDGaldalixAppearanceTools.annotClearAppearance(annot);
        DEFAULT_FONT_SIZE = newFontSize;

        this.firePropertyChange("fntsz", oldFontSize, newFontSize);
    }

    /*
     * #################################################### Font Family
     * ####################################################
     */
    public static final String[] fontArrayNames = {"Helvetica", "Times", "Courier", "Custom"};
    /**
     * Parallel to fontArrayNames; the positions are the values passed to createComponentFont as
     * family indices.
     */
    public static final int[] fontArrayIndices = {0, 1, 2, 3};

    /**
     * Set in the constructor from FontType.findMatchingFontFamily on the appearance's family name,
     * and afterwards only by setFontFamilyIndex.
     */
    private Integer fontFamilyIndex = 0;

    public static Integer DEFAULT_FONT_FAMILY_INDEX = 0;

    public Integer getFontFamilyIndex() {
        return fontFamilyIndex;
    }

    /**
     * The appearance is created first because annotSetFont receives it together with the new
     * index.
     */
    public synchronized void setFontFamilyIndex(Integer newFontIndex) {
        Integer oldFontIndex = getFontFamilyIndex();
        if (defaultAppearance == null) {
            defaultAppearance = PDGaldalixAppearanceTools.annotCreateDefaultAppearance(annot);
        }
        fontFamilyIndex = newFontIndex;
        PDGaldalixAppearanceTools.annotSetFont(annot, defaultAppearance, newFontIndex, null);
        PDGaldalixAppearanceTools.annotClearAppearance(annot);
        DEFAULT_FONT_FAMILY_INDEX = newFontIndex;

        this.firePropertyChange("fntfmly", oldFontIndex, newFontIndex);
    }

    /**
     * A missing appearance and a null or empty family name both yield "SansSerif".
     */
    public String getFontFamilyName() {
        String result = null;
        if (defaultAppearance != null) {
            result = defaultAppearance.getFontFamilyName();
        }
        if (result == null || result.isEmpty()) {
            result = "SansSerif";
        }
        return result;
    }

    /**
     * Combines this node's family index, family name and size into a screen font through the
     * static overload.
     */
    public Font createComponentFont() {
        int ii = getFontFamilyIndex();
        String nn = getFontFamilyName();
        float ss = getFontSize();
        return createComponentFont(ii, nn, ss);
    }

    /**
     * For each known family, candidate installed names are tried in order and the first one
     * present wins. For example, Times tries seven names ending with the logical "Serif". CUSTOM
     * looks up the given name exactly. The font is built at 12 points and then derived to 1.7
     * times the PDF size, so 11 becomes 18.7.
     */
    public static Font createComponentFont(int fontFamilyIndex, String fontFamilyName, float fontSize) {
        // Font index: 0-Helvetica, 1-Times Roman, 2-Courier, 3-Custom
        int fontNameIndex = 0;
        if (fontFamilyIndex == FontType.HELVETICA) { // Helvetica
            fontNameIndex = findAvailableFontFamilyNameIndex("Helvetica");
            if (fontNameIndex == -1) {
                fontNameIndex = findAvailableFontFamilyNameIndex("Arial");
            }
            if (fontNameIndex == -1) {
                fontNameIndex = findAvailableFontFamilyNameIndex("SansSerif");
            }
        } else if (fontFamilyIndex == FontType.TIMES) { // Times Roman
            fontNameIndex = findAvailableFontFamilyNameIndex("Times");
            if (fontNameIndex == -1) {
                fontNameIndex = findAvailableFontFamilyNameIndex("Times Roman");
            }
            if (fontNameIndex == -1) {
                fontNameIndex = findAvailableFontFamilyNameIndex("Times-Roman");
            }
            if (fontNameIndex == -1) {
                fontNameIndex = findAvailableFontFamilyNameIndex("TimesRoman");
            }
            if (fontNameIndex == -1) {
                fontNameIndex = findAvailableFontFamilyNameIndex("Times New Roman");
            }
            if (fontNameIndex == -1) {
                fontNameIndex = findAvailableFontFamilyNameIndex("TimesNewRoman");
            }
            if (fontNameIndex == -1) {
                fontNameIndex = findAvailableFontFamilyNameIndex("Serif");
            }
        } else if (fontFamilyIndex == FontType.COURIER) { // Courier
            fontNameIndex = findAvailableFontFamilyNameIndex("Courier");
            if (fontNameIndex == -1) {
                fontNameIndex = findAvailableFontFamilyNameIndex("Courier New");
            }
            if (fontNameIndex == -1) {
                fontNameIndex = findAvailableFontFamilyNameIndex("CourierNew");
            }
            if (fontNameIndex == -1) {
                fontNameIndex = findAvailableFontFamilyNameIndex("Monospaced");
            }
        } else if (fontFamilyIndex == FontType.CUSTOM) { // Custom
            fontNameIndex = findAvailableFontFamilyNameIndex(fontFamilyName);
        }
        // Used when no candidate family is installed.
        String fontName = "SansSerif";
        if (fontNameIndex != -1) {
            fontName = availableFontFamilyNames[fontNameIndex];
        }
        
        // 0.85 * 2.0 = 1.7; the base size of 12 passed to the constructor is replaced by
        // deriveFont.
        return new Font(fontName, Font.PLAIN, 12).deriveFont(0.85f * fontSize * 2.0f);
    }

    /**
     * Built once and cached statically, with one alias per entry of fontArrayNames at PDF size 12
     * (screen size 20.4). The "Custom" entry looks for a family literally named "Custom" and
     * otherwise falls back to SansSerif.
     */
    public static FontAlias[] getFontAliases() {
        if (fontAliases == null) {
            List<FontAlias> aliases = new ArrayList<FontAlias>();
            for (int ii = 0; ii < fontArrayNames.length; ii++) {
                Font f = BaseAnnotationNode.createComponentFont(fontArrayIndices[ii], fontArrayNames[ii], 12);
                aliases.add(new FontAlias(fontArrayNames[ii], f));
            }
            fontAliases = aliases.toArray(new FontAlias[0]);
        }
        return fontAliases;
    }

    /**
     * Lazily filled by getFontAliases and reused on later calls.
     */
    private static FontAlias[] fontAliases = null;
    /**
     * Loaded once from the local graphics environment on the first lookup and reused afterwards.
     */
    private static String[] availableFontFamilyNames = null;

    /**
     * Exact, case-sensitive match against the installed family names. Returns the array index, or
     * -1 if there is no match.
     */
    private static int findAvailableFontFamilyNameIndex(String name) {
        if (availableFontFamilyNames == null) {
            availableFontFamilyNames = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        }
        for (int ii = 0; ii < availableFontFamilyNames.length; ii++) {
            if (availableFontFamilyNames[ii].equals(name)) {
                return ii;
            }
        }
        return -1;
    }

    /*
     * #################################################### Property Sheet
     * ####################################################
     */
    private LinkedList<Sheet.Set> propertySheetExt = new LinkedList<Sheet.Set>();

    /**
     * Sets are kept in insertion order and copied into the sheet by createSheet.
     */
    public void addPropertySheetSet(Sheet.Set ss) {
        propertySheetExt.add(ss);
    }

    @Override
    protected Sheet createSheet() {
        // Starts from the default sheet and adds each extra set. Only sets already added when this
        // runs are included.
        Sheet ss = super.createSheet();
        for (Sheet.Set sss : propertySheetExt) {
            ss.put(sss);
        }
        return ss;
    }
}
