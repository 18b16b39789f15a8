/*
 * Implements a command-line tool that either writes annotations and form fields described by an
 * XML file into a copy of a PDF (`put`) or reads a PDF's annotations back out as XML (`get`).
 * `main` parses the options, stores the template paths and ids in static fields, and runs the
 * chosen action under a 60-second limit. In `put`, each XML element is matched to an existing
 * annotation or a new one, built by the `create*` method chosen by its `type` attribute, and then
 * given its rectangle, colours, border and rotation. After all elements are processed, the
 * annotations are reordered by tab index, deletions and an optional watermark are applied, and the
 * document is saved. In `get`, each page's annotations are classified back into the same type
 * names, and their rectangles are converted into the top-left-origin space that `put` reads. The
 * two directions share the coordinate helpers, so `put` and `get` must change together.
 */
package com.galdalix.pdf;

import com.galdalix.ThreadManager;
import com.galdalix.awt.util.ColorConverter;
import com.github.jaiimageio.impl.common.SimpleCMYKColorSpace;

import de.intarsys.pdf.cds.CDSRectangle;
import de.intarsys.pdf.content.CSContent;
import de.intarsys.pdf.content.common.CSCreator;
import de.intarsys.pdf.cos.COSArray;
import de.intarsys.pdf.cos.COSName;
import de.intarsys.pdf.cos.COSObject;
import de.intarsys.pdf.crypt.COSSecurityException;
import de.intarsys.pdf.crypt.PasswordProvider;
import de.intarsys.pdf.font.PDFont;
import de.intarsys.pdf.font.PDFontType1;
import de.intarsys.pdf.parser.COSLoadError;
import de.intarsys.pdf.pd.IStylableAnnotation;
import de.intarsys.pdf.pd.PDAFButtonField;
import de.intarsys.pdf.pd.PDAFChoiceField;
import de.intarsys.pdf.pd.PDAFSignatureField;
import de.intarsys.pdf.pd.PDAFTextField;
import de.intarsys.pdf.pd.PDAcroForm;
import de.intarsys.pdf.pd.PDAcroFormField;
import de.intarsys.pdf.pd.PDAction;
import de.intarsys.pdf.pd.PDActionJavaScript;
import de.intarsys.pdf.pd.PDActionSubmitForm;
import de.intarsys.pdf.pd.PDActionURI;
import de.intarsys.pdf.pd.PDAnnotation;
import de.intarsys.pdf.pd.PDBorderStyle;
import de.intarsys.pdf.pd.PDCheckBoxAnnotation;
import de.intarsys.pdf.pd.PDChoiceAnnotation;
import de.intarsys.pdf.pd.PDComboBoxAnnotation;
import de.intarsys.pdf.pd.PDDestination;
import de.intarsys.pdf.pd.PDDocQSignatureAnnotation1;
import de.intarsys.pdf.pd.PDDocQSignatureAnnotation2;
import de.intarsys.pdf.pd.PDDocQSignatureAnnotation4;
import de.intarsys.pdf.pd.PDGaldalixFreeTextAnnotation;
import de.intarsys.pdf.pd.PDGaldalixLineAnnotation;
import de.intarsys.pdf.pd.PDGaldalixShapeAnnotation;
import de.intarsys.pdf.pd.PDGaldalixStampAnnotation;
import de.intarsys.pdf.pd.PDDocument;
import de.intarsys.pdf.pd.PDExplicitDestination;
import de.intarsys.pdf.pd.PDExtGState;
import de.intarsys.pdf.pd.PDForm;
import de.intarsys.pdf.pd.PDFreeTextAnnotation;
import de.intarsys.pdf.pd.PDHighlightAnnotation;
import de.intarsys.pdf.pd.PDLinkAnnotation;
import de.intarsys.pdf.pd.PDListBoxAnnotation;
import de.intarsys.pdf.pd.PDMarkupAnnotation;
import de.intarsys.pdf.pd.PDMediaClip;
import de.intarsys.pdf.pd.PDPage;
import de.intarsys.pdf.pd.PDPopupAnnotation;
import de.intarsys.pdf.pd.PDRadioButtonAnnotation;
import de.intarsys.pdf.pd.PDResources;
import de.intarsys.pdf.pd.PDSignatureAnnotation;
import de.intarsys.pdf.pd.PDStampAnnotation;
import de.intarsys.pdf.pd.PDSubmitButtonAnnotation;
import de.intarsys.pdf.pd.PDTextAnnotation;
import de.intarsys.pdf.pd.PDTextFieldAnnotation;
import de.intarsys.pdf.pd.PDTextMarkupAnnotation;
import de.intarsys.pdf.pd.PDWidgetAnnotation;
import de.intarsys.pdf.pd.PackageAccess;
import de.intarsys.tools.authenticate.IPasswordProvider;
import de.intarsys.tools.locator.FileLocator;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.Vector;
import java.util.concurrent.TimeoutException;

import net.n3.nanoxml.GaldalixXMLBuilder;
import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.IXMLReader;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLElement;
import net.n3.nanoxml.XMLException;
import net.n3.nanoxml.XMLParserFactory;
import net.n3.nanoxml.XMLWriter;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Holds no instance state: every member is static, so `main`, `put`, `get` and the factories
 * communicate through the static path and id fields, which must be set before `put` runs.
 */
public class AnnotationManager {
	// command line parser options
	private static final String ACTION = "action";
	private static final String PDF_IN = "pdfIn";
	private static final String PDF_OUT = "pdfOut";
	private static final String XML_PATH = "xmlPath";
	private static final String STAMP_ICON_PATH = "stampIconPath";
	private static final String META_IMAGE_PATH = "metaImagePath";
	private static final String INVALID_META_IMAGE_PATH = "invalidMetaImagePath";
	private static final String INVALID_IMAGE_PATH = "invalidImagePath";
	private static final String SIGNED_IMAGE_PATH = "signedImagePath";
	private static final String WATERMARK_PATH = "watermarkPath";
	private static final String USER_PASSWORD = "userPassword";
	private static final String OWNER_PASSWORD = "ownerPassword";
	private static final String WATERMARK = "watermark";
	private static final String SHARED_FILE = "sharedFile";

	// encapsulates command line parsing
	private static CommandLine cmd = null;
	public static Hashtable<Integer, Integer> objectToPage = new Hashtable<Integer, Integer>();
	private static Options options = null;

	private static String pageProtocolPrefix = "page://";
	public static Hashtable<Integer, Integer> pageToObject = new Hashtable<Integer, Integer>();
	public static Hashtable<String, PDAFButtonField> radioGroups = new Hashtable<String, PDAFButtonField>();
	/**
	 * Directory against which stamp and signature user images are resolved. `put` sets it to the
	 * input PDF's folder; `get` sets it to the output XML's folder (or the input PDF's) and writes
	 * extracted stamp images there.
	 */
	private static String rootPath;

	/**
	 * A single MD5 digest created on first use and reused by every `md5` call, which resets it
	 * before each digest.
	 */
	private static MessageDigest algorithm;

	static {
		// Every option takes exactly one argument value; the descriptions here are what
		// `printUsage` prints.
		options = new Options();
		options.addOption(ACTION, true, "The action to perform [put|get]");
		options.addOption(PDF_IN, true, "Input pdf file");
		options.addOption(PDF_OUT, true, "Output pdf file, defaults to STDOUT");
		options.addOption(XML_PATH, true, "The source xml for annotation put or the output xml path for get. Defaults to STDOUT when performing action get.");
		options.addOption(STAMP_ICON_PATH, true,
				"The directory in-which to locate presentation images corresponding predefined stamp icons.");
		options.addOption(INVALID_META_IMAGE_PATH, true, "The pdf file that defines the appearance of invalid meta info");
		options.addOption(META_IMAGE_PATH, true, "The pdf file that defines the appearance of valid meta info");
		options.addOption(INVALID_IMAGE_PATH, true, "The pdf file that defines the appearance of invalid signable fields.");
		options.addOption(SIGNED_IMAGE_PATH, true, "The pdf file that defines the appearance of signed signable fields.");
		options.addOption(SHARED_FILE, true, "The shared file id of the current document, for debugging purposes only.");
		options.addOption(USER_PASSWORD, true, "User password");
		options.addOption(OWNER_PASSWORD, true, "Owner password");
		options.addOption(WATERMARK, true, "Watermark text");
		options.addOption(WATERMARK_PATH, true, "The pdf file that defines the appearance of the watermark");
	}

	/**
	 * Creates the digest only on the first call and returns the same instance afterwards.
	 */
	private static MessageDigest getAlgorithm() throws NoSuchAlgorithmException {
		if (algorithm == null) {
			algorithm = MessageDigest.getInstance("MD5");
		}
		return algorithm;

	}

	/**
	 * Follows the pattern shared by the `create*` methods: a null or COS-null object means a
	 * brand-new annotation (form widgets are created against the document's AcroForm), while an
	 * existing object is wrapped so that the update edits it in place. The default stroke is
	 * written back into the XML element because `put` reads `stroke` after creation to set the
	 * border width.
	 */
	private static PDAnnotation createCheckBox(PDDocument document, IXMLElement xnod, COSObject object) throws Exception {
		PDCheckBoxAnnotation widget;
		if (object == null || object.isNull()) {
			widget = PDCheckBoxAnnotation.createNew(getAcroForm(document));
		} else {
			widget = new PDCheckBoxAnnotation(object);
		}
		widget.setLocalName(getFieldName(xnod));
		widget.setChecked(truthy(xnod.getAttribute("value", "false")));
		if (!xnod.hasAttribute("stroke")) {
			xnod.setAttribute("stroke", "2.0");
		}
		return widget;
	}

	/**
	 * The options attribute is split on commas and any surrounding whitespace, so "A , B,C"
	 * becomes the three options A, B and C; without the attribute, a three-entry default list is
	 * used. The font size is derived from the page height by `getAbsoluteFontSize`.
	 */
	private static PDAnnotation createComboBox(PDDocument document, IXMLElement xnod, COSObject object) throws Exception {
		PDChoiceAnnotation widget;
		if (object == null || object.isNull()) {
			widget = PDComboBoxAnnotation.createNew(getAcroForm(document));
		} else {
			widget = new PDComboBoxAnnotation(object);
		}

		widget.setLocalName(getFieldName(xnod));
		widget.setOptions(xnod.getAttribute("options", "Option 1, Option 2, Option3").split("\\s*,\\s*"));
		widget.setValue(xnod.getAttribute("value", ""));
		widget.setFontSize(getAbsoluteFontSize(document, xnod));
		return widget;
	}

	/**
	 * Each "<br>" in the text becomes a carriage return, and one trailing return is dropped, so
	 * "a<br>b<br>" is stored as "a\rb"; `get` turns the returns back into "<br>".
	 */
	private static PDAnnotation createFreeText(PDDocument document, IXMLElement xnod, COSObject object) throws Exception {
		PDGaldalixFreeTextAnnotation annotation;
		if (object == null || object.isNull()) {
			annotation = (PDGaldalixFreeTextAnnotation) PDGaldalixFreeTextAnnotation.META.createNew();
		} else {
			annotation = new PDGaldalixFreeTextAnnotation(object);
		}
		String contentText = xnod.getAttribute("text", "").replaceAll("<br>", "\r");
		if (contentText.endsWith("\r")) {
			contentText = contentText.substring(0, contentText.length() - 1);
		}
		annotation.setContents(contentText);

		// Courier is the family used when the element gives none.
		annotation.setFontFamily(xnod.getAttribute("fontFamily", "Courier"));
		annotation.setFontSize(getAbsoluteFontSize(document, xnod));
		return annotation;
	}

