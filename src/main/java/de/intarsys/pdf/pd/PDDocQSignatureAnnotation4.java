package de.intarsys.pdf.pd;

import java.io.File;
import java.io.IOException;

import de.intarsys.pdf.cds.CDSRectangle;
import de.intarsys.pdf.cos.COSBasedObject;
import de.intarsys.pdf.cos.COSDictionary;
import de.intarsys.pdf.cos.COSName;
import de.intarsys.pdf.cos.COSObject;

/**
 * The widget of a signed DocQ signature: a check box field named DocQ-Signature-&lt;id&gt; whose
 * on state (/Valid) shows the "signed" template with the signer's image and whose Off state
 * shows the "invalid" template. A companion field &lt;name&gt;-info (the meta popup) shows the
 * signing data; it is hidden and shown while the mouse is over the signature.
 */
public class PDDocQSignatureAnnotation4 extends PDDocQSignatureAnnotation2 {

	public static class MetaClass extends PDWidgetAnnotation.MetaClass {
		protected MetaClass(Class instanceClass) {
			super(instanceClass);
		}

		@Override
		protected COSBasedObject doCreateCOSBasedObject(COSObject object) {
			return new PDDocQSignatureAnnotation4(object);
		}
	}

	public static final COSName CN_State_Valid = COSName.constant("Valid");

	public static final COSName DK_DocQSignTime = COSName.constant("DocQSignTime");

	public static final COSName DK_DocQMetaInfo = COSName.constant("DocQMetaInfo");

	public static final COSName DK_DocQSharedFileId = COSName.constant("DocQSharedFileId");

	public static final COSName DK_DocQSealId = COSName.constant("DocQSealId");

	public static final String INFO_SUFFIX = "-info";

	public static final MetaClass META = new MetaClass(MetaClass.class.getDeclaringClass());

	private PDImage image;

	private PDForm validAppearance;

	private PDForm invalidAppearance;

	private PDForm validMetaAppearance;

	private PDForm invalidMetaAppearance;

	private boolean valid;

	private PDWidgetAnnotation metaPopup;

	/** A new DocQ signature field in form, with this widget. */
	public static PDDocQSignatureAnnotation4 createNew(PDAcroForm form) {
		PDDocQSignatureAnnotation4 widget = (PDDocQSignatureAnnotation4) META.createNew();
		initNew(widget, PDAcroFormField.CN_FT_Btn, form);
		return widget;
	}

	public PDDocQSignatureAnnotation4(COSObject object) {
		super(object);
	}

	public PDDocQSignatureAnnotation4(PDAnnotation annotation) {
		this(annotation.cosGetObject());
	}

	public void setSignTime(String signTime) {
		setFieldString(DK_DocQSignTime, signTime);
	}

	/** The signing data shown in the meta popup (and as the field's tool tip). */
	public void setMetaInfo(String metaInfo) {
		setFieldString(DK_DocQMetaInfo, metaInfo);
		PDAcroFormField field = getField();
		if (field != null && metaInfo != null) {
			field.setAlternateFieldName(metaInfo);
		}
	}

	public void setSharedFileId(String sharedFileId) {
		if (sharedFileId != null) {
			setFieldString(DK_DocQSharedFileId, sharedFileId);
		}
	}

	public void setSealId(String sealId) {
		if (sealId != null) {
			setFieldString(DK_DocQSealId, sealId);
		}
	}

	/** The signer's image file fileName (relative to dir, if given); null is ignored. */
	public void setImage(String fileName, String dir) throws IOException {
		if (fileName == null || fileName.length() == 0) {
			return;
		}
		File file = dir == null ? new File(fileName) : new File(dir, fileName);
		image = PDImageFactory.getPDImage(file.getPath());
	}

	public void setValidAppearance(PDForm form) {
		validAppearance = form;
	}

	public void setInvalidAppearance(PDForm form) {
		invalidAppearance = form;
	}

	public void setValidMetaAppearance(PDForm form) {
		validMetaAppearance = form;
	}

