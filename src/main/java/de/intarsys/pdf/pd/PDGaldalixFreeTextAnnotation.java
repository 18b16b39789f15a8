/*
 * Reads and writes a free text annotation's font family and size through a default appearance
 * object that PDGaldalixAppearanceTools loads from and stores back to the annotation. Each setter
 * gets the current default appearance, or a new one, changes one property, writes it back and then
 * clears the annotation's appearance. Getters never create a default appearance; they return null
 * when there is none.
 */
package de.intarsys.pdf.pd;

import de.intarsys.pdf.cos.COSBasedObject;
import de.intarsys.pdf.cos.COSObject;

/**
 * A free text annotation whose font family and size are read and written through /DA.
 */
public class PDGaldalixFreeTextAnnotation extends PDFreeTextAnnotation {

	public static class MetaClass extends PDFreeTextAnnotation.MetaClass {
		protected MetaClass(Class instanceClass) {
			super(instanceClass);
		}

		@Override
		protected COSBasedObject doCreateCOSBasedObject(COSObject object) {
			return new PDGaldalixFreeTextAnnotation(object);
		}
	}

	/**
	 * MetaClass.class.getDeclaringClass() is this annotation class, so META's instance type and
	 * its doCreateCOSBasedObject both yield PDGaldalixFreeTextAnnotation.
	 */
	public static final MetaClass META = new MetaClass(MetaClass.class.getDeclaringClass());

	public PDGaldalixFreeTextAnnotation(COSObject object) {
		super(object);
	}

	public PDGaldalixFreeTextAnnotation(PDAnnotation annotation) {
		this(annotation.cosGetObject());
	}

	/**
	 * Falls back to annotCreateDefaultAppearance only when the annotation has none yet, so a
	 * setter changes one property and keeps any family or size already stored.
	 */
	protected PDGaldalixAppearanceTools.DefaultAppearance getOrCreateDefaultAppearance() {
		PDGaldalixAppearanceTools.DefaultAppearance da = PDGaldalixAppearanceTools.annotGetDefaultAppearance(this);
		if (da == null) {
			da = PDGaldalixAppearanceTools.annotCreateDefaultAppearance(this);
		}
		return da;
	}

	/**
	 * The family name as given (for example "Courier", "Times New Roman"). The three standard
	 * families are written as their /DA names Helv, TiRo and Cour.
	 */
	public void setFontFamily(String fontFamily) {
		PDGaldalixAppearanceTools.DefaultAppearance da = getOrCreateDefaultAppearance();
		da.setFontFamilyName(fontFamily);
		// Stores the changed object on the annotation before the appearance is cleared, so the
		// cleared appearance is followed by the new /DA values.
		PDGaldalixAppearanceTools.annotSetDefaultAppearance(this, da);
		PDGaldalixAppearanceTools.annotClearAppearance(this);
	}

	public String getFontFamily() {
		PDGaldalixAppearanceTools.DefaultAppearance da = PDGaldalixAppearanceTools.annotGetDefaultAppearance(this);
		return da == null ? null : da.getFontFamilyName();
	}

	public void setFontSize(float fontSize) {
		PDGaldalixAppearanceTools.DefaultAppearance da = getOrCreateDefaultAppearance();
		da.fontSize = fontSize;
		PDGaldalixAppearanceTools.annotSetDefaultAppearance(this, da);
		PDGaldalixAppearanceTools.annotClearAppearance(this);
	}

	/**
	 * A boxed Float, so an annotation without a default appearance yields null instead of a size.
	 */
	public Float getFontSize() {
		PDGaldalixAppearanceTools.DefaultAppearance da = PDGaldalixAppearanceTools.annotGetDefaultAppearance(this);
		return da == null ? null : da.fontSize;
	}
}