	/**
	 * A new text field is created on every call, even when an existing widget is reused. It is
	 * added to the AcroForm, given the widget, and carries the name and value; the widget is
	 * flagged hidden, so the value travels with the form without being shown.
	 */
	private static PDAnnotation createHidden(PDDocument document, IXMLElement xnod, COSObject object) throws Exception {
		PDAnnotation annotation;
		if (object == null || object.isNull()) {
			annotation = (PDWidgetAnnotation) PDWidgetAnnotation.META.createNew();
		} else {
			annotation = new PDTextFieldAnnotation(object);
		}
		PDAFTextField field = (PDAFTextField) PDAFTextField.META.createNew();
		getAcroForm(document).addField(field);
		field.addAnnotation((PDWidgetAnnotation) annotation);
		field.setLocalName(getFieldName(xnod));
		field.setValueString(xnod.getAttribute("value", ""));
		((PDWidgetAnnotation) annotation).setHidden(true);
		return annotation;
	}

	/**
	 * Draws a line diagonally across the element's box: converts the box from desk space to PDF
	 * space, then uses its top-left and bottom-right corners as the line's end points. Start and
	 * end styles are null when the attributes are absent.
	 */
	private static PDAnnotation createLine(PDDocument document, IXMLElement xnod, COSObject object) {
		PDGaldalixLineAnnotation annotation;
		if (object == null || object.isNull()) {
			annotation = (PDGaldalixLineAnnotation) PDGaldalixLineAnnotation.META.createNew();
		} else {
			annotation = new PDGaldalixLineAnnotation(object);
		}
		// Clears any existing Rect entry before the line coordinates are set; `put` assigns the
		// rectangle again after this method returns.
		annotation.setFieldObject(PDAnnotation.DK_Rect, null);

		CDSRectangle rectangle = getRectangle(xnod);
		// The XML page number is 1-based, so page 1 maps to index 0 of the page tree.
		PDPage page = document.getPageTree().getPageAt(xnod.getAttribute("page", 1) - 1);
		space_deskpathToPdf(page.getCropBox().toRectangle(), page.getRotate(), rectangle);

		// move line starting point (the left point, 1st and 2nd entry) up to the top-left point of the bounding box.
		// move line ending point (the right point, 3rd and 4th entry) down to the bottom-right point of the bounding box.
		annotation.setLineCoordinates(new float[] { rectangle.getLowerLeftX(), rectangle.getUpperRightY(), rectangle.getUpperRightX(),
				rectangle.getLowerLeftY() });

		annotation.setStartType(xnod.getAttribute("lineStartType", null));
		annotation.setEndType(xnod.getAttribute("lineEndType", null));
		return annotation;
	}

	/**
	 * Directory of the predefined stamp images, taken from the `stampIconPath` option; null when
	 * the option is not given.
	 */
	private static String stampIconPath;
	private static String invalidImagePath;
	/**
	 * Template PDF for the watermark mark; the option replaces this default only when it is given.
	 */
	private static String watermarkPath = "c:/watermark.pdf";
	private static String signedImagePath;
	/**
	 * Templates for the meta-information appearance of signatures. Like `watermarkPath`, these
	 * defaults stay in effect unless `main` receives the matching option.
	 */
	private static String invalidMetaImagePath = "../signature_metadata_invalid.pdf";
	private static String metaImagePath = "../signature_metadata.pdf";

	/**
	 * Id from the `sharedFile` option; it is printed with errors and stored on each signed
	 * signature widget.
	 */
	private static String sharedFileId;

	/**
	 * Read from the root XML element by `put`, then used by `createDocQSignable` and embedded in
	 * the document's opening JavaScript.
	 */
	private static String sealId;

	/**
	 * `quickStamp` names a predefined icon looked up under `stampIconPath`, and `userImage` names
	 * an image looked up under `rootPath`. Both are passed as null when the attribute is absent,
	 * and the stamp class decides what null means.
	 */
	private static PDAnnotation createStamp(PDDocument document, IXMLElement xnod, COSObject object) throws Exception {
		PDGaldalixStampAnnotation annotation;
		if (object == null || object.isNull()) {
			annotation = (PDGaldalixStampAnnotation) PDGaldalixStampAnnotation.META.createNew();
		} else {
			annotation = new PDGaldalixStampAnnotation(object);
		}

		annotation.setQuickStamp(xnod.getAttribute("quickStamp", null), stampIconPath);
		annotation.setImage(xnod.getAttribute("userImage", null), rootPath);

		return annotation;
	}

	/**
	 * Builds or wraps a media clip but returns null in every case. `put` calls it before the type
	 * dispatch, so the result is always replaced by the matching branch, or the loop ends at an
	 * unknown type before the null is used.
	 */
	private static PDAnnotation createMedia(PDDocument document, IXMLElement xnod, COSObject object) throws Exception {
		PDMediaClip annotation;
		if (object == null || object.isNull()) {
			annotation = (PDMediaClip) PDMediaClip.META.createNew();
		} else {
			annotation = new PDMediaClip(object);
		}

		return null;
	}

	private static PDAnnotation createHighlight(PDDocument document, IXMLElement xnod, COSObject object) throws Exception {
		PDHighlightAnnotation annotation;
		if (object == null || object.isNull()) {
			annotation = (PDHighlightAnnotation) PDHighlightAnnotation.META.createNew();
		} else {
			annotation = PackageAccess.newPDHighlightAnnotation(object);
		}
		// The colour is picked by a case-insensitive substring match, with green checked first.
		// "Light Green" gives pure green, "dark red" gives pure red, and anything else (including
		// no attribute) gives yellow. `put` may later replace this colour with `textColor`.
		String acolor = xnod.getAttribute("backgroundColor", "");
		if (acolor.toLowerCase().indexOf("green") != -1) {
			annotation.setColor(new float[] { 0, 1, 0 });
		} else if (acolor.toLowerCase().indexOf("red") != -1) {
			annotation.setColor(new float[] { 1, 0, 0 });
		} else {
			annotation.setColor(new float[] { 1, 1, 0 });
		}
		return annotation;
	}

	/**
	 * An absent target leaves the link without a destination or action.
	 */
	private static PDAnnotation createLink(PDDocument document, IXMLElement xnod, COSObject object) throws Exception {
		PDLinkAnnotation annotation;
		if (object == null || object.isNull()) {
			annotation = (PDLinkAnnotation) PDLinkAnnotation.META.createNew();
		} else {
			annotation = PackageAccess.newPDLinkAnnotation(object);
		}
		String target = xnod.getAttribute("target", null);

		if (target == null) {
			return annotation;
		}
		if (target.startsWith(pageProtocolPrefix)) {
			PDExplicitDestination destination = (PDExplicitDestination) PDExplicitDestination.META.createNew();
			int destinationPageNumber = Integer.parseInt(target.substring(pageProtocolPrefix.length(), target.length()));
			PDPage page = document.getPageTree().getPageAt(destinationPageNumber - 1);

			destination.setPage(page);
			destination.setDisplayMode(PDExplicitDestination.CN_DISPLAY_MODE_XYZ);

			annotation.setDestination(destination);
		} else {
			PDActionURI action = PDActionURI.createNew(target);
			annotation.setAction(action);
		}

		return annotation;
	}

	/**
	 * Mirrors `createComboBox`: comma-separated options, a value and a page-relative font size.
	 * Only the widget class and the default option list differ.
	 */
	private static PDAnnotation createListBox(PDDocument document, IXMLElement xnod, COSObject object) throws Exception {
		PDListBoxAnnotation widget;
		if (object == null || object.isNull()) {
			widget = PDListBoxAnnotation.createNew(getAcroForm(document));
		} else {
			widget = new PDListBoxAnnotation(object);
		}
		widget.setLocalName(getFieldName(xnod));
		widget.setOptions(xnod.getAttribute("options", "Option 1, Option 2, Option 3").split("\\s*,\\s*"));
		widget.setValue(xnod.getAttribute("value", ""));
		widget.setFontSize(getAbsoluteFontSize(document, xnod));
		return widget;
	}

	/**
	 * Ovals and rectangles share one shape class and differ only in the PDF subtype. `get` uses
	 * that subtype (Circle or Square) to report "oval" or "rect".
	 */
	private static PDAnnotation createOval(PDDocument document, IXMLElement xnod, COSObject object) throws Exception {
		PDGaldalixShapeAnnotation shapeAnnotation;
		if (object == null || object.isNull()) {
			shapeAnnotation = (PDGaldalixShapeAnnotation) PDGaldalixShapeAnnotation.META.createNew();
		} else {
			shapeAnnotation = new PDGaldalixShapeAnnotation(object);
		}
		shapeAnnotation.cosSetSubtype(PDMarkupAnnotation.CN_Subtype_Circle);
		return shapeAnnotation;
	}

	/**
	 * The group name comes from `getFieldName`, so the `group` attribute is used when `fieldName`
	 * is absent. The value defaults to the literal "value", and the checked state to false.
	 */
	private static PDAnnotation createRadio(PDDocument document, IXMLElement xnod, COSObject object) throws Exception {
		PDRadioButtonAnnotation fieldWidget;
		if (object == null || object.isNull()) {
			fieldWidget = PDRadioButtonAnnotation.createNew(getAcroForm(document));
		} else {
			fieldWidget = new PDRadioButtonAnnotation(object);
		}
		CDSRectangle rectangle = getRectangle(xnod);
		// Stroke is the smaller of the width and one twentieth of the height; for a 100 by 40 box
		// that is min(100, 2) = 2, written back as "2.0" for `put` to read.
		xnod.setAttribute("stroke", Math.min(rectangle.getWidth(), rectangle.getHeight() / 20.0f) + "");
		// Assigns the widget's form before the group is set, since `setGroup` is the call that
		// ties the widget to a named radio field.
		fieldWidget.form = getAcroForm(document);
		fieldWidget.setGroup(getFieldName(xnod));
		fieldWidget.setValue(xnod.getAttribute("value", "value"));
		fieldWidget.setChecked(truthy(xnod.getAttribute("checked", "false")));
		return fieldWidget;
	}

	private static PDAnnotation createRectangle(PDDocument document, IXMLElement xnod, COSObject object) throws Exception {
		PDGaldalixShapeAnnotation shapeAnnotation;
		if (object == null || object.isNull()) {
			shapeAnnotation = (PDGaldalixShapeAnnotation) PDGaldalixShapeAnnotation.META.createNew();
		} else {
			shapeAnnotation = new PDGaldalixShapeAnnotation(object);
		}
		shapeAnnotation.cosSetSubtype(PDMarkupAnnotation.CN_Subtype_Square);
		return shapeAnnotation;
	}

	/**
	 * Builds a signed signature widget, named by `signatureId` or "Unsigned". Its sign time and
	 * meta text come from the `signedtime` (milliseconds since the epoch) and signer attributes.
	 * Four appearance forms are fetched as named resources shared across the document, so later
	 * signatures reuse the ones the first one loaded. A template that cannot be opened gives a
	 * null appearance.
	 */
	private static PDAnnotation createDocQSignable(PDDocument document, IXMLElement xnod, COSObject object) throws Exception {
		PDDocQSignatureAnnotation4 widget;
		if (object == null || object.isNull()) {
			widget = PDDocQSignatureAnnotation4.createNew(getAcroForm(document));
		} else {
			widget = new PDDocQSignatureAnnotation4(object);
		}

		widget.setLocalName(xnod.getAttribute("signatureId", "Unsigned"));
		Date signedDate = new Date(Long.valueOf(xnod.getAttribute("signedtime", "0")));
		// The date is formatted in GMT with the default locale's month abbreviations; a missing
		// `signedtime` formats the epoch itself.
		SimpleDateFormat dt = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z");
		dt.setTimeZone(new SimpleTimeZone(0, "GMT"));
		widget.setSignTime(dt.format(signedDate));

		// The meta text has four newline-separated lines (date, user id, user, full name). Missing
		// attributes become empty strings, so the lines are still present.
		String metaInfo = "Signed Date: " + (dt.format(signedDate)) + "\n" + "User ID: " + xnod.getAttribute("signedby", "")
				+ "\n" + "Signed User: " + xnod.getAttribute("signerUser", "") + "\n" + "Signed Full Name: "
				+ xnod.getAttribute("signerFirstName", "") + " " + xnod.getAttribute("signerLastName", "");

		widget.setMetaInfo(metaInfo);

		widget.setSharedFileId(sharedFileId);
		widget.setSealId(sealId);

		widget.setImage(xnod.getAttribute("userImage", null), rootPath);

		widget.setValidAppearance(aquireResource(document, signedImagePath, "docqsigned"));
		widget.setInvalidAppearance(aquireResource(document, invalidImagePath, "docqinvalid"));
		widget.setValidMetaAppearance(aquireResource(document, metaImagePath, "docqmeta"));
		widget.setInvalidMetaAppearance(aquireResource(document, invalidMetaImagePath, "docqinvalidmeta"));

		widget.setValid(truthy(xnod.getAttribute("valid", "false")));
		return widget;
	}

