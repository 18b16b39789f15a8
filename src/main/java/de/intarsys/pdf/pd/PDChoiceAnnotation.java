/*
 * Lets a choice widget read and write its field's options and value. Options go through
 * getChoiceField, so a widget without a field, or with a field of another type, ignores setOptions
 * and reports no options. MetaClass makes the COS layer wrap objects as this class.
 */
package de.intarsys.pdf.pd;

import java.util.List;

import de.intarsys.pdf.cos.COSBasedObject;
import de.intarsys.pdf.cos.COSObject;

/**
 * The widget of a choice field (combo box or list box).
 */
public class PDChoiceAnnotation extends PDGaldalixWidgetAnnotation {

	public static class MetaClass extends PDWidgetAnnotation.MetaClass {
		protected MetaClass(Class instanceClass) {
			super(instanceClass);
		}

		@Override
		protected COSBasedObject doCreateCOSBasedObject(COSObject object) {
			return new PDChoiceAnnotation(object);
		}
	}

	public static final MetaClass META = new MetaClass(MetaClass.class.getDeclaringClass());

	public PDChoiceAnnotation(COSObject object) {
		super(object);
	}

	public PDChoiceAnnotation(PDAnnotation annotation) {
		this(annotation.cosGetObject());
	}

	protected PDAFChoiceField getChoiceField() {
		PDAcroFormField field = getField();
		// instanceof is false for null, so a missing field also yields null.
		return field instanceof PDAFChoiceField ? (PDAFChoiceField) field : null;
	}

	/** The options, each shown and exported under the same text. */
	public void setOptions(String[] options) {
		PDAFChoiceField field = getChoiceField();
		if (field != null) {
			field.setOptions(options, options);
		}
	}

	public String[] getOptions() {
		PDAFChoiceField field = getChoiceField();
		if (field == null) {
			return new String[0];
		}
		List names = field.getOptionNames();
		// Never returns null: a missing option list gives an empty array, and otherwise the names
		// are copied into a String array of the same length.
		return names == null ? new String[0] : (String[]) names.toArray(new String[names.size()]);
	}

	/** Selects the option value. */
	public void setValue(String value) {
		setValueString(value);
	}
}
