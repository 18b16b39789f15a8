package de.intarsys.pdf.pd;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import de.intarsys.pdf.cds.CDSMatrix;
import de.intarsys.pdf.cds.CDSRectangle;
import de.intarsys.pdf.content.common.CSCreator;
import de.intarsys.pdf.cos.COSArray;
import de.intarsys.pdf.cos.COSDictionary;
import de.intarsys.pdf.cos.COSFixed;
import de.intarsys.pdf.cos.COSInteger;
import de.intarsys.pdf.cos.COSName;
import de.intarsys.pdf.cos.COSObject;
import de.intarsys.pdf.cos.COSString;
import de.intarsys.pdf.encoding.Encoding;
import de.intarsys.pdf.font.PDFont;
import de.intarsys.pdf.font.PDFontType1;

/**
 * Annotation helpers used by the editor: default appearance (/DA) strings, colours, border width
 * and the generation of plain normal appearances (/AP /N) for the annotation types the editor
 * creates.
 */
public class PDGaldalixAppearanceTools {

	/**
	 * A parsed /DA string: font resource name and size (Tf), fill colour (g, rg, k) and stroke
	 * colour (G, RG, K).
	 */
	public static class DefaultAppearance {

		private String fontName;

		/** The font size of the Tf operator; 0 means auto size. */
		public Float fontSize;

		private float[] nonStrokeColor;

		private float[] strokeColor;

		public DefaultAppearance() {
			this(FontType.DA_FONT_NAMES[FontType.HELVETICA], DEFAULT_FONT_SIZE, Color.BLACK);
		}

		public DefaultAppearance(String fontName, Float fontSize, Color nonStrokeColor) {
			this.fontName = fontName;
			this.fontSize = fontSize;
			setNonStrokeColor(nonStrokeColor);
		}

		public static DefaultAppearance parse(String da) {
			DefaultAppearance result = new DefaultAppearance(null, null, null);
			if (da == null) {
				return result;
			}
			List<String> operands = new ArrayList<String>();
			for (String token : da.trim().split("\\s+")) {
				if (token.length() == 0) {
					continue;
				}
				char c = token.charAt(0);
				if (c == '/' || c == '-' || c == '+' || c == '.' || Character.isDigit(c)) {
					operands.add(token);
					continue;
				}
				try {
					if (token.equals("Tf") && operands.size() >= 2) {
						result.fontName = decodeName(operands.get(operands.size() - 2));
						result.fontSize = Float.parseFloat(operands.get(operands.size() - 1));
					} else if (token.equals("g") || token.equals("rg") || token.equals("k")) {
						result.nonStrokeColor = lastNumbers(operands, token.equals("g") ? 1 : (token.equals("rg") ? 3 : 4));
					} else if (token.equals("G") || token.equals("RG") || token.equals("K")) {
						result.strokeColor = lastNumbers(operands, token.equals("G") ? 1 : (token.equals("RG") ? 3 : 4));
					}
				} catch (NumberFormatException e) {
					// a malformed operator is skipped
				}
				operands.clear();
			}
			return result;
		}

		private static float[] lastNumbers(List<String> operands, int count) {
			if (operands.size() < count) {
				return null;
			}
			float[] values = new float[count];
			for (int i = 0; i < count; i++) {
				values[i] = Float.parseFloat(operands.get(operands.size() - count + i));
			}
			return values;
		}

		private static String decodeName(String token) {
			String name = token.startsWith("/") ? token.substring(1) : token;
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < name.length(); i++) {
				char c = name.charAt(i);
				if (c == '#' && i + 2 < name.length()) {
					try {
						sb.append((char) Integer.parseInt(name.substring(i + 1, i + 3), 16));
						i += 2;
						continue;
					} catch (NumberFormatException e) {
						// not an escape
					}
				}
				sb.append(c);
			}
			return sb.toString();
		}

		private static String encodeName(String name) {
			StringBuilder sb = new StringBuilder("/");
			for (char c : name.toCharArray()) {
				if (c <= ' ' || c > '~' || "#/()<>[]{}%".indexOf(c) >= 0) {
					sb.append('#').append(String.format("%02X", (int) c & 0xFF));
				} else {
					sb.append(c);
				}
			}
			return sb.toString();
		}