	/**
	 * Used for signature fields not yet signed. The first page of the template PDF at
	 * `signedImagePath` is copied into a form used as the unsigned appearance, and the template is
	 * closed in the `finally` block whether or not the copy succeeds.
	 */
	private static PDAnnotation createSignable(PDDocument document, IXMLElement xnod, COSObject object) throws Exception {
		PDDocQSignatureAnnotation2 widget;
		if (object == null || object.isNull()) {
			widget = PDDocQSignatureAnnotation2.createNew(getAcroForm(document));
		} else {
			widget = new PDDocQSignatureAnnotation2(object);
		}

		widget.setLocalName(getFieldName(xnod));
		PDDocument template = PDDocument.createFromLocator(new FileLocator(signedImagePath));
		try {
			widget.setUnsignedAppearance(createFormFromPage(template.getPageTree().getFirstPage()));
		} finally {
			closeQuietly(template);
		}

		return widget;
	}

	/**
	 * Each "<br>" is removed from the caption rather than turned into a line break, because a
	 * button caption is a single line.
	 */
	private static PDAnnotation createSubmit(PDDocument document, IXMLElement xnod, COSObject object) throws Exception {
		PDSubmitButtonAnnotation widget;
		if (object == null || object.isNull()) {
			widget = PDSubmitButtonAnnotation.createNew(getAcroForm(document));
		} else {
			widget = new PDSubmitButtonAnnotation(object);
		}

		String caption = xnod.getAttribute("text", "Submit");
		caption = caption.replaceAll("<br>", "");
		widget.setLocalName(getFieldName(xnod));
		widget.setNormalCaption(caption);

		try {
			widget.setTarget(new URL(xnod.getAttribute("target", null)));
		} catch (MalformedURLException e) {
			// a missing or invalid target leaves the button without one
		}

		return widget;
	}

	/**
	 * The same text goes into both the plain Contents and the RC entry. The Open flag makes the
	 * note's popup show open when the page is displayed.
	 */
	private static PDAnnotation createText(PDDocument document, IXMLElement xnod, COSObject object) throws Exception {
		PDTextAnnotation annotation;
		if (object == null || object.isNull()) {
			annotation = (PDTextAnnotation) PDTextAnnotation.META.createNew();
		} else {
			annotation = PackageAccess.newPDTextAnnotation(object);
		}
		// Same "<br>" handling as `createFreeText`: breaks become carriage returns, and one
		// trailing return is dropped.
		String contentText = xnod.getAttribute("text", "").replaceAll("<br>", "\r");
		if (contentText.endsWith("\r")) {
			contentText = contentText.substring(0, contentText.length() - 1);
		}
		annotation.setContents(contentText);
		annotation.setFieldString(PDTextAnnotation.DK_RC, contentText);
		annotation.setFieldBoolean(PDPopupAnnotation.DK_Open, true);
		return annotation;
	}

	/**
	 * `multiline` accepts any value `truthy` recognises, so "1" and "on" also enable multi-line
	 * input.
	 */
	private static PDAnnotation createTextfield(PDDocument document, IXMLElement xnod, COSObject object) throws Exception {
		PDTextFieldAnnotation fieldWidget;
		if (object == null || object.isNull()) {
			fieldWidget = PDTextFieldAnnotation.createNew(getAcroForm(document));
		} else {
			fieldWidget = new PDTextFieldAnnotation(object);
		}
		fieldWidget.setLocalName(getFieldName(xnod));
		String valueString = xnod.getAttribute("value", "");
		fieldWidget.setValueString(valueString);
		fieldWidget.setFontSize(getAbsoluteFontSize(document, xnod));
		fieldWidget.setMultiLine(truthy(xnod.getAttribute("multiline", "false")));
		return fieldWidget;
	}

	/**
	 * Turns a template page into a form XObject. The page's resources are deep-copied so the form
	 * keeps none of the template document's objects after that document is closed. The form's
	 * bounding box is a copy of the page's crop box.
	 */
	private static PDForm createFormFromPage(PDPage page) {
		PDForm form = (PDForm) PDForm.META.createNew();
		CSContent content = page.getContentStream();
		if (page.getResources() != null) {
			COSObject cosResourcesCopy = page.getResources().cosGetObject().copyDeep();
			PDResources pdResourcesCopy = (PDResources) PDResources.META.createFromCos(cosResourcesCopy);
			form.setResources(pdResourcesCopy);
		}
		form.setBytes(content.toByteArray());
		form.setBoundingBox(page.getCropBox().copy());

		return form;
	}

	/**
	 * Returns the form stored under `resourceName` in the first page's XObject resources, creating
	 * it from the first page of the template PDF on the first request. This cache lets repeated
	 * calls, such as one per signature or one per watermarked page, share a single form. Returns
	 * null when the template cannot be opened.
	 */
	private static PDForm aquireResource(PDDocument document, String templatePath, String resourceName) {
		// first try to get the form from the resources of the first page
		PDForm form;
		PDResources pageResources = document.getPageTree().getFirstPage().getResources();
		if (pageResources == null) {
			// a first page without resources gets an empty set to hold the form
			pageResources = (PDResources) PDResources.META.createNew();
			document.getPageTree().getFirstPage().setResources(pageResources);
		}
		// `COSName.constant` gives the same name each time, so a later call (or a later run of
		// `put` on the saved output) finds the form registered here.
		form = (PDForm) pageResources.getXObjectResource(COSName.constant(resourceName));
		if (form == null) {
			// convert the first page of the template pdf to a form and put it into the document as a resource
			form = (PDForm) PDForm.META.createNew();
			PDDocument template;
			PDPage page = null;
			try {
				template = PDDocument.createFromLocator(new FileLocator(templatePath));
				page = template.getPageTree().getFirstPage();
			} catch (Exception e) {
				return null;
			}
			if (page.getResources() != null) {
				COSObject cosResourcesCopy = page.getResources().cosGetObject().copyDeep();
				PDResources pdResourcesCopy = (PDResources) PDResources.META.createFromCos(cosResourcesCopy);
				form.setResources(pdResourcesCopy);
			}
			CSContent content = page.getContentStream();
			form.setBytes(content.toByteArray());
			form.setBoundingBox(page.getCropBox().copy());
			// Closing the template is safe here because its resources were deep-copied and its
			// content bytes were already taken into the form.
			closeQuietly(template);
			// The form is registered on the first page only, but it is returned to every caller,
			// so other pages draw it by reference.
			pageResources.addXObjectResource(COSName.constant(resourceName), form);
		}
		return form;
	}

	/**
	 * Swallows any failure on close; every caller has already copied what it needs from the
	 * document.
	 */
	private static void closeQuietly(PDDocument document) {
		try {
			document.close();
		} catch (Exception e) {
			// the template content has already been copied
		}
	}

	/**
	 * Creates the AcroForm on demand, so the widget factories and `put` can rely on a non-null
	 * form.
	 */
	private static PDAcroForm getAcroForm(PDDocument document) {
		PDAcroForm acroForm = document.getAcroForm();
		if (acroForm == null) {
			acroForm = document.createAcroForm();
		}
		return acroForm;
	}

	/**
	 * Converts the XML's page-relative font size to points. The attribute is a percentage of the
	 * page height scaled by 100, and the result is multiplied by 0.83333. With the default
	 * 151.5151515 and a 792-point page: 792 × 151.5151515 / 10000 = 12.0, then × 0.83333 ≈ 10.0
	 * points.
	 */
	private static float getAbsoluteFontSize(PDDocument document, IXMLElement xnod) {
		String relativeFontSizeString = xnod.getAttribute("fontSize", "151.5151515");

		float relativeFontSize = Float.parseFloat(relativeFontSizeString);

		// Uses the element's own 1-based page, so the same attribute gives different sizes on
		// pages with different crop heights.
		int pageNumber = xnod.getAttribute("page", 1) - 1;

		PDPage page = document.getPageTree().getPageAt(pageNumber);

		// The font size is given relative to the height of the page (as a percentage, scaled by 100).
		// The factor 0.83333 undoes the 1.2 scaling used in HTML rendering.
		float pageHeight = page.getCropBox().getHeight();

		float actualFontSize = (pageHeight * relativeFontSize / 100.0f / 100.0f) * 0.83333f;

		return actualFontSize;
	}

	private static Color getInnerColor(IXMLElement xnod) {
		return getColor(xnod, "backgroundColor");
	}

	private static Color getTextColor(IXMLElement xnod) {
		return getColor(xnod, "textColor");
	}

	private static Color getBorderColor(IXMLElement xnod) {
		return getColor(xnod, "borderColor");
	}

	/**
	 * Passes null to the converter when the attribute is absent; `put` applies a colour only when
	 * the result is non-null.
	 */
	private static Color getColor(IXMLElement xnod, String attr) {
		return ColorConverter.stringToColor(xnod.getAttribute(attr, null));
	}

	/**
	 * Picks the name by precedence: `fieldName`, then `group`, then `id`, and the literal
	 * "fieldName" when none is present.
	 */
	private static String getFieldName(IXMLElement xnod) {
		return xnod.getAttribute("fieldName", xnod.getAttribute("group", xnod.getAttribute("id", "fieldName")));
	}

	/**
	 * Reads the XML from a file when the path exists on disk; otherwise it treats the path as a
	 * class-path resource. The bytes are decoded with the platform default charset, and the stream
	 * is closed in every case.
	 */
	private static String getFileContentString(String pathToXML) throws FileNotFoundException, IOException {
		File xmlFile = new File(pathToXML);
		InputStream istr = (InputStream) (xmlFile.exists() ? new FileInputStream(xmlFile) : AnnotationManager.class.getResource(pathToXML)
				.getContent());
		try {
			return new String(IOUtils.toByteArray(istr));
		} finally {
			istr.close();
		}
	}

	/**
	 * Reads the box in desk space, where x and y are measured from the page's top-left corner and
	 * y grows downward. A missing `position` or `dimension` child gives 100 for each value, while
	 * a child with a missing attribute gives 0. Position 10,20 with size 50×30 yields corners
	 * (10,20) and (60,50); only the first child of each name is read.
	 */
	private static CDSRectangle getRectangle(IXMLElement xnod) {
		float x = 100;
		float y = 100;
		Vector<?> xnods = xnod.getChildrenNamed("position");
		if (xnods != null && xnods.size() > 0) {
			IXMLElement n = (IXMLElement) xnods.get(0);
			x = Float.parseFloat(n.getAttribute("x", "0"));
			y = Float.parseFloat(n.getAttribute("y", "0"));
		}

		float width = 100;
		float height = 100;
		xnods = xnod.getChildrenNamed("dimension");
		if (xnods != null && xnods.size() > 0) {
			IXMLElement n = (IXMLElement) xnods.get(0);
			width = Float.parseFloat(n.getAttribute("width", "0"));
			height = Float.parseFloat(n.getAttribute("height", "0"));
		}
		return new CDSRectangle(x, y, x + width, y + height);
	}

