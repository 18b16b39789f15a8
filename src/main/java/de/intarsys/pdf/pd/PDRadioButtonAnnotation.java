package de.intarsys.pdf.pd;

import de.intarsys.pdf.cos.COSBasedObject;
import de.intarsys.pdf.cos.COSName;
import de.intarsys.pdf.cos.COSObject;

/**
 * One button of a radio button group. The group is the radio field named by setGroup (found in,
 * or added to, form); the value is the name of this button's on state.
 */
public class PDRadioButtonAnnotation extends PDGaldalixWidgetAnnotation {

	public static class MetaClass extends PDWidgetAnnotation.MetaClass {
		protected MetaClass(Class instanceClass) {
			super(instanceClass);
		}

		@Override
		protected COSBasedObject doCreateCOSBasedObject(COSObject object) {
			return new PDRadioButtonAnnotation(object);
		}
	}

	public static final MetaClass META = new MetaClass(MetaClass.class.getDeclaringClass());

	/** The form in which setGroup looks up or adds the group field. */
	public PDAcroForm form;

	/** A new radio button widget of form; it joins a group with setGroup. */
	public static PDRadioButtonAnnotation createNew(PDAcroForm form) {
		PDRadioButtonAnnotation widget = (PDRadioButtonAnnotation) META.createNew();
		widget.form = form;
		initNew(widget, null, form);
		return widget;
	}

	public PDRadioButtonAnnotation(COSObject object) {
		super(object);
	}

	public PDRadioButtonAnnotation(PDAnnotation annotation) {
		this(annotation.cosGetObject());
	}

	protected PDAcroForm getForm() {
		if (form == null && getDoc() != null) {
			form = getDoc().getAcroForm();
		}
		return form;
	}

	/** Puts this button into the radio field named group, which is made when there is none. */
	public void setGroup(String group) {
		PDAcroFormField current = getField();
		if (current != null && group != null && group.equals(current.getLocalName())) {
			return;
		}
		PDAcroForm acroForm = getForm();
		PDAcroFormField field = acroForm == null ? null : acroForm.getField(group);
		if (!(field instanceof PDAFButtonField)) {
			PDAFButtonField button = (PDAFButtonField) PDAFButtonField.META.createNew();
			button.getFieldFlags().setRadio(true);
			button.getFieldFlags().setNoToggleToOff(true);
			button.setLocalName(group);
			if (acroForm != null) {
				acroForm.addField(button);
			}
			field = button;
		}
		if (current != null && current.cosGetDict() != cosGetDict() && current.cosGetDict() != field.cosGetDict()) {
			current.cosRemoveKid(cosGetDict());
		}
		field.addAnnotation(this);
		if (field.cosGetFieldInheritable(PDAcroFormField.DK_DA).isNull()) {
			field.setDefaultAppearanceFont(de.intarsys.pdf.font.PDFontType1
					.createNew(de.intarsys.pdf.font.PDFontType1.FONT_Helvetica));
		}
	}

	public String getGroup() {
		PDAcroFormField field = getField();
		return field == null ? null : field.getLocalName();
	}

	/** The name of this button's on state (its export value). */
	public void setValue(String value) {
		boolean checked = getChecked();
		createButtonAppearances(COSName.create(value), true);
		setChecked(checked);
	}

	public String getValue() {
		COSName on = getOnStateName();
		return on == null ? null : on.stringValue();
	}

	/** Switches this button on (and so the others of the group off in the field value) or off. */
	public void setChecked(boolean checked) {
		COSName on = getOnStateName();
		if (on == null) {
			on = COSName.constant("On");
			createButtonAppearances(on, true);
		}
		PDAcroFormField field = getField();
		if (checked) {
			setAppearanceState(on);
			if (field != null) {
				field.cosSetField(PDAcroFormField.DK_V, on.copyShallow());
			}
		} else {
			setAppearanceState(CN_State_Off);
			if (field != null && on.equals(field.cosGetField(PDAcroFormField.DK_V))) {
				field.cosSetField(PDAcroFormField.DK_V, CN_State_Off.copyShallow());
			}
		}
	}

	public boolean getChecked() {
		COSName state = getAppearanceState();
		return state != null && !CN_State_Off.equals(state);
	}
}
