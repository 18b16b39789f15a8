package de.intarsys.pdf.pd;

import de.intarsys.pdf.cos.COSBasedObject;
import de.intarsys.pdf.cos.COSObject;

/**
 * The widget of a choice field shown as a combo box.
 */
public class PDComboBoxAnnotation extends PDChoiceAnnotation {

	public static class MetaClass extends PDChoiceAnnotation.MetaClass {
		protected MetaClass(Class instanceClass) {
			super(instanceClass);
		}

		@Override
		protected COSBasedObject doCreateCOSBasedObject(COSObject object) {
			return new PDComboBoxAnnotation(object);
		}
	}

	public static final MetaClass META = new MetaClass(MetaClass.class.getDeclaringClass());

	/** A new choice field in form, with this widget. */
	public static PDComboBoxAnnotation createNew(PDAcroForm form) {
		PDComboBoxAnnotation widget = (PDComboBoxAnnotation) META.createNew();
		PDAcroFormField field = initNew(widget, PDAcroFormField.CN_FT_Ch, form);
		field.getFieldFlags().setCombo(true);
		return widget;
	}

	public PDComboBoxAnnotation(COSObject object) {
		super(object);
	}

	public PDComboBoxAnnotation(PDAnnotation annotation) {
		this(annotation.cosGetObject());
	}
}