	public void setInvalidMetaAppearance(PDForm form) {
		invalidMetaAppearance = form;
	}

	/**
	 * Makes the appearances (/Valid: signed template and image, Off: invalid template; /MK /I the
	 * invalid template for icon-only display) and sets the field value and state.
	 */
	public void setValid(boolean valid) {
		this.valid = valid;
		CDSRectangle rect = getRectangle();
		PDAppearance appearance = (PDAppearance) PDAppearance.META.createNew();
		appearance.setNormalAppearance(CN_State_Valid, composeForm(rect, validAppearance, image, null));
		appearance.setNormalAppearance(CN_State_Off, composeForm(rect, invalidAppearance, null, null));
		setAppearance(appearance);
		if (invalidAppearance != null) {
			getOrCreateAppearanceCharacteristics().cosSetNormalIcon(invalidAppearance.cosGetStream());
		}
		COSName state = valid ? CN_State_Valid : CN_State_Off;
		PDAcroFormField field = getField();
		if (field != null) {
			field.cosSetField(PDAcroFormField.DK_V, state.copyShallow());
		}
		setAppearanceState(state);
		if (metaPopup != null) {
			updateMetaPopupAppearance();
		}
	}

	protected void updateMetaPopupAppearance() {
		String metaInfo = getFieldString(DK_DocQMetaInfo, null);
		PDForm form = composeForm(metaPopup.getRectangle(), valid ? validMetaAppearance : invalidMetaAppearance, null,
				metaInfo);
		PDGaldalixAppearanceTools.annotSetNormalAppearance(metaPopup, form);
		if (invalidMetaAppearance != null) {
			PDAppearanceCharacteristics mk = metaPopup.getAppearanceCharacteristics();
			if (mk != null) {
				mk.cosSetNormalIcon(invalidMetaAppearance.cosGetStream());
			}
		}
	}

	/**
	 * Makes the companion field &lt;name&gt;-info with a hidden widget right of this one that shows
	 * the signing data; it is shown while the mouse is over the signature. The widget is put on the
	 * page by insertMetaPopup.
	 */
	public void createMetaPopup() {
		PDAcroFormField field = getField();
		PDAcroForm form = field == null ? null : field.getAcroForm();
		if (form == null && getDoc() != null) {
			form = getDoc().getAcroForm();
		}
		String name = getLocalName() + INFO_SUFFIX;
		PDWidgetAnnotation info = (PDWidgetAnnotation) PDWidgetAnnotation.META.createNew();
		PDAFButtonField infoField = (PDAFButtonField) initNew(info, PDAcroFormField.CN_FT_Btn, form);
		infoField.setPushbutton(true);
		infoField.setLocalName(name);
		infoField.setReadOnly(true);
		CDSRectangle rect = getRectangle() == null ? new CDSRectangle(0, 0, 100, 50) : getRectangle().copy().normalize();
		float height = Math.max(rect.getHeight(), 50);
		info.setRectangle(new CDSRectangle(rect.getUpperRightX(), rect.getUpperRightY() - height,
				rect.getUpperRightX() + 200, rect.getUpperRightY()));
		info.setHidden(true);
		metaPopup = info;
		updateMetaPopupAppearance();

		String js = "this.getField('" + name.replace("\\", "\\\\").replace("'", "\\'") + "').display = display.";
		COSDictionary aa = COSDictionary.create();
		aa.put(COSName.constant("E"), PDActionJavaScript.createNew(js + "visible;").cosGetObject());
		aa.put(COSName.constant("X"), PDActionJavaScript.createNew(js + "hidden;").cosGetObject());
		cosSetField(COSName.constant("AA"), aa);
	}

	/** Adds the meta popup widget made by createMetaPopup to the page of this signature. */
	public void insertMetaPopup() {
		PDPage page = getPage();
		if (metaPopup != null && page != null) {
			page.addAnnotation(metaPopup);
		}
	}
}