	/**
	 * Parses the whole XML string with the nanoxml default parser and the project's own builder,
	 * and returns the root element whose children `put` iterates.
	 */
	private static IXMLElement getRootElement(String xmlString) throws ClassNotFoundException, InstantiationException,
			IllegalAccessException, XMLException {
		IXMLParser parser = XMLParserFactory.createDefaultXMLParser();
		IXMLReader reader = StdXMLReader.stringReader(xmlString);
		parser.setReader(reader);
		parser.setBuilder(new GaldalixXMLBuilder());
		IXMLElement root = (IXMLElement) parser.parse();
		return root;
	}

	/**
	 * Both a missing and an empty `stroke` become "0", so the later `parseFloat` in `put` never
	 * sees an empty string.
	 */
	private static String getStrokeString(IXMLElement element) {
		String stroke = element.getAttribute("stroke", "0");
		// if the square is hidden or it does not have a border
		if (stroke.length() == 0) {
			stroke = "0";
		}
		return stroke;
	}

	/**
	 * Gets the PdfToDeskpathTransform for a rotate transform
	 */
	public static AffineTransform getUnrotatedPdfToRotatedDeskPathTransform(int rotation) {
		// Rotation is reduced modulo 360 before the sign flip. A page rotation of 90 becomes a
		// 270° counterclockwise turn. A negated rotation of -90 stays -90 after the modulo,
		// becomes 450 and turns 90° counterclockwise, the inverse of the first case.
		rotation %= 360;

		// AffineTransform rotates counterclockwise while the page rotation is clockwise
		rotation = 360 - rotation;
		AffineTransform rotateTransform = new AffineTransform();
		// The angle is converted from degrees to radians as a fraction of a full turn.
		rotateTransform.rotate((rotation / 360.0f) * 2 * Math.PI);
		return rotateTransform;
	}

	/**
	 * Entry point. It exits with status 1 on bad arguments, on a timeout, and whenever usage is
	 * printed. Other failures are only printed, and `main` then returns normally.
	 */
	public static void main(String[] args) {
		// create the parser
		CommandLineParser parser = new PosixParser();
		try {
			// parse the command line arguments
			cmd = parser.parse(options, args);
		} catch (ParseException exp) {
			// oops, something went wrong
			System.err.println("Error parsing arguments");
			exp.printStackTrace();
			// Ends the process so the time-limited block below never runs with a null `cmd`.
			System.exit(1);
		}
		final String[] argv = args;
		try {
			// The whole action runs inside a 60,000 ms limit; exceeding it reaches the
			// `TimeoutException` handler below.
			ThreadManager.runWithTimeLimit(new Runnable() {
				@Override
				public void run() {
					String action = cmd.getOptionValue(ACTION);
					try {
						// Copies the options into static fields before `put` or `get` runs,
						// because the `create*` methods read these fields rather than taking
						// parameters.
						stampIconPath = cmd.getOptionValue(STAMP_ICON_PATH);
						invalidImagePath = cmd.getOptionValue(INVALID_IMAGE_PATH);
						signedImagePath = cmd.getOptionValue(SIGNED_IMAGE_PATH);
						watermarkPath = cmd.getOptionValue(WATERMARK_PATH, watermarkPath);
						metaImagePath = cmd.getOptionValue(META_IMAGE_PATH, metaImagePath);
						invalidMetaImagePath = cmd.getOptionValue(INVALID_META_IMAGE_PATH, invalidMetaImagePath);
						sharedFileId = cmd.getOptionValue(SHARED_FILE);

						sharedFileId = cmd.getOptionValue(SHARED_FILE);

						// Both `action` and `pdfIn` are required. Because of this check, `action`
						// is non-null in the comparisons that follow.
						if (cmd.hasOption(ACTION) == false || cmd.hasOption(PDF_IN) == false) {
							printUsage();
						} else if (action.equals("get")) {
							get(cmd.getOptionValue(PDF_IN), cmd.getOptionValue(XML_PATH, null),
									cmd.getOptionValue(OWNER_PASSWORD, null), cmd.getOptionValue(USER_PASSWORD, ""));
						} else if (action.equals("put")) {
							// Unlike `get`, `put` has no standard-input fallback for its XML, so
							// the XML path is required.
							if (cmd.hasOption(XML_PATH) == false) {
								printUsage();
							} else {
								// The user password defaults to an empty string, so
								// `setupPasswords` installs a provider even when neither password
								// option is given.
								put(cmd.getOptionValue(PDF_IN), cmd.getOptionValue(PDF_OUT, null), cmd.getOptionValue(XML_PATH),
										cmd.getOptionValue(OWNER_PASSWORD, null), cmd.getOptionValue(USER_PASSWORD, ""),
										cmd.getOptionValue(WATERMARK));
							}
						} else {
							printUsage();
						}
					} catch (IOException e) {
						// An `IOException` caused by a security exception gets only its message
						// printed. The other branches print full stack traces.
						Throwable cause = e.getCause();
						if (cause instanceof COSSecurityException) {
							System.err.println("AnnotationManager error: " + Arrays.toString(maskPasswords(argv)));
							System.err.println(cause.getMessage());
						} else {
							// otherwise print the full error
							System.err.println("AnnotationManager error: " + Arrays.toString(maskPasswords(argv)));
							e.printStackTrace();
						}
					} catch (COSLoadError e) {
						System.err
								.println("AnnotationManager warning: document does not conform to the pdf specification. Either it is corrupt or it is not a pdf file: "
										+ Arrays.toString(maskPasswords(argv)));
						e.printStackTrace();
					} catch (Exception e) {
						printError(argv, e);
					}
				}
			}, 60000);
		} catch (TimeoutException e) {
			printError(argv, e);
			System.exit(1);
		} catch (Throwable e) {
			printError(argv, e);
		}
	}

	// hides the values of the password options so they do not end up in the error output
	private static String[] maskPasswords(String[] argv) {
		// Works on a copy, so the caller's array is untouched. The value after a `userPassword` or
		// `ownerPassword` option, with any leading dashes, becomes "***". For example, [-pdfIn,
		// a.pdf, -userPassword, x] becomes [-pdfIn, a.pdf, -userPassword, ***]. A password option
		// in last position has no value after it and is left as is.
		String[] masked = argv.clone();
		for (int i = 0; i + 1 < masked.length; i++) {
			String option = masked[i] == null ? "" : masked[i].replaceFirst("^-+", "");
			if (option.equals(USER_PASSWORD) || option.equals(OWNER_PASSWORD)) {
				masked[i + 1] = "***";
			}
		}
		return masked;
	}

	/**
	 * Prints the masked arguments, then the shared file id when one was given, then the stack
	 * trace.
	 */
	private static void printError(final String[] argv, Throwable e) {
		System.err.println("AnnotationManager error: " + Arrays.toString(maskPasswords(argv)));
		if (sharedFileId != null) {
			System.err.println("sharedFileId = " + sharedFileId);
		}
		e.printStackTrace();
	}

	/**
	 * Exits the process after printing, so the caller never continues past this call.
	 */
	private static void printUsage() {
		HelpFormatter formater = new HelpFormatter();
		formater.printHelp("java -cp \"ENTRIES\" com.galdalix.pdf.AnnotationManager ", options);
		System.exit(1);
	}

