/*
 * Represents the widget of a text field and creates it together with its field in a form. The
 * multi-line flag is read from and written to the widget's field, not to the widget.
 */
package de.intarsys.pdf.pd;

import de.intarsys.pdf.cos.COSBasedObject;
import de.intarsys.pdf.cos.COSObject;

/**
 * The widget of a text field.
 */
public class PDTextFieldAnnotation extends PDGaldalixWidgetAnnotation {

	public static class MetaClass extends PDWidgetAnnotation.MetaClass {
		protected MetaClass(Class instanceClass) {
			super(instanceClass);
		}

		@Override
		protected COSBasedObject doCreateCOSBasedObject(COSObject object) {
			return new PDTextFieldAnnotation(object);
		}
	}

	public static final MetaClass META = new MetaClass(MetaClass.class.getDeclaringClass());

	/** A new text field in form, with this widget. */
	public static PDTextFieldAnnotation createNew(PDAcroForm form) {
		PDTextFieldAnnotation widget = (PDTextFieldAnnotation) META.createNew();
		// The Tx field type passed here makes the new field a text field.
		initNew(widget, PDAcroFormField.CN_FT_Tx, form);
		return widget;
	}

	public PDTextFieldAnnotation(COSObject object) {
		super(object);
	}

	public PDTextFieldAnnotation(PDAnnotation annotation) {
		this(annotation.cosGetObject());
	}

	/**
	 * Does nothing when the widget has no field, so the flag is dropped on a widget without one.
	 */
	public void setMultiLine(boolean multiLine) {
		PDAcroFormField field = getField();
		if (field != null) {
			field.setMultiline(multiLine);
		}
	}

	public boolean isMultiLine() {
		PDAcroFormField field = getField();
		// A widget without a field reads as single-line.
		return field != null && field.isMultiline();
	}
}