		private static void appendColor(StringBuilder sb, float[] color, boolean stroke) {
			for (float v : color) {
				sb.append(format(v)).append(' ');
			}
			String op = color.length == 1 ? "g" : (color.length == 3 ? "rg" : "k");
			sb.append(stroke ? op.toUpperCase() : op).append(' ');
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			if (fontName != null) {
				sb.append(encodeName(fontName)).append(' ').append(format(fontSize == null ? 0 : fontSize)).append(" Tf ");
			}
			if (nonStrokeColor != null) {
				appendColor(sb, nonStrokeColor, false);
			}
			if (strokeColor != null) {
				appendColor(sb, strokeColor, true);
			}
			return sb.toString().trim();
		}

		public String getFontName() {
			return fontName;
		}

		public void setFontName(String fontName) {
			this.fontName = fontName;
		}

		/**
		 * The font name of the Tf operator; the standard families read as Helv, TiRo and Cour.
		 */
		public String getFontFamilyName() {
			return fontName;
		}

		/**
		 * Sets the font by family ("Helvetica", "Times New Roman", "Courier", or any other family,
		 * which is kept as given).
		 */
		public void setFontFamilyName(String family) {
			int index = FontType.findMatchingFontFamily(family);
			if (index < FontType.CUSTOM) {
				fontName = FontType.DA_FONT_NAMES[index];
			} else if (family != null && family.length() > 0) {
				fontName = family;
			}
		}

		public Color getNonStrokeColor() {
			return arrayToColor(nonStrokeColor);
		}

		public void setNonStrokeColor(Color color) {
			nonStrokeColor = colorToArray(color);
		}

		public Color getStrokeColor() {
			return arrayToColor(strokeColor);
		}

