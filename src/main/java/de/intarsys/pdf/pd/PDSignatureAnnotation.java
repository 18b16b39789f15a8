/*
 * Wraps a signature field's widget dictionary in its own Java type, and the META factory builds
 * each instance from a COS object through doCreateCOSBasedObject.
 */
package de.intarsys.pdf.pd;

import de.intarsys.pdf.cos.COSBasedObject;
import de.intarsys.pdf.cos.COSObject;

/**
 * The widget of a signature field (/FT /Sig).
 */
public class PDSignatureAnnotation extends PDGaldalixWidgetAnnotation {

	public static class MetaClass extends PDWidgetAnnotation.MetaClass {
		protected MetaClass(Class instanceClass) {
			super(instanceClass);
		}

		@Override
		protected COSBasedObject doCreateCOSBasedObject(COSObject object) {
			return new PDSignatureAnnotation(object);
		}
	}

	/**
	 * MetaClass.class.getDeclaringClass() resolves to PDSignatureAnnotation, so the factory is
	 * bound to the enclosing class.
	 */
	public static final MetaClass META = new MetaClass(MetaClass.class.getDeclaringClass());

	public PDSignatureAnnotation(COSObject object) {
		super(object);
	}

	public PDSignatureAnnotation(PDAnnotation annotation) {
		this(annotation.cosGetObject());
	}
}