	/**
	 * Applies the XML to a copy of the input PDF and saves it to `outputPdfPath`, or streams it to
	 * standard output when that is null. Elements are processed in document order. Deletions, tab
	 * reordering and signature popups are deferred until every element has been seen.
	 */
	public static void put(String inputPdfPath, String outputPdfPath, String inputXmlPath, String ownerPassword,
			String userPassword, String watermark) throws Exception {
		// The password provider must be installed before the document is opened below.
		setupPasswords(ownerPassword, userPassword);
		// Deletions are collected and applied only after the loop. Removing an annotation
		// immediately would shift the positions that later elements' `annotationIndex` values
		// refer to.
		final class AnnotationDeletionRecord {
			PDPage page;
			PDAnnotation annotation;

			public AnnotationDeletionRecord(PDPage page, PDAnnotation annotation) {
				this.page = page;
				this.annotation = annotation;
			}
		}
		ArrayList<AnnotationDeletionRecord> annotationsToDelete = new ArrayList<AnnotationDeletionRecord>();
		// load the document and get it ready
		PDFontType1.FONT_ALIASES.put("Times", PDFontType1.FONT_Times_Roman);
		PDFontType1.FONT_ALIASES.put("Courier New", PDFontType1.FONT_Courier);

		// Without an output path the result is written to a temp file and then to standard output.
		File stdoutPdf = outputPdfPath == null ? File.createTempFile("annotations", ".pdf") : null;
		if (stdoutPdf != null) {
			outputPdfPath = stdoutPdf.getPath();
		}
		// The input file is copied and the copy is opened and saved in place, so the input PDF
		// itself is never written.
		FileUtils.copyFile(new File(inputPdfPath), new File(outputPdfPath));
		// Relative user-image names in the XML are resolved next to the input PDF.
		rootPath = new File(inputPdfPath).getParent();

		PDDocument document = PDDocument.createFromLocator(new FileLocator(outputPdfPath));
		String xmlString = getFileContentString(inputXmlPath);
		IXMLElement xnods = getRootElement(xmlString);
		// An empty seal id is used when the root element has no `sealId` attribute.
		sealId = xnods.getAttribute("sealId", "");

		// Pairs an annotation's COS object with its tab index for sorting. `compareTo` orders
		// larger tab indexes first: two pairs with indexes 3 and 1 compare so that 3 comes before
		// 1.
		final class Pair implements Comparable<Pair> {
			int tabIndex = -1;
			COSObject cosObject = null;

			public Pair(COSObject cosObject, int tabLevel) {
				this.cosObject = cosObject;
				this.tabIndex = tabLevel;
			}

			@Override
			public int compareTo(Pair that) {
				return that.tabIndex >= this.tabIndex ? (that.tabIndex != this.tabIndex ? 1 : 0) : -1;
			}
		}
		// Keyed by the XML's 1-based page number; only elements that carry a `tabIndex` are
		// entered.
		Hashtable<Integer, ArrayList<Pair>> pageTabLists = new Hashtable<Integer, ArrayList<Pair>>();

		PDAnnotation annotation;
		ArrayList<PDDocQSignatureAnnotation4> signatures = new ArrayList<PDDocQSignatureAnnotation4>();

		for (int i = 0; i < xnods.getChildrenCount(); i++) {
			IXMLElement xnod = xnods.getChildAtIndex(i);

			String nodeName = xnod.getName();
			// An element without a `type` attribute gets "none", which matches no branch below.
			String nodelittleName = xnod.getAttribute("type", "none");

			// we have three types to consider...
			// new reference - new annotation for existing page
			// remove reference - delete an existing annotation
			// update reference - update existing annotation
			if ((nodeName.equals("annotation") || nodeName.equals("field"))) {
				annotation = null;
				Integer annotationIndex = null;
				// A non-numeric `annotationIndex` makes `parseInt` throw, which aborts the whole
				// `put`.
				if (xnod.hasAttribute("annotationIndex")) {
					annotationIndex = Integer.parseInt(xnod.getAttribute("annotationIndex", null));
				}
				COSObject cosObject = null;
				// the page index from GaldaLix XML starts at 1 but is zero-based in the pdf.
				PDPage page = document.getPageTree().getPageAt(xnod.getAttribute("page", 1) - 1);
				if (page != null) {
					String id = xnod.getAttribute("id", "");

					// When the index is in range, the existing annotation is reused. Its COS
					// object is handed to the factory so that it is updated in place instead of
					// duplicated. An out-of-range index leaves `cosObject` null, so a new
					// annotation is created.
					if (annotationIndex != null) {
						// update reference
						List<PDAnnotation> annots = page.getAnnotations();
						if (annots != null && annots.size() > annotationIndex) {
							Object obj = annots.get(annotationIndex);
							if (obj != null && obj instanceof PDAnnotation) {
								// remove reference
								if (truthy(xnod.getAttribute("deleted", "false"))) {
									annotationsToDelete.add(new AnnotationDeletionRecord(page, (PDAnnotation) obj));
								}
								cosObject = ((PDAnnotation) obj).cosGetObject();
							}
						}
					} else if (id != null && id.length() == 32) {
						// reference to an existing annotation by its id
						List<PDAnnotation> annots = page.getAnnotations();
						if (annots != null) {
							for (PDAnnotation annot : annots) {
								if (id.equals(annot.getName()) || id.equals(annot.getFieldString(PDAcroFormField.DK_T, null))) {
									cosObject = annot.cosGetObject();
								}
							}
						}
					}

					// A deleted element builds nothing; it was recorded for removal above, when it
					// was found by index.
					if (truthy(xnod.getAttribute("deleted", "false")) == false) {
						// Ensures the AcroForm exists before any widget factory runs.
						getAcroForm(document);
						annotation = createMedia(document, xnod, cosObject);
						if (nodelittleName.equals("freetext")) {
							annotation = createFreeText(document, xnod, cosObject);
						} else if (nodelittleName.equals("text")) {
							annotation = createText(document, xnod, cosObject);
						} else if (nodelittleName.equals("link")) {
							annotation = createLink(document, xnod, cosObject);
						} else if (nodelittleName.equals("highlight")) {
							annotation = createHighlight(document, xnod, cosObject);
						} else if (nodelittleName.startsWith("rect")) {
							annotation = createRectangle(document, xnod, cosObject);
						} else if (nodelittleName.equals("oval") || nodelittleName.equals("circle")) {
							annotation = createOval(document, xnod, cosObject);
						} else if (nodelittleName.equals("line")) {
							annotation = createLine(document, xnod, cosObject);
						} else if (nodelittleName.equals("stamp")) {
							annotation = createStamp(document, xnod, cosObject);
						} else if (nodelittleName.equals("hidden")) {
							annotation = createHidden(document, xnod, cosObject);
						} else if (nodelittleName.equals("submit")) {
							annotation = createSubmit(document, xnod, cosObject);
						} else if (nodelittleName.equals("radio")) {
							// An empty `signedby` routes a signature to the unsigned factory; the
							// next branch handles signed ones.
							annotation = createRadio(document, xnod, cosObject);
						} else if (nodelittleName.equals("signable") && xnod.getAttribute("signedby", "").length() == 0) {
							// has not been signed yet
							annotation = createSignable(document, xnod, cosObject);
						} else if (nodelittleName.equals("signable")) {
							annotation = createDocQSignable(document, xnod, cosObject);
						} else if (nodelittleName.equals("checkbox")) {
							annotation = createCheckBox(document, xnod, cosObject);
						} else if (nodelittleName.equals("textfield")) {
							annotation = createTextfield(document, xnod, cosObject);
						} else if (nodelittleName.startsWith("combo")) {
							annotation = createComboBox(document, xnod, cosObject);
						} else if (nodelittleName.startsWith("list")) {
							annotation = createListBox(document, xnod, cosObject);
						} else {
							// an unknown type ends the processing of the remaining elements
							break;
						}
						// When the attribute is present, its value always wins over the 999
						// fallback. Pages are keyed by their 1-based number.
						if (xnod.hasAttribute("tabIndex")) {
							Integer pageNumber = (xnod.getAttribute("page", 1));
							if (pageTabLists.containsKey(pageNumber) == false) {
								pageTabLists.put(pageNumber, new ArrayList<Pair>());

							}
							ArrayList<Pair> tabPairs = pageTabLists.get(pageNumber);
							tabPairs.add(new Pair(annotation.cosGetObject(), xnod.getAttribute("tabIndex", 999)));
						}
						// Only new annotations are added to the page. A reused one is already in
						// the page's Annots array and would otherwise appear twice.
						if (cosObject == null) {
							document.getPageTree().getPageAt(xnod.getAttribute("page", 1) - 1).addAnnotation(annotation);
						}
						// The id is written as the annotation's name, which is how a later `put`
						// finds it through the 32-character id lookup; an element without `id`
						// gets an empty name.
						annotation.setName(id);

						// The rectangle is rebuilt from the XML and converted to PDF space for
						// every type, including lines, which already set their own coordinates.
						CDSRectangle rectangle = getRectangle(xnod);

						// the page index from GaldaLix XML starts at 1 but is zero-based in the pdf.
						page = document.getPageTree().getPageAt(xnod.getAttribute("page", 1) - 1);

						// annotations other than widgets do not rotate with the page
						if (!(annotation instanceof PDWidgetAnnotation)) {
							annotation.getFlags().setNoRotate(true);
						}

						space_deskpathToPdf(page.getCropBox().toRectangle(), page.getRotate(), rectangle);

						// The text colour is stored as the annotation's main colour (three
						// components from 0 to 1); for highlights it replaces the colour chosen
						// from `backgroundColor`.
						if (getTextColor(xnod) != null) {
							annotation.setColor(getTextColor(xnod).getColorComponents(new float[3]));
						}

						// An existing border style is reused so that its other settings survive an
						// update.
						PDBorderStyle border = annotation.getBorderStyle() == null ? (PDBorderStyle) PDBorderStyle.META.createNew() : annotation
								.getBorderStyle();

						String strokeString = getStrokeString(xnod);

						// A stroke that is not a number makes `parseFloat` throw and aborts the
						// run; a missing or empty stroke is "0" here.
						float stroke = Float.parseFloat(strokeString);

						// stylable annotations take the border color
						if (annotation instanceof IStylableAnnotation) {
							IStylableAnnotation stroker = (IStylableAnnotation) annotation;
							if (getBorderColor(xnod) != null) {
								stroker.setBorderColor(getBorderColor(xnod).getColorComponents(new float[3]));
							}

							// A zero stroke removes the border colour even when `borderColor` was
							// given.
							if (stroke == 0f) {
								// no stroke, no border
								stroker.setBorderColor(null);
							}
						}

						border.setWidth(stroke);
						annotation.setBorderStyle(border);
						annotation.setRectangle(rectangle);

						if (annotation instanceof PDHighlightAnnotation) {
							// The quad points list the box's four corners in the order top-left,
							// top-right, bottom-left, bottom-right. A box from (10,700) to
							// (60,730) gives 10,730, 60,730, 10,700, 60,700.
							float[] quadPoints = new float[] { rectangle.getLowerLeftX(), rectangle.getUpperRightY(),
									rectangle.getUpperRightX(), rectangle.getUpperRightY(), rectangle.getLowerLeftX(),
									rectangle.getLowerLeftY(), rectangle.getUpperRightX(), rectangle.getLowerLeftY() };
							((PDHighlightAnnotation) annotation).setQuadPoints(quadPoints);
						}

						// Printing stays enabled unless the `print` attribute is present and not
						// truthy.
						annotation.setPrint(truthy(xnod.getAttribute("print", "true")));
						if (annotation instanceof PDMarkupAnnotation) {
							PDMarkupAnnotation markupAnnotation = (PDMarkupAnnotation) annotation;

							if (getInnerColor(xnod) != null) {
								markupAnnotation.setInnerColor(getInnerColor(xnod).getColorComponents(new float[3]));
							}

							// Without a `subject` attribute, the lower-cased type name becomes the
							// subject, for example "highlight".
							markupAnnotation.setSubject(xnod.getAttribute("subject", nodelittleName.toString().toLowerCase()));

							// The author is written only when the annotation has no text yet, so
							// updating an existing annotation keeps its original author.
							if (StringUtils.isEmpty(markupAnnotation.getText())) {
								markupAnnotation.setText(xnod.getAttribute("author", ""));
							}
						}

						// An annotation that is both markup and stylable receives the same inner
						// colour through both interfaces.
						if (annotation instanceof IStylableAnnotation) {
							IStylableAnnotation markup = (IStylableAnnotation) annotation;
							if (getInnerColor(xnod) != null) {
								markup.setInnerColor(getInnerColor(xnod).getColorComponents(new float[3]));
							}
						}

						if (annotation instanceof PDDocQSignatureAnnotation4 && cosObject == null) {
							// the meta popups are inserted at the end, after the tab indexes have been sorted
							PDDocQSignatureAnnotation4 sig = (PDDocQSignatureAnnotation4) annotation;
							sig.createMetaPopup();
							signatures.add(sig);
						}
						// Worked case for rotation 90 with a widget 100 wide and 40 high: the
						// rectangle moves up by 40 and becomes 40 wide and 100 high. Rotations
						// other than 0, 90, 180 and 270 skip the move but still set the appearance
						// rotation.
						if (annotation instanceof PDWidgetAnnotation && page.getRotate() != 0) {
							// on rotated pages the widget rectangle is moved and its width and height are swapped
							float w = annotation.getRectangle().getWidth();
							float h = annotation.getRectangle().getHeight();
							if (page.getRotate() == 90) {
								// translate y by the height and swap width<>height
								annotation.getRectangle().move(0, h);
								annotation.getRectangle().setWidth(h);
								annotation.getRectangle().setHeight(w);
							} else if (page.getRotate() == 180) {
								// translate x and y by the widget width and height
								annotation.getRectangle().move(-w, h);
							} else if (page.getRotate() == 270) {
								// translate x by the height and y by the difference between height and width.
								annotation.getRectangle().move(-h, h - w);
								// swap rect
								annotation.getRectangle().setWidth(h);
								annotation.getRectangle().setHeight(w);
							}
							((PDWidgetAnnotation) annotation).getAppearanceCharacteristics().setRotation(page.getRotate());
						}
					}
				}
			}
		}
		// Example for tab indexes 3, 1 and 2: sorting gives 3, 2, 1, and each is moved to the
		// front in turn. The Annots array then starts 1, 2, 3, followed by the annotations without
		// a tab index in their previous order.
		for (Integer pageNumber : pageTabLists.keySet()) {
			ArrayList<Pair> tabList = pageTabLists.get(pageNumber);
			Collections.sort(tabList);
			PDPage page = document.getPageTree().getPageAt(pageNumber - 1);
			// The page is known to have an Annots array, because each entry in the tab list
			// belongs to an annotation placed on that page.
			COSArray cosAnnots = page.cosGetField(PDPage.DK_Annots).asArray();
			for (Pair pair : tabList) {
				// tab order follows the order of the annotations in the Annots array
				cosAnnots.remove(pair.cosObject);
				cosAnnots.add(0, pair.cosObject);
			}
		}

		if (signatures.size() > 0) {
			Iterator<PDDocQSignatureAnnotation4> i = signatures.iterator();
			while (i.hasNext()) {
				PDDocQSignatureAnnotation4 sig = i.next();
				sig.insertMetaPopup();
			}
		}

		int pageCount = document.getPageTree().getCount();
		PDAFButtonField button = null;
		if (getAcroForm(document).getFields() == null) {
			// add and remove a button field when the form has no fields
			button = (PDAFButtonField) PDAFButtonField.META.createNew();
			getAcroForm(document).addField(button);
			getAcroForm(document).removeField(button);
		}
		// Deleting only after reordering means a deleted annotation may be moved first and then
		// removed, which leaves the remaining order intact.
		for (AnnotationDeletionRecord record : annotationsToDelete) {
			record.page.removeAnnotation(record.annotation);
		}
		// The watermark is added only when something changed and text was given. The check for an
		// existing "docqmark" resource on the first page skips pages that an earlier run already
		// watermarked, because `createWatermark` registers that resource.
		if (document.isDirty() && watermark != null && watermark.length() > 0) {
			PDResources pdRes = document.getPageTree().getFirstPage().getResources();
			PDForm form = pdRes == null ? null : (PDForm) pdRes.getXObjectResource(COSName.constant("docqmark"));
			if (form == null) {
				// Every page gets its own watermark form, built from the single shared mark
				// template.
				for (int pageIndex = 1; pageIndex <= pageCount; pageIndex++) {
					PDPage page = document.getPageTree().getPageAt(pageIndex - 1);
					watermarkPage(page, createWatermark(page, watermark));
				}
			}
		}

		// the annotations get the same appearances the editor writes when it saves
		de.intarsys.pdf.pd.PDGaldalixAppearanceTools.docFillEmptyAnnotAppearances(document);
		// Replaces any existing open action with the generated JavaScript.
		document.setOpenAction(getDocumentOnLoad());
		document.save();

		// For standard output, the saved temp file is copied byte for byte and then deleted. The
		// method returns before printing "done", so the output stream holds only the PDF.
		if (stdoutPdf != null) {
			document.close();
			FileUtils.copyFile(stdoutPdf, System.out);
			System.out.flush();
			stdoutPdf.delete();
			return;
		}
		document.close();
		System.out.println("done");
	}

