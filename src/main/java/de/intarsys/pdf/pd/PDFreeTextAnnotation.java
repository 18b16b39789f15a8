package de.intarsys.pdf.pd;

import de.intarsys.pdf.cos.COSBasedObject;
import de.intarsys.pdf.cos.COSName;
import de.intarsys.pdf.cos.COSObject;

/**
 * A free text annotation (PDF 1.7 section 12.5.6.6). /DA is required; it is written when the
 * annotation is made from scratch.
 */
public class PDFreeTextAnnotation extends PDMarkupAnnotation {

	public static class MetaClass extends PDMarkupAnnotation.MetaClass {
		protected MetaClass(Class instanceClass) {
			super(instanceClass);
		}

		@Override
		protected COSBasedObject doCreateCOSBasedObject(COSObject object) {
			return new PDFreeTextAnnotation(object);
		}
	}

	public static final COSName CN_Subtype_FreeText = COSName.constant("FreeText");

	public static final COSName DK_DA = COSName.constant("DA");

	public static final COSName DK_DS = COSName.constant("DS");

	public static final COSName DK_Q = COSName.constant("Q");

	public static final MetaClass META = new MetaClass(MetaClass.class.getDeclaringClass());

	public PDFreeTextAnnotation(COSObject object) {
		super(object);
	}

	public PDFreeTextAnnotation(PDAnnotation annotation) {
		this(annotation.cosGetObject());
	}

	/**
	 * The annotation as this class when it is a /FreeText one, which jPod's factory makes a
	 * PDAnyAnnotation. The new object is kept on the dictionary, where the factory looks first, so
	 * later lookups give the same object.
	 */
	public static PDAnnotation createFromAny(PDAnnotation annot) {
		if (!(annot instanceof PDAnyAnnotation) || !CN_Subtype_FreeText.equals(annot.cosGetSubtype())) {
			return annot;
		}
		Object known = annot.cosGetDict().getAttribute(PDAnnotation.class);
		if (!(known instanceof PDFreeTextAnnotation)) {
			known = new PDFreeTextAnnotation(annot);
			annot.cosGetDict().setAttribute(PDAnnotation.class, known);
		}
		return (PDAnnotation) known;
	}

	@Override
	protected COSName cosGetExpectedSubtype() {
		return CN_Subtype_FreeText;
	}

	@Override
	protected void initializeFromScratch() {
		super.initializeFromScratch();
		PDGaldalixAppearanceTools.annotSetDefaultAppearance(this,
				PDGaldalixAppearanceTools.annotCreateDefaultAppearance(this));
	}

	@Override
	public String getSubtypeLabel() {
		return "FreeText";
	}
}
