/*
 * Wraps square and circle annotations in one class and reports Square as the expected subtype. The
 * border colour maps to /C through getColor and setColor, and the inner colour maps to the
 * inherited /IC accessors. Setting either colour to null removes the entry instead of passing null
 * on.
 */
package de.intarsys.pdf.pd;

import de.intarsys.pdf.cos.COSBasedObject;
import de.intarsys.pdf.cos.COSName;
import de.intarsys.pdf.cos.COSObject;

/**
 * A square or circle annotation; the caller picks the subtype with cosSetSubtype. The border
 * colour is /C and the inner colour /IC.
 */
public class PDGaldalixShapeAnnotation extends PDMarkupAnnotation implements IStylableAnnotation {

	public static class MetaClass extends PDMarkupAnnotation.MetaClass {
		protected MetaClass(Class instanceClass) {
			super(instanceClass);
		}

		@Override
		protected COSBasedObject doCreateCOSBasedObject(COSObject object) {
			return new PDGaldalixShapeAnnotation(object);
		}
	}

	public static final MetaClass META = new MetaClass(MetaClass.class.getDeclaringClass());

	public PDGaldalixShapeAnnotation(COSObject object) {
		super(object);
	}

	public PDGaldalixShapeAnnotation(PDAnnotation annotation) {
		this(annotation.cosGetObject());
	}

	@Override
	protected COSName cosGetExpectedSubtype() {
		return CN_Subtype_Square;
	}

	/**
	 * For this annotation the stylable border colour is the annotation colour /C.
	 */
	@Override
	public float[] getBorderColor() {
		return getColor();
	}

	@Override
	public void setBorderColor(float[] color) {
		if (color == null) {
			cosRemoveField(DK_C);
		} else {
			setColor(color);
		}
	}

	@Override
	public float[] getInnerColor() {
		return super.getInnerColor();
	}

	@Override
	public void setInnerColor(float[] color) {
		if (color == null) {
			cosRemoveField(DK_IC);
		} else {
			super.setInnerColor(color);
		}
	}
}