		public void setStrokeColor(Color color) {
			strokeColor = colorToArray(color);
		}
	}

	public static final COSName DK_DA = COSName.constant("DA");

	public static final COSName DK_DS = COSName.constant("DS");

	public static final COSName DK_Rotate = COSName.constant("Rotate");

	public static final COSName DK_QuadPoints = COSName.constant("QuadPoints");

	public static final COSName DK_Name = COSName.constant("Name");

	public static final float DEFAULT_FONT_SIZE = 12f;

	/** Attribute key under which an appearance built for display only is kept. */
	private static final Object ATTR_BUILT_APPEARANCE = new Object();

	private static final COSName CN_BM = COSName.constant("BM");

	private static final COSName CN_Multiply = COSName.constant("Multiply");

	private PDGaldalixAppearanceTools() {
	}

	protected static String format(float value) {
		if (value == (long) value) {
			return Long.toString((long) value);
		}
		String s = String.format(java.util.Locale.US, "%.4f", value);
		s = s.replaceAll("0+$", "");
		return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
	}

	/**
	 * float[] (1 = gray, 3 = RGB, 4 = CMYK) to a Color; null for null or any other length.
	 */
	public static Color arrayToColor(float[] color) {
		if (color == null) {
			return null;
		}
		switch (color.length) {
		case 1:
			return new Color(clip(color[0]), clip(color[0]), clip(color[0]));
		case 3:
			return new Color(clip(color[0]), clip(color[1]), clip(color[2]));
		case 4:
			float k = clip(color[3]);
			return new Color((1 - clip(color[0])) * (1 - k), (1 - clip(color[1])) * (1 - k), (1 - clip(color[2]))
					* (1 - k));
		default:
			return null;
		}
	}

	private static float clip(float value) {
		return Math.max(0f, Math.min(1f, value));
	}

	/** RGB components of a colour, null for null. */
	public static float[] colorToArray(Color color) {
		if (color == null) {
			return null;
		}
		return color.getRGBColorComponents(null);
	}

	/*
	 * ---------------------------------------------------------------- default appearance
	 */

	protected static String annotGetDAString(PDAnnotation annot) {
		COSObject da = annot.cosGetField(DK_DA);
		if (da.isNull() && annot instanceof PDWidgetAnnotation) {
			// widgets inherit /DA from their field or the AcroForm
			da = annot.cosGetFieldInheritable(DK_DA);
			if (da.isNull()) {
				PDDocument doc = annot.getDoc();
				if (doc != null && doc.getAcroForm() != null) {
					da = doc.getAcroForm().cosGetField(DK_DA);
				}
			}
		}
		return da.isNull() ? null : da.stringValue();
	}

	/**
	 * The parsed /DA of the annotation; null when there is none (a free text annotation always
	 * gets one, the default when it lacks it).
	 */
	public static DefaultAppearance annotGetDefaultAppearance(PDAnnotation annot) {
		String da = annotGetDAString(annot);
		if (da == null) {
			if (PDFreeTextAnnotation.CN_Subtype_FreeText.equals(annot.cosGetSubtype())) {
				return annotCreateDefaultAppearance(annot);
			}
			return null;
		}
		DefaultAppearance result = DefaultAppearance.parse(da);
		// size 0 is "auto size" (common in form fields): shown at the default size
		if (result.fontSize == null || result.fontSize <= 0) {
			result.fontSize = DEFAULT_FONT_SIZE;
		}
		return result;
	}

	/** A new default appearance: Helvetica, 12 pt, black. Nothing is written. */
	public static DefaultAppearance annotCreateDefaultAppearance(PDAnnotation annot) {
		return new DefaultAppearance();
	}

	/** Writes /DA; a free text annotation also gets the matching /DS style string. */
	public static void annotSetDefaultAppearance(PDAnnotation annot, DefaultAppearance da) {
		if (da == null) {
			annot.cosRemoveField(DK_DA);
			return;
		}
		annot.cosSetField(DK_DA, COSString.create(da.toString()));
		if (PDFreeTextAnnotation.CN_Subtype_FreeText.equals(annot.cosGetSubtype())) {
			StringBuilder ds = new StringBuilder();
			ds.append("font: ").append(format(da.fontSize == null ? DEFAULT_FONT_SIZE : da.fontSize)).append("pt ");
			ds.append(getStandardFontName(da.getFontName()).replace('-', ' '));
			Color color = da.getNonStrokeColor();
			if (color != null) {
				ds.append("; color:").append(String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue()));
			}
			annot.cosSetField(DK_DS, COSString.create(ds.toString()));
		}
	}

	/**
	 * Sets the font family by index (0 Helvetica, 1 Times, 2 Courier, 3 custom: the current name
	 * is kept) and, unless null, the size; writes /DA.
	 */
	public static void annotSetFont(PDAnnotation annot, DefaultAppearance da, Integer fontIndex, Float fontSize) {
		if (fontIndex != null && fontIndex >= 0 && fontIndex < FontType.CUSTOM) {
			da.setFontName(FontType.DA_FONT_NAMES[fontIndex]);
		} else if (da.getFontName() == null) {
			da.setFontName(FontType.DA_FONT_NAMES[FontType.HELVETICA]);
		}
		if (fontSize != null) {
			da.fontSize = fontSize;
		}
		annotSetDefaultAppearance(annot, da);
	}

	/** The base 14 font used to draw text for a /DA font name. */
	protected static String getStandardFontName(String daFontName) {
		int index = FontType.findMatchingFontFamily(daFontName);
		if (index == FontType.TIMES) {
			return PDFontType1.FONT_Times_Roman;
		} else if (index == FontType.COURIER) {
			return PDFontType1.FONT_Courier;
		}
		return PDFontType1.FONT_Helvetica;
	}

	/*
	 * ---------------------------------------------------------------- colours and border
	 */

	public static Color annotGetColor(PDAnnotation annot) {
		return arrayToColor(annot.getColor());
	}

	/** Sets /C; null removes it. */
	public static void annotSetColor(PDAnnotation annot, Color color) {
		if (color == null || color.getAlpha() == 0) {
			annot.cosRemoveField(PDAnnotation.DK_C);
		} else {
			annot.setColor(colorToArray(color));
		}
	}

	/** /MK /BC for widgets, otherwise the stroke colour of the /DA. */
	public static Color annotGetBorderColor(PDAnnotation annot, DefaultAppearance da) {
		if (annot instanceof PDWidgetAnnotation) {
			COSDictionary mk = annot.cosGetField(PDWidgetAnnotation.DK_MK).asDictionary();
			if (mk != null) {
				return arrayToColor(getColorArray(mk.get(PDAppearanceCharacteristics.DK_BC)));
			}
			return null;
		}
		if (da == null) {
			return null;
		}
		// the DA text colour doubles as the border colour when no stroke colour is given
		return da.getStrokeColor() != null ? da.getStrokeColor() : da.getNonStrokeColor();
	}

	/** /MK /BG for widgets, /IC for the others. */
	public static Color annotGetBackgroundColor(PDAnnotation annot) {
		if (annot instanceof PDWidgetAnnotation) {
			COSDictionary mk = annot.cosGetField(PDWidgetAnnotation.DK_MK).asDictionary();
			if (mk != null) {
				return arrayToColor(getColorArray(mk.get(PDAppearanceCharacteristics.DK_BG)));
			}
			return null;
		}
		return arrayToColor(getColorArray(annot.cosGetField(PDMarkupAnnotation.DK_IC)));
	}

	protected static float[] getColorArray(COSObject object) {
		COSArray array = object == null ? null : object.asArray();
		if (array == null || array.size() == 0) {
			return null;
		}
		float[] result = new float[array.size()];
		for (int i = 0; i < result.length; i++) {
			if (array.get(i).asNumber() == null) {
				return null;
			}
			result[i] = array.get(i).asNumber().floatValue();
		}
		return result;
	}

	/** /BS /W when there is a border style, else the third entry of /Border, else 1. */
	public static float annotGetBorderWidth(PDAnnotation annot) {
		PDBorderStyle bs = annot.getBorderStyle();
		if (bs != null) {
			return bs.getWidth();
		}
		COSArray border = annot.cosGetField(PDAnnotation.DK_Border).asArray();
		if (border != null && border.size() >= 3 && border.get(2).asNumber() != null) {
			return border.get(2).asNumber().floatValue();
		}
		return 1f;
	}

	/** Writes the width to /BS /W and to /Border [0 0 w]. */
	public static void annotSetBorderWidth(PDAnnotation annot, float width) {
		PDBorderStyle bs = annot.getBorderStyle();
		if (bs == null) {
			bs = (PDBorderStyle) PDBorderStyle.META.createNew();
			bs.setWidth(width);
			annot.setBorderStyle(bs);
		} else {
			bs.setWidth(width);
		}
		COSArray border = COSArray.create(3);
		border.add(COSInteger.create(0));
		border.add(COSInteger.create(0));
		border.add(COSFixed.create(width));
		annot.cosSetField(PDAnnotation.DK_Border, border);
	}

	/*
	 * ---------------------------------------------------------------- appearance streams
	 */

	/**
	 * Drops the normal appearance so that it is made again from the annotation's properties. Stamps
	 * (their appearance is the image) and widgets (state appearances) keep theirs.
	 */
	public static void annotClearAppearance(PDAnnotation annot) {
		annot.removeAttribute(ATTR_BUILT_APPEARANCE);
		if (annot instanceof PDWidgetAnnotation || PDStampAnnotation.CN_Subtype_Stamp.equals(annot.cosGetSubtype())) {
			return;
		}
		if (annot.cosHasField(PDAnnotation.DK_AP)) {
			annot.cosRemoveField(PDAnnotation.DK_AP);
		}
	}

	protected static PDForm getExistingAppearance(PDAnnotation annot) {
		PDAppearance appearance = annot.getAppearance();
		if (appearance == null) {
			return null;
		}
		return appearance.getNormalAppearance(annot.getAppearanceState());
	}

	/**
	 * The normal appearance of the annotation. When it has none, one is made for Text, FreeText,
	 * Ink, Highlight, Link, Stamp, Square, Circle and Line annotations and kept with the annotation
	 * object (not written to the document; see docFillEmptyAnnotAppearances). Null when there is
	 * none and none can be made.
	 */
	public static PDForm annotGetMakeAnnotAppearance(PDAnnotation annot) {
		PDForm form = getExistingAppearance(annot);
		if (form != null) {
			return form;
		}
		form = (PDForm) annot.getAttribute(ATTR_BUILT_APPEARANCE);
		if (form != null) {
			return form;
		}
		try {
			form = createAppearance(annot);
		} catch (RuntimeException e) {
			form = null;
		}
		if (form != null) {
			annot.setAttribute(ATTR_BUILT_APPEARANCE, form);
		}
		return form;
	}

	/**
	 * Writes a normal appearance into every annotation of the document that has none and for which
	 * one can be made.
	 */
	public static void docFillEmptyAnnotAppearances(PDDocument doc) {
		if (doc == null || doc.getPageTree() == null) {
			return;
		}
		for (PDPage page = doc.getPageTree().getFirstPage(); page != null; page = page.getNextPage()) {
			List<PDAnnotation> annotations = page.getAnnotations();
			if (annotations == null) {
				continue;
			}
			for (PDAnnotation annot : annotations) {
				if (annot == null || getExistingAppearance(annot) != null) {
					continue;
				}
				PDForm form = annotGetMakeAnnotAppearance(annot);
				if (form != null) {
					annotSetNormalAppearance(annot, form);
					annot.removeAttribute(ATTR_BUILT_APPEARANCE);
				}
			}
		}
	}

	/** Sets /AP << /N form >>. */
	public static void annotSetNormalAppearance(PDAnnotation annot, PDForm form) {
		PDAppearance appearance = (PDAppearance) PDAppearance.META.createNew();
		appearance.setNormalAppearance(null, form);
		annot.setAppearance(appearance);
	}

	protected static PDForm createAppearance(PDAnnotation annot) {
		CDSRectangle rect = annot.getRectangle();
		if (rect == null) {
			return null;
		}
		rect = rect.copy().normalize();
		COSName subtype = annot.cosGetSubtype();
		if (PDTextAnnotation.CN_Subtype_Text.equals(subtype)) {
			return createTextAppearance(annot, rect);
		} else if (PDFreeTextAnnotation.CN_Subtype_FreeText.equals(subtype)) {
			return createFreeTextAppearance(annot, rect);
		} else if (PDMarkupAnnotation.CN_Subtype_Ink.equals(subtype)) {
			return createInkAppearance(annot, rect);
		} else if (PDTextMarkupAnnotation.CN_Subtype_Highlight.equals(subtype)) {
			return createHighlightAppearance(annot, rect);
		} else if (PDLinkAnnotation.CN_Subtype_Link.equals(subtype)) {
			return createLinkAppearance(annot, rect);
		} else if (PDStampAnnotation.CN_Subtype_Stamp.equals(subtype)) {
			return createStampAppearance(annot, rect);
		} else if (PDMarkupAnnotation.CN_Subtype_Square.equals(subtype)
				|| PDMarkupAnnotation.CN_Subtype_Circle.equals(subtype)) {
			return createShapeAppearance(annot, rect, PDMarkupAnnotation.CN_Subtype_Circle.equals(subtype));
		} else if (PDMarkupAnnotation.CN_Subtype_Line.equals(subtype)) {
			return createLineAppearance(annot, rect);
		}
		return null;
	}

	/** A form with the given bounding box; its content is written by the creator. */
	protected static PDForm createForm(CDSRectangle bbox) {
		PDForm form = (PDForm) PDForm.META.createNew();
		form.setBoundingBox(bbox);
		form.setResources((PDResources) PDResources.META.createNew());
		return form;
	}

	protected static boolean setStrokeColor(CSCreator creator, float[] color) {
		if (color == null || color.length == 0) {
			return false;
		}
		if (color.length == 1) {
			creator.setStrokeColorGray(color[0]);
		} else if (color.length == 3) {
			creator.setStrokeColorRGB(color[0], color[1], color[2]);
		} else if (color.length == 4) {
			creator.setStrokeColorCMYK(color[0], color[1], color[2], color[3]);
		} else {
			return false;
		}
		return true;
	}

	protected static boolean setFillColor(CSCreator creator, float[] color) {
		if (color == null || color.length == 0) {
			return false;
		}
		if (color.length == 1) {
			creator.setNonStrokeColorGray(color[0]);
		} else if (color.length == 3) {
			creator.setNonStrokeColorRGB(color[0], color[1], color[2]);
		} else if (color.length == 4) {
			creator.setNonStrokeColorCMYK(color[0], color[1], color[2], color[3]);
		} else {
			return false;
		}
		return true;
	}

	protected static void setMultiply(CSCreator creator) {
		PDExtGState gs = (PDExtGState) PDExtGState.META.createNew();
		gs.cosSetField(CN_BM, CN_Multiply.copyShallow());
		creator.setExtendedState(COSName.constant("GSMultiply"), gs);
	}

	/** A note: a filled box with three text lines, in /C (yellow when unset). */
	protected static PDForm createTextAppearance(PDAnnotation annot, CDSRectangle rect) {
		float w = rect.getWidth();
		float h = rect.getHeight();
		PDForm form = createForm(new CDSRectangle(0, 0, w, h));
		CSCreator creator = CSCreator.createNew(form);
		try {
			if (!setFillColor(creator, annot.getColor())) {
				creator.setNonStrokeColorRGB(1, 1, 0);
			}
			creator.setStrokeColorGray(0);
			creator.setLineWidth(1);
			creator.penRectangle(0.5f, 0.5f, w - 1, h - 1);
			creator.pathFillStrokeNonZero();
			float margin = w / 5;
			for (int i = 1; i <= 3; i++) {
				float y = h - i * h / 4;
				creator.penMoveTo(margin, y);
				creator.penLineTo(w - margin, y);
			}
			creator.pathStroke();
		} finally {
			creator.close();
		}
		return form;
	}

	/**
	 * Free text: /C (or /IC) background, a border when the border width is above 0, and the
	 * contents in the /DA font, size and colour, wrapped at the box width. The box follows /Rotate.
	 */
	protected static PDForm createFreeTextAppearance(PDAnnotation annot, CDSRectangle rect) {
		int rotate = annot.getFieldInt(DK_Rotate, 0) % 360;
		if (rotate < 0) {
			rotate += 360;
		}
		boolean swap = rotate == 90 || rotate == 270;
		float w = swap ? rect.getHeight() : rect.getWidth();
		float h = swap ? rect.getWidth() : rect.getHeight();
		PDForm form = createForm(new CDSRectangle(0, 0, w, h));
		if (rotate == 90) {
			form.setMatrix(new CDSMatrix(0, 1, -1, 0, 0, 0));
		} else if (rotate == 180) {
			form.setMatrix(new CDSMatrix(-1, 0, 0, -1, 0, 0));
		} else if (rotate == 270) {
			form.setMatrix(new CDSMatrix(0, -1, 1, 0, 0, 0));
		}
		DefaultAppearance da = annotGetDefaultAppearance(annot);
		float borderWidth = annotGetBorderWidth(annot);
		CSCreator creator = CSCreator.createNew(form);
		try {
			float[] background = annot.getColor();
			if (background == null) {
				background = getColorArray(annot.cosGetField(PDMarkupAnnotation.DK_IC));
			}
			if (setFillColor(creator, background)) {
				creator.penRectangle(0, 0, w, h);
				creator.pathFillNonZero();
			}
			if (borderWidth > 0) {
				float[] stroke = colorToArray(annotGetBorderColor(annot, da));
				if (!setStrokeColor(creator, stroke)) {
					creator.setStrokeColorGray(0);
				}
				creator.setLineWidth(borderWidth);
				creator.penRectangle(borderWidth / 2, borderWidth / 2, w - borderWidth, h - borderWidth);
				creator.pathStroke();
			}
			String contents = annot.getContents();
			if (contents != null && contents.length() > 0) {
				float size = da.fontSize == null || da.fontSize <= 0 ? DEFAULT_FONT_SIZE : da.fontSize;
				PDFont font = PDFontType1.createNew(getStandardFontName(da.getFontName()));
				float margin = 2 + Math.max(0, borderWidth);
				List<String> lines = wrap(font, size, contents, w - 2 * margin);
				creator.saveState();
				creator.penRectangle(0, 0, w, h);
				creator.pathClipNonZero();
				creator.pathEnd();
				creator.textBegin();
				creator.textSetFont(COSName.constant("F1"), font, size);
				if (!setFillColor(creator, colorToArray(da.getNonStrokeColor()))) {
					creator.setNonStrokeColorGray(0);
				}
				float leading = size * 1.15f;
				float y = h - margin - size * 0.9f;
				creator.textSetTransform(1, 0, 0, 1, margin, y);
				for (int i = 0; i < lines.size(); i++) {
					if (i > 0) {
						creator.textLineMove(0, -leading);
					}
					showText(creator, font, lines.get(i));
				}
				creator.textEnd();
				creator.restoreState();
			}
		} finally {
			creator.close();
		}
		return form;
	}

	/** Breaks text at CR / LF and then at spaces so that no line is wider than width. */
	protected static List<String> wrap(PDFont font, float size, String text, float width) {
		List<String> result = new ArrayList<String>();
		for (String paragraph : text.split("\r\n|\r|\n", -1)) {
			StringBuilder line = new StringBuilder();
			for (String word : paragraph.split(" ", -1)) {
				String candidate = line.length() == 0 ? word : line + " " + word;
				if (line.length() > 0 && getTextWidth(font, size, candidate) > width) {
					result.add(line.toString());
					line = new StringBuilder(word);
				} else {
					line = new StringBuilder(candidate);
				}
			}
			result.add(line.toString());
		}
		return result;
	}

	protected static byte[] encode(PDFont font, String text) {
		Encoding encoding = font.getEncoding();
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		for (char c : text.toCharArray()) {
			byte[] encoded = encoding.encode(new char[] { c });
			// characters the encoding lacks do not decode back to themselves
			if (encoded.length != 1 || encoding.getDecoded(encoded[0] & 0xFF) != c) {
				encoded = encoding.encode(new char[] { '?' });
			}
			bytes.write(encoded, 0, encoded.length);
		}
		return bytes.toByteArray();
	}

	protected static float getTextWidth(PDFont font, float size, String text) {
		float width = 0;
		for (byte b : encode(font, text)) {
			width += font.getGlyphWidthEncoded(b & 0xFF);
		}
		return width * size / 1000f;
	}

	protected static void showText(CSCreator creator, PDFont font, String text) {
		byte[] bytes = encode(font, text);
		if (bytes.length > 0) {
			creator.textShow(bytes, 0, bytes.length);
		}
	}

	/** Ink: the strokes of /InkList in /C (black when unset) at the border width. */
	protected static PDForm createInkAppearance(PDAnnotation annot, CDSRectangle rect) {
		PDForm form = createForm(rect.copy());
		COSArray inkList = annot.cosGetField(PDMarkupAnnotation.DK_InkList).asArray();
		CSCreator creator = CSCreator.createNew(form);
		try {
			if (!setStrokeColor(creator, annot.getColor())) {
				creator.setStrokeColorGray(0);
			}
			float width = annotGetBorderWidth(annot);
			creator.setLineWidth(width <= 0 ? 1 : width);
			creator.setLineCap(1);
			creator.setLineJoin(1);
			if (inkList != null) {
				for (int i = 0; i < inkList.size(); i++) {
					float[] path = getColorArray(inkList.get(i));
					if (path == null || path.length < 2) {
						continue;
					}
					creator.penMoveTo(path[0], path[1]);
					if (path.length < 4) {
						creator.penLineTo(path[0], path[1]);
					}
					for (int j = 2; j + 1 < path.length; j += 2) {
						creator.penLineTo(path[j], path[j + 1]);
					}
					creator.pathStroke();
				}
			}
		} finally {
			creator.close();
		}
		return form;
	}

	/** Highlight: each quadrilateral of /QuadPoints (else the rectangle) filled in /C, multiplied. */
	protected static PDForm createHighlightAppearance(PDAnnotation annot, CDSRectangle rect) {
		PDForm form = createForm(rect.copy());
		float[] quads = annot.getFieldFixedArray(DK_QuadPoints, null);
		CSCreator creator = CSCreator.createNew(form);
		try {
			setMultiply(creator);
			if (!setFillColor(creator, annot.getColor())) {
				creator.setNonStrokeColorRGB(1, 1, 0);
			}
			if (quads == null || quads.length < 8) {
				creator.penRectangle(rect.getLowerLeftX(), rect.getLowerLeftY(), rect.getWidth(), rect.getHeight());
			} else {
				for (int i = 0; i + 7 < quads.length; i += 8) {
					creator.penMoveTo(quads[i], quads[i + 1]);
					creator.penLineTo(quads[i + 2], quads[i + 3]);
					creator.penLineTo(quads[i + 6], quads[i + 7]);
					creator.penLineTo(quads[i + 4], quads[i + 5]);
					creator.pathClose();
				}
			}
			creator.pathFillNonZero();
		} finally {
			creator.close();
		}
		return form;
	}

	/** Link: its border in /C (black when unset) when the border width is above 0, else empty. */
	protected static PDForm createLinkAppearance(PDAnnotation annot, CDSRectangle rect) {
		float w = rect.getWidth();
		float h = rect.getHeight();
		PDForm form = createForm(new CDSRectangle(0, 0, w, h));
		float width = annotGetBorderWidth(annot);
		CSCreator creator = CSCreator.createNew(form);
		try {
			if (width > 0) {
				if (!setStrokeColor(creator, annot.getColor())) {
					creator.setStrokeColorGray(0);
				}
				creator.setLineWidth(width);
				creator.penRectangle(width / 2, width / 2, w - width, h - width);
				creator.pathStroke();
			}
		} finally {
			creator.close();
		}
		return form;
	}

	/** A stamp without image: its icon name (/Name) in a red frame. */
	protected static PDForm createStampAppearance(PDAnnotation annot, CDSRectangle rect) {
		float w = rect.getWidth();
		float h = rect.getHeight();
		PDForm form = createForm(new CDSRectangle(0, 0, w, h));
		String label = annot.getFieldString(DK_Name, null);
		COSName name = annot.cosGetField(DK_Name).asName();
		if (name != null) {
			label = name.stringValue();
		}
		if (label == null) {
			label = "Draft";
		}
		CSCreator creator = CSCreator.createNew(form);
		try {
			float[] color = annot.getColor();
			if (!setStrokeColor(creator, color)) {
				creator.setStrokeColorRGB(0.8f, 0, 0);
			}
			if (!setFillColor(creator, color)) {
				creator.setNonStrokeColorRGB(0.8f, 0, 0);
			}
			float lw = Math.max(1, Math.min(w, h) / 20);
			creator.setLineWidth(lw);
			creator.penRectangle(lw / 2, lw / 2, w - lw, h - lw);
			creator.pathStroke();
			PDFont font = PDFontType1.createNew(PDFontType1.FONT_Helvetica_Bold);
			float textWidth = getTextWidth(font, 1, label);
			float size = Math.min(h * 0.6f, textWidth > 0 ? (w - 4 * lw) / textWidth : h);
			if (size > 0) {
				creator.textBegin();
				creator.textSetFont(COSName.constant("F1"), font, size);
				creator.textSetTransform(1, 0, 0, 1, (w - textWidth * size) / 2, (h - size * 0.7f) / 2);
				showText(creator, font, label);
				creator.textEnd();
			}
		} finally {
			creator.close();
		}
		return form;
	}

	/** Square or circle: outline in /C at the border width, filled with /IC. */
	protected static PDForm createShapeAppearance(PDAnnotation annot, CDSRectangle rect, boolean circle) {
		float w = rect.getWidth();
		float h = rect.getHeight();
		PDForm form = createForm(new CDSRectangle(0, 0, w, h));
		float width = annotGetBorderWidth(annot);
		CSCreator creator = CSCreator.createNew(form);
		try {
			boolean fill = setFillColor(creator, getColorArray(annot.cosGetField(PDMarkupAnnotation.DK_IC)));
			boolean stroke = width > 0 && setStrokeColor(creator, annot.getColor());
			if (fill || stroke) {
				creator.setLineWidth(width);
				float inset = stroke ? width / 2 : 0;
				if (circle) {
					creator.penEllipse(w / 2, h / 2, w / 2 - inset, h / 2 - inset);
				} else {
					creator.penRectangle(inset, inset, w - 2 * inset, h - 2 * inset);
				}
				if (fill && stroke) {
					creator.pathFillStrokeNonZero();
				} else if (fill) {
					creator.pathFillNonZero();
				} else {
					creator.pathStroke();
				}
			}
		} finally {
			creator.close();
		}
		return form;
	}

	/** Line: /L in /C (black when unset) at the border width. */
	protected static PDForm createLineAppearance(PDAnnotation annot, CDSRectangle rect) {
		float[] line = annot.getFieldFixedArray(PDMarkupAnnotation.DK_L, null);
		if (line == null || line.length < 4) {
			return null;
		}
		PDForm form = createForm(rect.copy());
		CSCreator creator = CSCreator.createNew(form);
		try {
			if (!setStrokeColor(creator, annot.getColor())) {
				creator.setStrokeColorGray(0);
			}
			float width = annotGetBorderWidth(annot);
			creator.setLineWidth(width <= 0 ? 1 : width);
			creator.penMoveTo(line[0], line[1]);
			creator.penLineTo(line[2], line[3]);
			creator.pathStroke();
		} finally {
			creator.close();
		}
		return form;
	}
}