	/**
	 * Draws the watermark form 18 units right and 15 up from the page origin. The translation sits
	 * between save and restore state so it does not affect anything drawn afterwards. The drawing
	 * goes into a new content stream added to the page.
	 */
	private static void watermarkPage(PDPage page, PDForm watermark) {
		float dy = 15f;
		float dx = 18f;
		CSContent content = CSContent.createNew();
		CSCreator creator = CSCreator.createFromContent(content, page);
		creator.saveState();
		creator.transform(1, 0, 0, 1, dx, dy);// translate the watermark on the page
		creator.doXObject(null, watermark);
		creator.restoreState();
		creator.close();

		page.cosAddContents(content.createStream());
	}

	/**
	 * Builds a form that draws the shared mark template scaled to the page width at 40% opacity,
	 * with the watermark text in 10-point black Helvetica. It throws when the template cannot be
	 * read. The form's bounding box is a copy of the mark's.
	 */
	protected static PDForm createWatermark(PDPage page, String watermark) throws IOException {
		PDForm form = (PDForm) PDForm.META.createNew();
		PDForm mark = aquireResource(page.getDoc(), AnnotationManager.watermarkPath, "docqmark");
		if (mark == null) {
			throw new IOException("the watermark template cannot be read: " + AnnotationManager.watermarkPath);
		}
		PDFont font = PDFontType1.createNew(PDFontType1.FONT_Helvetica);
		PDExtGState gstate = (PDExtGState) PDExtGState.META.createNew();
		gstate.setStrokingAlphaConstant(0.4f);
		gstate.setNonStrokingAlphaConstant(0.4f);
		CSCreator creator = CSCreator.createNew(form);
		creator.setExtendedState(null, gstate);
		// These values make an identity text matrix: no rotation or skew, only the translation set
		// later.
		float tx = 1, ty = 0, rx = 0, ry = tx;
		AffineTransform transform = new AffineTransform();
		float x = 0;
		float y = 0;
		float w = mark.getBoundingBox().getWidth();
		// here we use original size, not rotated size
		float pageWidth = (float) (page.getCropBox().getWidth());
		// Worked example: a mark 300 wide on a 600-wide page gives scale 0.5 and offset (600 −
		// 150) / 2.25 = 200. Because the translate comes after the scale, that offset is itself
		// scaled, giving the matrix 0.5, 0, 0, 0.5, 100, 0.
		float scale = w / pageWidth;
		float centeringOffset = (((pageWidth - (scale * w))/2.25f));
		transform.scale(scale, scale);
		transform.translate(centeringOffset, 0);
		double[] matrix = new double[6];
		transform.getMatrix(matrix);
		creator.transform((float) matrix[0], (float) matrix[1], (float) matrix[2], (float) matrix[3] , (float) matrix[4],
				(float) matrix[5]);
		// Shifts the mark and the text up by 2 units in the scaled space.
		creator.transform(1, ty, rx, 1, x, y + 2f);
		creator.doXObject(null, mark);
		creator.textBegin();
		creator.textSetCharSpacing(0f);
		creator.setNonStrokeColorRGB(0, 0, 0);
		creator.textSetFont(null, font, 10);
		creator.textSetRenderingMode(0);
		// The text starts at (110, 14) in the scaled and shifted space, so it moves with the mark.
		creator.textSetTransform(tx, ty, rx, ry, x + 92f + 18f, y + 12f + 2f);
		creator.textShow(watermark);
		creator.textEnd();
		creator.close();
		form.setBoundingBox(mark.getBoundingBox().copy());

		return form;
	}

	/**
	 * The owner password takes precedence over the user password. The provider is global, so it
	 * stays in force for every document opened afterwards. When both passwords are null, any
	 * previously installed provider is kept.
	 */
	private static void setupPasswords(String ownerPassword, String userPassword) {
		String passwordToUse = userPassword;
		if (ownerPassword != null) {
			passwordToUse = ownerPassword;
		}
		if (passwordToUse != null) {
			final String finalPasswordToUse = passwordToUse;
			PasswordProvider.set(new IPasswordProvider() {

				@Override
				public char[] getPassword() {
					return finalPasswordToUse.toCharArray();
				}
			});
		}
	}

	/**
	 * Converts an annotation box from desk space (top-left origin, y downward) into PDF user space
	 * on a page with the given rotation, overwriting the rectangle in place. Worked case for
	 * rotation 0 on a 612×792 crop box: desk (10,20)–(60,50) anchors at (10, 792 − 20) = (10,772),
	 * giving PDF corners (10,742) and (60,772).
	 */
	public static void space_deskpathToPdf(Rectangle2D unrotatedPdfPageRectangle, int pageRotation,
			CDSRectangle unrotatedDeskpathAnnotationRectangle) {
		// Converts coordinates from desktop path unrotated space into unrotated pdf page space

		AffineTransform rotateTransform = getUnrotatedPdfToRotatedDeskPathTransform(pageRotation);
		AffineTransform unrotateTransform = getUnrotatedPdfToRotatedDeskPathTransform(-pageRotation);
		// Width and height are taken before the rectangle is overwritten and are reapplied
		// unchanged, so the box keeps its size and only moves.
		float width = unrotatedDeskpathAnnotationRectangle.getUpperRightX() - unrotatedDeskpathAnnotationRectangle.getLowerLeftX();
		float height = unrotatedDeskpathAnnotationRectangle.getUpperRightY() - unrotatedDeskpathAnnotationRectangle.getLowerLeftY();

		Point2D pageTopLeft = new Point2D.Double(unrotatedPdfPageRectangle.getMinX(), unrotatedPdfPageRectangle.getMaxY());
		Point2D pageBottomRight = new Point2D.Double(unrotatedPdfPageRectangle.getMaxX(), unrotatedPdfPageRectangle.getMinY());

		// `deltaTransform` ignores translation, so only the rotation is applied to the page
		// corners.
		rotateTransform.deltaTransform(pageTopLeft, pageTopLeft);
		rotateTransform.deltaTransform(pageBottomRight, pageBottomRight);

		// the coordinates of the top-left corner of the page in the rotated coordinate space
		Point2D rotatedPageTopLeft = new Point2D.Double(Math.min(pageTopLeft.getX(), pageBottomRight.getX()), Math.max(
				pageTopLeft.getY(), pageBottomRight.getY()));

		Point2D anchoredAnnotationTopLeft = new Point2D.Double(rotatedPageTopLeft.getX() + unrotatedDeskpathAnnotationRectangle.getLowerLeftX(),
				rotatedPageTopLeft.getY() - unrotatedDeskpathAnnotationRectangle.getLowerLeftY());

		// transform location of top left corner XY of the desktop space selection rectangle
		unrotateTransform.deltaTransform(anchoredAnnotationTopLeft, anchoredAnnotationTopLeft);

		// now assign the unrotated (lower left object X/Y) positions of the lower left corner rect XY (absolute page space) to the
		// coordinates it will display at in unrotated (lower left object X/Y) page space
		unrotatedDeskpathAnnotationRectangle.setLowerLeftX((float) anchoredAnnotationTopLeft.getX());
		unrotatedDeskpathAnnotationRectangle.setLowerLeftY((float) anchoredAnnotationTopLeft.getY() - height);
		unrotatedDeskpathAnnotationRectangle.setUpperRightX((float) anchoredAnnotationTopLeft.getX() + width);
		unrotatedDeskpathAnnotationRectangle.setUpperRightY((float) anchoredAnnotationTopLeft.getY());
	}

	/**
	 * Reverse of `space_deskpathToPdf`, used by `get` for annotations flagged NoRotate, which
	 * `put` sets on all non-widgets. Only the top-left anchor is rotated, and width and height
	 * stay unswapped. For rotation 0 on a 792-high page, the PDF box (10,742)–(60,772) becomes
	 * desk position (10, 792 − 772 = 20) with size 50×30.
	 */
	public static void space_pdfToDeskpathNoRotate(Rectangle2D unrotatedPdfPageRectangle, int pageRotation,
			CDSRectangle unrotatedPdfAnnotationRectangle) {
		AffineTransform rotateTransform = getUnrotatedPdfToRotatedDeskPathTransform(pageRotation);
		// the dimensions of the annotation's rectangle
		float width = unrotatedPdfAnnotationRectangle.getUpperRightX() - unrotatedPdfAnnotationRectangle.getLowerLeftX();
		float height = unrotatedPdfAnnotationRectangle.getUpperRightY() - unrotatedPdfAnnotationRectangle.getLowerLeftY();

		// the corner of the page in the pdf coordinate space (the unrotated coordinate space)
		Point2D pageTopLeft = new Point2D.Double(unrotatedPdfPageRectangle.getMinX(), unrotatedPdfPageRectangle.getMaxY());
		Point2D pageBottomRight = new Point2D.Double(unrotatedPdfPageRectangle.getMaxX(), unrotatedPdfPageRectangle.getMinY());

		rotateTransform.deltaTransform(pageTopLeft, pageTopLeft);
		rotateTransform.deltaTransform(pageBottomRight, pageBottomRight);
		Point2D rotatedPageTopLeft = new Point2D.Double(Math.min(pageTopLeft.getX(), pageBottomRight.getX()), Math.max(
				pageTopLeft.getY(), pageBottomRight.getY()));

		Point2D anchoredAnnotationTopLeft = new Point2D.Float(unrotatedPdfAnnotationRectangle.getLowerLeftX(),
				unrotatedPdfAnnotationRectangle.getLowerLeftY() + height);

		// transform location of the top left corner of the annotation rectangle
		rotateTransform.deltaTransform(anchoredAnnotationTopLeft, anchoredAnnotationTopLeft);

		// make the position relative to the top left corner of the rotated page
		unrotatedPdfAnnotationRectangle.setLowerLeftX((float) (anchoredAnnotationTopLeft.getX() - rotatedPageTopLeft.getX()));
		unrotatedPdfAnnotationRectangle.setLowerLeftY((float) (rotatedPageTopLeft.getY() - anchoredAnnotationTopLeft.getY()));
		unrotatedPdfAnnotationRectangle.setWidth(width);
		unrotatedPdfAnnotationRectangle.setHeight(height);
	}

