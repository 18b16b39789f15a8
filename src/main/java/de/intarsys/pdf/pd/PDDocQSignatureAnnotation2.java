package de.intarsys.pdf.pd;

import de.intarsys.pdf.cds.CDSRectangle;
import de.intarsys.pdf.content.common.CSCreator;
import de.intarsys.pdf.cos.COSBasedObject;
import de.intarsys.pdf.cos.COSName;
import de.intarsys.pdf.cos.COSObject;
import de.intarsys.pdf.font.PDFont;
import de.intarsys.pdf.font.PDFontType1;

/**
 * The widget of a DocQ signature place that has not been signed yet: a check box field named
 * DocQ-Signature-&lt;name&gt;, unchecked, showing the "unsigned" template.
 */
public class PDDocQSignatureAnnotation2 extends PDGaldalixWidgetAnnotation {

	public static class MetaClass extends PDWidgetAnnotation.MetaClass {
		protected MetaClass(Class instanceClass) {
			super(instanceClass);
		}

		@Override
		protected COSBasedObject doCreateCOSBasedObject(COSObject object) {
			return new PDDocQSignatureAnnotation2(object);
		}
	}

	/** The prefix of every DocQ signature field name. */
	public static final String NAME_PREFIX = "DocQ-Signature-";

	public static final MetaClass META = new MetaClass(MetaClass.class.getDeclaringClass());

	/** A new DocQ signature field in form, with this widget. */
	public static PDDocQSignatureAnnotation2 createNew(PDAcroForm form) {
		PDDocQSignatureAnnotation2 widget = (PDDocQSignatureAnnotation2) META.createNew();
		initNew(widget, PDAcroFormField.CN_FT_Btn, form);
		return widget;
	}

	public PDDocQSignatureAnnotation2(COSObject object) {
		super(object);
	}

	public PDDocQSignatureAnnotation2(PDAnnotation annotation) {
		this(annotation.cosGetObject());
	}

	/** Names the field DocQ-Signature-name. */
	@Override
	public void setLocalName(String name) {
		super.setLocalName(name != null && name.startsWith(NAME_PREFIX) ? name : NAME_PREFIX + name);
	}

	/** Shows template, stretched over the widget rectangle. */
	public void setUnsignedAppearance(PDForm template) {
		PDGaldalixAppearanceTools.annotSetNormalAppearance(this, composeForm(getRectangle(), template, null, null));
	}

	/**
	 * A form of the size of rect showing template stretched over it, image fitted into it keeping
	 * its aspect ratio, and the text lines (Helvetica) from the top left. Any part may be null.
	 */
	protected static PDForm composeForm(CDSRectangle rect, PDForm template, PDImage image, String text) {
		float w = rect == null ? 100 : Math.abs(rect.getWidth());
		float h = rect == null ? 50 : Math.abs(rect.getHeight());
		PDForm form = PDGaldalixAppearanceTools.createForm(new CDSRectangle(0, 0, w, h));
		CSCreator creator = CSCreator.createNew(form);
		try {
			if (template != null && template.getBoundingBox() != null) {
				CDSRectangle box = template.getBoundingBox().copy().normalize();
				if (box.getWidth() > 0 && box.getHeight() > 0) {
					float sx = w / box.getWidth();
					float sy = h / box.getHeight();
					creator.saveState();
					creator.transform(sx, 0, 0, sy, -box.getLowerLeftX() * sx, -box.getLowerLeftY() * sy);
					creator.doXObject(COSName.constant("Tpl"), template);
					creator.restoreState();
				}
			}
			if (image != null && image.getWidth() > 0 && image.getHeight() > 0) {
				float scale = Math.min(w / image.getWidth(), h / image.getHeight());
				float iw = image.getWidth() * scale;
				float ih = image.getHeight() * scale;
				creator.saveState();
				creator.transform(iw, 0, 0, ih, (w - iw) / 2, (h - ih) / 2);
				creator.doXObject(COSName.constant("Img"), image);
				creator.restoreState();
			}
			if (text != null && text.length() > 0) {
				PDFont font = PDFontType1.createNew(PDFontType1.FONT_Helvetica);
				float size = 7;
				creator.textBegin();
				creator.textSetFont(COSName.constant("F1"), font, size);
				creator.setNonStrokeColorGray(0);
				creator.textSetTransform(1, 0, 0, 1, 4, h - 4 - size);
				boolean first = true;
				for (String line : text.split("\r\n|\r|\n")) {
					if (!first) {
						creator.textLineMove(0, -size * 1.2f);
					}
					PDGaldalixAppearanceTools.showText(creator, font, line);
					first = false;
				}
				creator.textEnd();
			}
		} finally {
			creator.close();
		}
		return form;
	}
}
