package de.intarsys.pdf.pd;

import de.intarsys.pdf.cos.COSBasedObject;
import de.intarsys.pdf.cos.COSName;
import de.intarsys.pdf.cos.COSObject;

/**
 * Read access to a DocQ signature widget: its name (the field name without the DocQ-Signature-
 * prefix) and whether it is signed and valid (the check box value is on).
 */
public class PDDocQSignatureAnnotation1 extends PDGaldalixWidgetAnnotation {

	public static class MetaClass extends PDWidgetAnnotation.MetaClass {
		protected MetaClass(Class instanceClass) {
			super(instanceClass);
		}

		@Override
		protected COSBasedObject doCreateCOSBasedObject(COSObject object) {
			return new PDDocQSignatureAnnotation1(object);
		}
	}

	public static final MetaClass META = new MetaClass(MetaClass.class.getDeclaringClass());

	public PDDocQSignatureAnnotation1(COSObject object) {
		super(object);
	}

	public PDDocQSignatureAnnotation1(PDAnnotation annotation) {
		this(annotation.cosGetObject());
	}

	@Override
	public String getName() {
		String name = getLocalName();
		if (name != null && name.startsWith(PDDocQSignatureAnnotation2.NAME_PREFIX)) {
			return name.substring(PDDocQSignatureAnnotation2.NAME_PREFIX.length());
		}
		return name;
	}

	public boolean isValid() {
		PDAcroFormField field = getField();
		COSObject value = field == null ? null : field.cosGetValue();
		COSName name = value == null ? null : value.asName();
		return name != null && !CN_State_Off.equals(name);
	}
}
