package de.intarsys.pdf.pd;

import java.net.URL;

import de.intarsys.pdf.cos.COSBasedObject;
import de.intarsys.pdf.cos.COSName;
import de.intarsys.pdf.cos.COSObject;

/**
 * The widget of a push button that submits the form to a URL.
 */
public class PDSubmitButtonAnnotation extends PDGaldalixWidgetAnnotation {

	public static class MetaClass extends PDWidgetAnnotation.MetaClass {
		protected MetaClass(Class instanceClass) {
			super(instanceClass);
		}

		@Override
		protected COSBasedObject doCreateCOSBasedObject(COSObject object) {
			return new PDSubmitButtonAnnotation(object);
		}
	}

	public static final MetaClass META = new MetaClass(MetaClass.class.getDeclaringClass());

	/** A new push button field in form, with this widget. */
	public static PDSubmitButtonAnnotation createNew(PDAcroForm form) {
		PDSubmitButtonAnnotation widget = (PDSubmitButtonAnnotation) META.createNew();
		PDAFButtonField field = (PDAFButtonField) initNew(widget, PDAcroFormField.CN_FT_Btn, form);
		field.setPushbutton(true);
		return widget;
	}

	public PDSubmitButtonAnnotation(COSObject object) {
		super(object);
	}

	public PDSubmitButtonAnnotation(PDAnnotation annotation) {
		this(annotation.cosGetObject());
	}

	/** The caption (/MK /CA). */
	public void setNormalCaption(String caption) {
		getOrCreateAppearanceCharacteristics().setNormalCaption(caption);
	}

	public String getNormalCaption() {
		PDAppearanceCharacteristics mk = getAppearanceCharacteristics();
		return mk == null ? null : mk.getNormalCaption();
	}

	/** Sets a SubmitForm action to url. */
	public void setTarget(URL url) {
		PDActionSubmitForm action = PDActionSubmitForm.createNew(url);
		// a URL file specification (/FS /URL), so viewers submit to the URL and not to a file
		action.cosGetField(PDActionSubmitForm.DK_F).asDictionary().put(PDFileSpecification.DK_FS, PDFileSpecification.CN_FS_URL);
		setAction(action);
	}

	public String getTarget() {
		PDAction action = getAction();
		if (action == null) {
			return null;
		}
		// /F is a URL file specification: a string or a dictionary whose /F is the URL
		de.intarsys.pdf.cos.COSObject spec = action.cosGetField(COSName.constant("F"));
		if (spec.asDictionary() != null) {
			spec = spec.asDictionary().get(COSName.constant("F"));
		}
		return spec.isNull() ? null : spec.stringValue();
	}
}