	/**
	 * Converts a box that rotates with the page. Both corners are rotated, so width and height
	 * swap for quarter turns. For rotation 90 on a 612×792 page, the PDF box (10,742)–(60,772)
	 * becomes desk position about (742, 10) with size 30×50, up to floating-point error from the
	 * radian conversion.
	 */
	public static void space_pdfToDeskpathRotate(Rectangle2D unrotatedPdfPageRectangle, int pageRotation,
			CDSRectangle unrotatedPdfAnnotationRectangle) {
		Point2D pageTopLeft = new Point2D.Double(unrotatedPdfPageRectangle.getMinX(), unrotatedPdfPageRectangle.getMaxY());
		Point2D pageBottomRight = new Point2D.Double(unrotatedPdfPageRectangle.getMaxX(), unrotatedPdfPageRectangle.getMinY());
		// Normalising first makes the corner choice correct even if the stored Rect lists its
		// corners in reverse.
		Rectangle2D annotationRectangle = unrotatedPdfAnnotationRectangle.toNormalizedRectangle();
		Point2D annotationTopLeft = new Point2D.Double(annotationRectangle.getMinX(), annotationRectangle.getMaxY());
		Point2D annotationBottomRight = new Point2D.Double(annotationRectangle.getMaxX(), annotationRectangle.getMinY());

		AffineTransform transform = getUnrotatedPdfToRotatedDeskPathTransform(pageRotation);
		transform.deltaTransform(pageTopLeft, pageTopLeft);
		transform.deltaTransform(pageBottomRight, pageBottomRight);
		transform.deltaTransform(annotationTopLeft, annotationTopLeft);
		transform.deltaTransform(annotationBottomRight, annotationBottomRight);

		Point2D rotatedPageTopLeft = new Point2D.Double(Math.min(pageTopLeft.getX(), pageBottomRight.getX()), Math.max(
				pageTopLeft.getY(), pageBottomRight.getY()));

		Point2D rotatedAnnotationTopLeft = new Point2D.Double(Math.min(annotationTopLeft.getX(), annotationBottomRight.getX()),
				Math.max(annotationTopLeft.getY(), annotationBottomRight.getY()));
		Point2D rotatedAnnotationBottomRight = new Point2D.Double(Math.max(annotationTopLeft.getX(), annotationBottomRight.getX()),
				Math.min(annotationTopLeft.getY(), annotationBottomRight.getY()));

		float left = (float) (rotatedAnnotationTopLeft.getX() - rotatedPageTopLeft.getX());
		float top = (float) (rotatedPageTopLeft.getY() - rotatedAnnotationTopLeft.getY());
		float width = (float) (rotatedAnnotationBottomRight.getX() - rotatedAnnotationTopLeft.getX());
		float height = (float) (rotatedAnnotationTopLeft.getY() - rotatedAnnotationBottomRight.getY());

		unrotatedPdfAnnotationRectangle.setLowerLeftX(left);
		unrotatedPdfAnnotationRectangle.setLowerLeftY(top);
		unrotatedPdfAnnotationRectangle.setWidth(width);
		unrotatedPdfAnnotationRectangle.setHeight(height);
	}

	/**
	 * Same mapping as `space_pdfToDeskpathRotate`, but for AWT rectangles, returning a new
	 * rectangle instead of modifying one. `getBounds` yields integer rectangles, so fractional
	 * coordinates are widened to the enclosing whole units before the offsets are taken.
	 */
	public static java.awt.geom.Rectangle2D.Float rect_fromUnrotatedPdfToRotatedDeskPath(
			java.awt.geom.Rectangle2D.Float unrotatedPdfPageRectangle, int pageRotation,
			java.awt.geom.Rectangle2D.Float unrotatedPdfAnnotationRectangle) {
		java.awt.geom.AffineTransform rotateTransform = getUnrotatedPdfToRotatedDeskPathTransform(pageRotation);
		Rectangle rotatedPdfPageRectangle = rotateTransform.createTransformedShape(unrotatedPdfPageRectangle).getBounds();
		Rectangle rotatedPdfAnnotationRectangle = rotateTransform.createTransformedShape(unrotatedPdfAnnotationRectangle).getBounds();

		// the top left corner XY of the rotated pdf page
		float pageTopLeftX = (float) Math.min(rotatedPdfPageRectangle.getMaxX(), rotatedPdfPageRectangle.getMinX());
		float pageTopLeftY = (float) Math.max(rotatedPdfPageRectangle.getMaxY(), rotatedPdfPageRectangle.getMinY());

		float annotationTopLeftX = (float) Math.min(rotatedPdfAnnotationRectangle.getMaxX(), rotatedPdfAnnotationRectangle.getMinX());
		float annotationTopLeftY = (float) Math.max(rotatedPdfAnnotationRectangle.getMaxY(), rotatedPdfAnnotationRectangle.getMinY());

		float annotationWidth = (float) Math.max(rotatedPdfAnnotationRectangle.getMaxX(), rotatedPdfAnnotationRectangle.getMinX()) - annotationTopLeftX;
		float annotationHeight = annotationTopLeftY
				- (float) Math.min(rotatedPdfAnnotationRectangle.getMaxY(), rotatedPdfAnnotationRectangle.getMinY());

		float deskTopLeftX = annotationTopLeftX - pageTopLeftX;
		float deskTopLeftY = pageTopLeftY - annotationTopLeftY;

		java.awt.geom.Rectangle2D.Float rotatedDeskPathAnnotationRectangle = new java.awt.geom.Rectangle2D.Float(deskTopLeftX,
				deskTopLeftY, annotationWidth, annotationHeight);

		return rotatedDeskPathAnnotationRectangle;
	}

	/**
	 * Case-insensitive; only "true", "1" and "on" count as true, so "yes" or an empty string gives
	 * false.
	 */
	public static boolean truthy(String src) {
		return src.equalsIgnoreCase("true") || src.equalsIgnoreCase("1") || src.equalsIgnoreCase("on");
	}

