package de.intarsys.pdf.pd;

import de.intarsys.pdf.cos.COSBasedObject;
import de.intarsys.pdf.cos.COSObject;

/**
 * The widget of a choice field shown as a list box.
 */
public class PDListBoxAnnotation extends PDChoiceAnnotation {

	public static class MetaClass extends PDChoiceAnnotation.MetaClass {
		protected MetaClass(Class instanceClass) {
			super(instanceClass);
		}

		@Override
		protected COSBasedObject doCreateCOSBasedObject(COSObject object) {
			return new PDListBoxAnnotation(object);
		}
	}

	public static final MetaClass META = new MetaClass(MetaClass.class.getDeclaringClass());

	/** A new choice field in form, with this widget. */
	public static PDListBoxAnnotation createNew(PDAcroForm form) {
		PDListBoxAnnotation widget = (PDListBoxAnnotation) META.createNew();
		PDAcroFormField field = initNew(widget, PDAcroFormField.CN_FT_Ch, form);
		field.getFieldFlags().setCombo(false);
		return widget;
	}

	public PDListBoxAnnotation(COSObject object) {
		super(object);
	}

	public PDListBoxAnnotation(PDAnnotation annotation) {
		this(annotation.cosGetObject());
	}
}
