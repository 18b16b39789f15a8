package de.intarsys.pdf.pd;

import de.intarsys.pdf.cos.COSBasedObject;
import de.intarsys.pdf.cos.COSName;
import de.intarsys.pdf.cos.COSObject;

/**
 * The widget of a check box field; its on state is /Yes unless the appearance names another.
 */
public class PDCheckBoxAnnotation extends PDGaldalixWidgetAnnotation {

	public static class MetaClass extends PDWidgetAnnotation.MetaClass {
		protected MetaClass(Class instanceClass) {
			super(instanceClass);
		}

		@Override
		protected COSBasedObject doCreateCOSBasedObject(COSObject object) {
			return new PDCheckBoxAnnotation(object);
		}
	}

	public static final COSName CN_State_Yes = COSName.constant("Yes");

	public static final MetaClass META = new MetaClass(MetaClass.class.getDeclaringClass());

	/** A new check box field in form, with this widget, unchecked. */
	public static PDCheckBoxAnnotation createNew(PDAcroForm form) {
		PDCheckBoxAnnotation widget = (PDCheckBoxAnnotation) META.createNew();
		initNew(widget, PDAcroFormField.CN_FT_Btn, form);
		widget.setChecked(false);
		return widget;
	}

	public PDCheckBoxAnnotation(COSObject object) {
		super(object);
	}

	public PDCheckBoxAnnotation(PDAnnotation annotation) {
		this(annotation.cosGetObject());
	}

	protected COSName getOnState() {
		COSName on = getOnStateName();
		return on == null ? CN_State_Yes : on;
	}

	/** Sets the value of the field (/V) and the state of the widget (/AS). */
	public void setChecked(boolean checked) {
		COSName on = getOnState();
		if (getOnStateName() == null) {
			createButtonAppearances(on, false);
		}
		COSName state = checked ? on : CN_State_Off;
		PDAcroFormField field = getField();
		if (field != null) {
			field.cosSetField(PDAcroFormField.DK_V, state.copyShallow());
		}
		setAppearanceState(state);
	}

	public boolean getChecked() {
		COSName state = getAppearanceState();
		return state != null && !CN_State_Off.equals(state);
	}
}