	/**
	 * Hashes the string's bytes in the platform default charset and writes each digest byte as
	 * lowercase hex. A byte below 0x10 yields one character, not two, so bytes 0x0A and 0xFF give
	 * "aff".
	 */
	public static String md5(String src) throws NoSuchAlgorithmException {
		byte[] defaultBytes = src.getBytes();
		getAlgorithm().reset();
		getAlgorithm().update(defaultBytes);
		byte messageDigest[] = getAlgorithm().digest();

		// Create Hex String
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < messageDigest.length; i++)
			hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
		return hexString.toString();
	}

	/**
	 * Opens the PDF, writes its annotations as XML to `outputXmlPath` or standard output, and
	 * closes the document even when extraction fails.
	 */
	public static void get(String inputPdfPath, String outputXmlPath, String ownerPassword, String userPassword) throws Exception {
		rootPath = new File(outputXmlPath != null ? outputXmlPath : inputPdfPath).getParent();
		setupPasswords(ownerPassword, userPassword);
		PDDocument document = PDDocument.createFromLocator(new FileLocator(inputPdfPath));

		try {
			get(document, rootPath, outputXmlPath, ownerPassword, userPassword, null, false);
		} finally {
			document.close();
		}
	}

	/**
	 * Appends one element per annotation, page by page, to `xmlRoot`, creating an "array" root
	 * when none is given. When `API` is false, it also writes the XML out. The returned string is
	 * empty in every case; callers that need the data pass their own root.
	 */
	public static String get(PDDocument document, String rootPath, String outputXmlPath, String ownerPassword, String userPassword,
			IXMLElement xmlRoot, Boolean API) throws Exception {
		String rval = "";
		setupPasswords(ownerPassword, userPassword);
		// Makes sure the document has an AcroForm before widgets are asked for their fields.
		getAcroForm(document);

		if (xmlRoot == null) {
			xmlRoot = new XMLElement("array");  
		}
		int pageCount = document.getPageTree().getCount();

		for (int pageIndex = 1; pageIndex <= pageCount; pageIndex++) {
			PDPage page = document.getPageTree().getPageAt(pageIndex - 1);
			List<?> annotationObjects = page.getAnnotations();
			if (annotationObjects != null) {
				for (Object object : annotationObjects) {
					PDAnnotation annot = (PDAnnotation) object;

					IXMLElement xnod = new XMLElement("element");

					String target = null;
					String type = null;
					String quickStamp = null;
					byte[] image = null;
					String options = null;
					String fieldName = null;
					String value = null;
					String checked = null;
					Color textColor = null;
					Color borderColor = null;
					Color backgroundColor = null;
					// Starts at 1 so an annotation without a border style still reports a stroke
					// of 1.
					Float stroke = 1f;
					String lineStartType = null;
					String lineEndType = null;
					Rectangle2D annoRectangle2D = null;
					String author = null;
					String text = null;
					String subject = null;
					String fontFamily = null;
					Float fontSize = null;
					Boolean multiline = null;
					Boolean print = null;

					// Markup annotations are classified by subtype and rewrapped in the project's
					// classes so the type-specific getters below work. A markup subtype not listed
					// here keeps a null type and is written without a `type` attribute.
					if (annot instanceof PDMarkupAnnotation) {
						xnod.setName("annotation");
						if (annot.cosGetSubtype().equals(PDMarkupAnnotation.CN_Subtype_Circle)) {
							annot = new PDGaldalixShapeAnnotation(annot);
							type = "oval";
						} else if (annot.cosGetSubtype().equals(PDMarkupAnnotation.CN_Subtype_Square)) {
							annot = new PDGaldalixShapeAnnotation(annot);
							type = "rect";
						} else if (annot.cosGetSubtype().equals(PDTextMarkupAnnotation.CN_Subtype_Highlight)) {
							type = "highlight";
						} else if (annot.cosGetSubtype().equals(PDMarkupAnnotation.CN_Subtype_Line)) {
							annot = new PDGaldalixLineAnnotation(annot);
							type = "line";
							lineStartType = ((PDGaldalixLineAnnotation) annot).getStartType();
							lineEndType = ((PDGaldalixLineAnnotation) annot).getEndType();
						} else if (annot instanceof PDTextAnnotation) {
							type = "text";
							text = annot.getContents();
						} else if (annot.cosGetSubtype().equals(PDStampAnnotation.CN_Subtype_Stamp)) {
							annot = new PDGaldalixStampAnnotation(annot);
							type = "stamp";
							quickStamp = ((PDGaldalixStampAnnotation) annot).getQuickStamp();
							image = ((PDGaldalixStampAnnotation) annot).getImage();

						}
						subject = ((PDMarkupAnnotation) annot).getSubject();
					} else if (annot instanceof PDWidgetAnnotation) {
						xnod.setName("field");
						PDWidgetAnnotation fieldAnnotation = (PDWidgetAnnotation) annot;
						PDAcroFormField acroField = fieldAnnotation.getAcroFormField();

						if (acroField instanceof PDAFButtonField) {
							// is a check box, radio group, pushbutton with action.
							PDAFButtonField pdAFButtonField = (PDAFButtonField) acroField;
							if (pdAFButtonField.isRadio()) {
								type = "radio";
								annot = new PDRadioButtonAnnotation(annot);
								fieldName = ((PDRadioButtonAnnotation) annot).getGroup();
								value = ((PDRadioButtonAnnotation) annot).getValue();
								checked = ((PDRadioButtonAnnotation) annot).getChecked() + "";
							} else if (pdAFButtonField.isCheckbox() && pdAFButtonField.getLocalName() != null
									&& pdAFButtonField.getLocalName().indexOf("DocQ-Signature-") != -1) {
								// is a signature box, use value to indicate validity
								type = "signable";
								annot = new PDDocQSignatureAnnotation1(annot);
								fieldName = ((PDDocQSignatureAnnotation1) annot).getName();
								if (((PDDocQSignatureAnnotation1) annot).isValid()) {
									value = "valid";
								} else {
									value = "unsigned";
								}
							} else if (pdAFButtonField.isCheckbox()) {
								type = "checkbox";
								annot = new PDCheckBoxAnnotation(annot);
								fieldName = ((PDCheckBoxAnnotation) annot).getLocalName();
								value = ((PDCheckBoxAnnotation) annot).getChecked() + "";
							} else if (pdAFButtonField.isPushbutton() && fieldAnnotation.getAction() != null
									&& fieldAnnotation.getAction() instanceof PDActionSubmitForm) {
								type = "submit";
								annot = new PDSubmitButtonAnnotation(annot);
								text = ((PDSubmitButtonAnnotation) annot).getNormalCaption();
								fieldName = ((PDSubmitButtonAnnotation) annot).getLocalName();
								target = ((PDSubmitButtonAnnotation) annot).getTarget();
							}
						} else if (acroField instanceof PDAFChoiceField) {
							annot = new PDChoiceAnnotation(annot);
							PDAFChoiceField choiceField = (PDAFChoiceField) acroField;
							if (choiceField.isCombo()) {
								type = "combobox";
							} else {
								type = "listbox";
							}
							fieldName = ((PDChoiceAnnotation) annot).getLocalName();
							value = ((PDChoiceAnnotation) annot).getValueString();
							options = StringUtils.join(((PDChoiceAnnotation) annot).getOptions(), ", ");
							fontSize = ((PDChoiceAnnotation) annot).getFontSize();
							// For choice fields, the selected value is reported both as `value`
							// and as `text`.
							text = ((PDChoiceAnnotation) annot).getValueString();
						} else if (acroField instanceof PDAFTextField) {
							type = "textfield";
							annot = new PDTextFieldAnnotation(annot);
							fieldName = ((PDTextFieldAnnotation) annot).getLocalName();
							value = ((PDTextFieldAnnotation) annot).getValueString();
							fontSize = ((PDTextFieldAnnotation) annot).getFontSize();
							multiline = ((PDTextFieldAnnotation) annot).isMultiLine();
						} else if (acroField instanceof PDAFSignatureField) {
							type = "signable";
							annot = new PDSignatureAnnotation(annot);
							fieldName = ((PDSignatureAnnotation) annot).getLocalName();
						}
					} else if (annot.cosGetSubtype().equals(PDFreeTextAnnotation.CN_Subtype_FreeText)) {
						xnod.setName("annotation");
						type = "freetext";
						annot = new PDGaldalixFreeTextAnnotation(annot);
						fontSize = ((PDGaldalixFreeTextAnnotation) annot).getFontSize();
						fontFamily = ((PDGaldalixFreeTextAnnotation) annot).getFontFamily();
						// Carriage returns become "<br>", reversing `createFreeText`.
						text = ((PDGaldalixFreeTextAnnotation) annot).getContents().replaceAll("\r", "<br>");
					} else if (annot instanceof PDLinkAnnotation) {
						xnod.setName("annotation");
						type = "link";
						PDLinkAnnotation linkAnnotation = (PDLinkAnnotation) annot;
						PDDestination dd = linkAnnotation.getDestination();
						PDAction da = linkAnnotation.getAction();

						if (dd instanceof PDExplicitDestination) {
							PDPage dp = ((PDExplicitDestination) dd).getPage(document);
							target = pageProtocolPrefix + (1 + dp.getNodeIndex());
						} else if (da instanceof PDActionURI) {
							target = ((PDActionURI) da).getURI();
						}
					}

					CDSRectangle annotationRectangle = annot.getRectangle();

					// The conversion must match how `put` placed the annotation: non-widgets were
					// flagged NoRotate and keep their unrotated size, while rotating ones swap
					// width and height on quarter turns.
					if (annot.getFlags().isNoRotate()) {
						space_pdfToDeskpathNoRotate(page.getCropBox().toRectangle(), page.getRotate(), annotationRectangle);
					} else {
						space_pdfToDeskpathRotate(page.getCropBox().toRectangle(), page.getRotate(), annotationRectangle);
					}

					annoRectangle2D = annotationRectangle.toRectangle();

					print = annot.isPrint();

					if (annot.getBorderStyle() != null) {
						stroke = annot.getBorderStyle().getWidth();
					}

					if (annot.getColor() != null) {
						textColor = arrayToColor(annot.getColor());
					}

					if (annot instanceof IStylableAnnotation) {
						IStylableAnnotation stylable = ((IStylableAnnotation) annot);

						if (stylable.getInnerColor() != null) {
							backgroundColor = arrayToColor(stylable.getInnerColor());
						}

						if (stylable.getBorderColor() != null) {
							borderColor = arrayToColor(stylable.getBorderColor());
						}

					}

					// For markup annotations, the markup inner colour overrides any inner colour
					// found through the stylable interface.
					if (annot instanceof PDMarkupAnnotation) {
						PDMarkupAnnotation markup = ((PDMarkupAnnotation) annot);

						if (markup.getInnerColor() != null) {
							backgroundColor = arrayToColor(markup.getInnerColor());
						}
						// Without explicit text, the subject is reported as the text.
						if (text == null) {
							text = markup.getSubject();
						}
					}

					if (type != null) {
						xnod.setAttribute("type", type);
						// Submit buttons with no known font size report 12.
						if (type.equals("submit") && fontSize == null) {
							fontSize = 12f;
						}
					}

					if (quickStamp != null) {
						xnod.setAttribute("quickStamp", quickStamp);
					}
					if (image != null) {
						// Stamp image bytes go to a file with a random hex name plus ".jpg" under
						// `rootPath`, and only that file name is stored in the XML.
						String imageId = GUID();
						File imageFile = new File(rootPath, imageId + ".jpg");
						FileOutputStream os = new FileOutputStream(imageFile);
						os.write(image);
						os.close();
						xnod.setAttribute("image", imageId + ".jpg");
					}

					if (options != null) {
						xnod.setAttribute("options", options);
					}

					if (fontFamily != null) {
						xnod.setAttribute("fontFamily", fontFamily);
					}

					if (fontSize != null) {
						xnod.setAttribute("fontSize", fontSize.toString());
					}

					if (fieldName != null) {
						xnod.setAttribute("fieldName", fieldName);
					}

					if (value != null) {
						xnod.setAttribute("value", value);
					}

					if (checked != null) {
						xnod.setAttribute("checked", checked);
					}

					if (author != null) {
						xnod.setAttribute("author", author);
					}

					if (target != null) {
						xnod.setAttribute("target", target);
					}

					if (text != null) {
						// Each CR LF pair becomes "<br>"; single carriage returns were already
						// converted for free text.
						xnod.setAttribute("text", text.replaceAll("\r\n", "<br>"));
					}

					if (subject != null) {
						xnod.setAttribute("subject", subject);
					}

					xnod.setAttribute("page", pageIndex + "");

					// `annotationIndex` is the 0-based position in the page's list and `tabIndex`
					// is one more. Feeding the XML back into `put` therefore updates each
					// annotation in place and keeps the current order. `indexOf` finds the first
					// equal element.
					xnod.setAttribute("annotationIndex", annotationObjects.indexOf(object) + "");
					xnod.setAttribute("tabIndex", (annotationObjects.indexOf(object) + 1) + "");

					if (textColor != null) {
						xnod.setAttribute("textColor", colorToHex(textColor));
					}

					if (borderColor != null) {
						xnod.setAttribute("borderColor", colorToHex(borderColor));
					}

					if (backgroundColor != null) {
						xnod.setAttribute("backgroundColor", colorToHex(backgroundColor));
					} else {
						// An explicit "transparent" is written when there is no background colour,
						// so the attribute is always present.
						xnod.setAttribute("backgroundColor", "transparent");
					}

					if (stroke != null) {
						xnod.setAttribute("stroke", stroke.toString());
					}

					if (lineStartType != null) {
						xnod.setAttribute("lineStartType", lineStartType);
					}

					if (lineEndType != null) {
						xnod.setAttribute("lineEndType", lineEndType);
					}

					if (multiline != null) {
						xnod.setAttribute("multiline", multiline.toString());
					}

					if (print != null) {
						xnod.setAttribute("print", print.toString());
					}

					// Position and dimension are written as children in desk space, the same shape
					// `getRectangle` reads.
					if (annoRectangle2D != null) {
						XMLElement position = new XMLElement("position");
						position.setAttribute("x", annoRectangle2D.getMinX() + "");
						position.setAttribute("y", annoRectangle2D.getMinY() + "");

						XMLElement dimension = new XMLElement("dimension");
						dimension.setAttribute("width", annoRectangle2D.getWidth() + "");
						dimension.setAttribute("height", annoRectangle2D.getHeight() + "");

						xnod.addChild(position);
						xnod.addChild(dimension);
					}

					xmlRoot.addChild(xnod);
				}
			}
		}
		// "done" is printed only when the XML went to a file, so standard output carries nothing
		// but XML otherwise.
		if (API == false) {
			FileOutputStream xmlOut = outputXmlPath == null ? null : new FileOutputStream(new File(outputXmlPath));
			XMLWriter xw = new XMLWriter(xmlOut == null ? System.out : xmlOut);
			try {
				xw.write(xmlRoot, true, 0, false);
			} finally {
				if (xmlOut != null) {
					xmlOut.close();
				}
			}
			if (outputXmlPath != null) {
				System.out.println("done");
			}
		}
		return rval;

	}

	/**
	 * A random hex id made by hashing the text of a random double; used only for naming extracted
	 * image files.
	 */
	private static String GUID() throws NoSuchAlgorithmException {
		return md5(Math.random() + "");
	}

	/**
	 * Formats as upper-case RGB hex, ignoring alpha; orange (255,128,0) becomes "#FF8000".
	 */
	private static String colorToHex(Color color) {
		return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
	}

	/**
	 * Builds the open-action script in two parts. The first posts "ready" to the host container
	 * and installs a message handler that prints the document on a "print" message and reports
	 * success or errors back. The second alerts when the viewer type or version check fails. It
	 * then loops over fields named with the signature marker but not "-info", validates the seal
	 * field, and switches the field and its "-info" companion to icon-only when the result is not
	 * 4.
	 */
	public static PDAction getDocumentOnLoad() {
		String js1 = "try { this.hostContainer.postMessage(['ready']);} catch (e) { } ";
		js1 += "this.disclosed = true;  var testName = '';  if(this.hostContainer){ try{ this.hostContainer.messageHandler={  myDoc:this, "
				+ " onDisclose:function(){return true;}, "
				+ " onMessage: "
				+ " function(stringArray){ " + " var cmd=stringArray[0]; " + " try{ "
				+ " "
				+ " if(cmd=='print'){ "
				+ " this.myDoc.print();"
				+ " try { this.myDoc.hostContainer.postMessage(['print:success']); } catch(ee) {} "
				+ "} "
				+ " }catch(e){ try { this.hostContainer.postMessage( "
				+ " ['error thrown in onMessage:',e.message]); } catch(ee) {} } "
				+ " }," +
				"" +
				"onError:function(e){ "
				+ " try { this.hostContainer.postMessage(['onError: ',e.message]); } catch (ee) {} "
				+ " } }   "
				+ " }catch(e){  }  }"
				+ " else{ try { this.hostContainer.postMessage(['unable to set up hostContainer']); } catch(ee) {} }";

		// The seal id is escaped for JavaScript before being placed inside the single-quoted field
		// name; this string becomes the loop body wrapped below.
		String js2 = (" var s;"
					+ " try { s=this.getField('DocQ-Seal-" + StringEscapeUtils.escapeJavaScript(sealId) + "'); } catch (e) {}"
					+ " var c=this.getField(this.getNthFieldName(i)); "
					+ " var m=this.getField(this.getNthFieldName(i)+'-info'); "
					+ " var sv = 0; "
					+ " try { sv = s.signatureValidate(); } catch (e) { }"
					+ " if(sv != 4){"
					+ " c.buttonPosition = position.iconOnly; "
					+ " m.buttonPosition = position.iconOnly; " + "} ");
		js2 = " if((app.viewerType != 'Reader' && app.viewerType.indexOf('Exchange') == -1) || app.viewerVersion < 6) { app.alert('Sorry, Adobe Acrobat/Reader Version 6 or greater is needed to verify DocQ documents',1,0,'DocQ'); } "
				+ " for (var i = 0; i < this.numFields; i++) { "
				+ " if(this.getNthFieldName(i).indexOf('DocQ-Signature-') != -1"
				+ " && this.getNthFieldName(i).indexOf('-info') == -1) { "
				+ js2
				+ " } "
				+ " }";
		return PDActionJavaScript.createNew(js1 + " " + js2);
	}

	// convert from float[] (java) to Color (awt), and apply the correct color space in the process
	private static Color arrayToColor(float[] color) {
		if (color == null) {
			return null;
		} else if (color.length != 4 && color.length != 3 && color.length != 1) {
			return null;
		} else {
			ColorSpace[] colorSpaces = { null, ColorSpace.getInstance(ColorSpace.CS_GRAY), null,
					ColorSpace.getInstance(ColorSpace.CS_sRGB), SimpleCMYKColorSpace.getInstance() };
			return new Color(colorSpaces[color.length], color, 0);
		}
	}
}
