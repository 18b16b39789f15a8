package de.intarsys.pdf.pd;

import de.intarsys.pdf.cos.COSName;
import de.intarsys.pdf.cos.COSObject;
import de.intarsys.pdf.font.PDFontType1;

/**
 * Common base of the form field widgets: the widget of one AcroForm field, with access to the
 * field's name, value and font size, and to the border and background colours of /MK.
 */
public abstract class PDGaldalixWidgetAnnotation extends PDWidgetAnnotation implements IStylableAnnotation {

	protected PDGaldalixWidgetAnnotation(COSObject object) {
		super(object);
	}

	/**
	 * Makes widget a field of type fieldType (the widget and the field share one dictionary) and
	 * adds it to form; gives it a /DA (Helvetica, auto size) and a /MK, and asks viewers to make
	 * the field appearances. With fieldType null only /MK and the print flag are set. Returns the
	 * field (null without fieldType).
	 */
	protected static PDAcroFormField initNew(PDWidgetAnnotation widget, COSName fieldType, PDAcroForm form) {
		PDAcroFormField field = null;
		if (fieldType != null) {
			widget.cosSetField(PDAcroFormField.DK_FT, fieldType.copyShallow());
			field = widget.getAcroFormField();
			if (form != null) {
				form.addField(field);
			}
			if (field.cosGetFieldInheritable(PDAcroFormField.DK_DA).isNull()) {
				field.setDefaultAppearanceFont(PDFontType1.createNew(PDFontType1.FONT_Helvetica));
			}
		}
		if (widget.getAppearanceCharacteristics() == null) {
			widget.setAppearanceCharacteristics((PDAppearanceCharacteristics) PDAppearanceCharacteristics.META
					.createNew());
		}
		widget.setPrint(true);
		if (form != null) {
			form.setNeedAppearances(true);
		}
		return field;
	}

	/**
	 * The field this widget belongs to. jPod wraps the widget dictionary itself as a field; a
	 * widget without its own /T that is a kid of a field (a radio button) belongs to its parent.
	 */
	public PDAcroFormField getField() {
		PDAcroFormField field = getAcroFormField();
		while (field != null && field.cosGetField(PDAcroFormField.DK_T).isNull() && field.getParent() != null) {
			field = field.getParent();
		}
		return field;
	}

	protected PDAppearanceCharacteristics getOrCreateAppearanceCharacteristics() {
		PDAppearanceCharacteristics mk = getAppearanceCharacteristics();
		if (mk == null) {
			mk = (PDAppearanceCharacteristics) PDAppearanceCharacteristics.META.createNew();
			setAppearanceCharacteristics(mk);
		}
		return mk;
	}

	public void setLocalName(String name) {
		PDAcroFormField field = getField();
		if (field != null) {
			field.setLocalName(name);
		}
	}

	public String getLocalName() {
		PDAcroFormField field = getField();
		return field == null ? null : field.getLocalName();
	}

	public void setValueString(String value) {
		PDAcroFormField field = getField();
		if (field != null) {
			field.setValueString(value);
		}
	}

	public String getValueString() {
		PDAcroFormField field = getField();
		return field == null ? null : field.getValueString();
	}

	/** The font size of the field's /DA (0 = auto size). */
	public void setFontSize(float size) {
		PDAcroFormField field = getField();
		if (field != null) {
			field.setDefaultAppearanceFontSize(size);
		}
	}

	public Float getFontSize() {
		PDAcroFormField field = getField();
		if (field == null || field.cosGetFieldInheritable(PDAcroFormField.DK_DA).isNull()) {
			return null;
		}
		return field.getDefaultAppearanceFontSize();
	}

	@Override
	public float[] getBorderColor() {
		PDAppearanceCharacteristics mk = getAppearanceCharacteristics();
		return mk == null ? null : mk.getBorderColor();
	}

	@Override
	public void setBorderColor(float[] color) {
		if (color == null) {
			PDAppearanceCharacteristics mk = getAppearanceCharacteristics();
			if (mk != null) {
				mk.cosRemoveField(PDAppearanceCharacteristics.DK_BC);
			}
		} else {
			getOrCreateAppearanceCharacteristics().setBorderColor(color);
		}
	}

	@Override
	public float[] getInnerColor() {
		PDAppearanceCharacteristics mk = getAppearanceCharacteristics();
		return mk == null ? null : mk.getBackgroundColor();
	}

	@Override
	public void setInnerColor(float[] color) {
		if (color == null) {
			PDAppearanceCharacteristics mk = getAppearanceCharacteristics();
			if (mk != null) {
				mk.cosRemoveField(PDAppearanceCharacteristics.DK_BG);
			}
		} else {
			getOrCreateAppearanceCharacteristics().setBackgroundColor(color);
		}
	}

	/** The name of the "on" state of a button widget: the first /AP /N state that is not Off. */
	protected COSName getOnStateName() {
		PDAppearance appearance = getAppearance();
		if (appearance != null) {
			de.intarsys.pdf.cos.COSDictionary normal = appearance.cosGetField(PDAppearance.DK_N).asDictionary();
			if (normal != null) {
				for (java.util.Iterator i = normal.keySet().iterator(); i.hasNext();) {
					COSName key = (COSName) i.next();
					if (!CN_State_Off.equals(key)) {
						return key;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Gives a check box or radio button widget the appearances of its "on" state (a check mark,
	 * or a dot for radio buttons) and of Off (empty), in the widget's /MK colours.
	 */
	protected void createButtonAppearances(COSName onState, boolean radio) {
		de.intarsys.pdf.cds.CDSRectangle rect = getRectangle();
		float w = rect == null ? 12 : Math.abs(rect.getWidth());
		float h = rect == null ? 12 : Math.abs(rect.getHeight());
		if (w < 6 || h < 6) {
			w = 12;
			h = 12;
		}
		PDForm on = PDGaldalixAppearanceTools.createForm(new de.intarsys.pdf.cds.CDSRectangle(0, 0, w, h));
		de.intarsys.pdf.content.common.CSCreator creator = de.intarsys.pdf.content.common.CSCreator.createNew(on);
		try {
			drawButtonFrame(creator, w, h, radio);
			creator.setNonStrokeColorGray(0);
			creator.setStrokeColorGray(0);
			if (radio) {
				float r = Math.min(w, h) / 4;
				creator.penEllipse(w / 2, h / 2, r, r);
				creator.pathFillNonZero();
			} else {
				creator.setLineWidth(Math.max(1, Math.min(w, h) / 10));
				creator.penMoveTo(w * 0.2f, h * 0.5f);
				creator.penLineTo(w * 0.4f, h * 0.25f);
				creator.penLineTo(w * 0.8f, h * 0.8f);
				creator.pathStroke();
			}
		} finally {
			creator.close();
		}
		PDForm off = PDGaldalixAppearanceTools.createForm(new de.intarsys.pdf.cds.CDSRectangle(0, 0, w, h));
		creator = de.intarsys.pdf.content.common.CSCreator.createNew(off);
		try {
			drawButtonFrame(creator, w, h, radio);
		} finally {
			creator.close();
		}
		PDAppearance appearance = (PDAppearance) PDAppearance.META.createNew();
		appearance.setNormalAppearance(onState, on);
		appearance.setNormalAppearance(CN_State_Off, off);
		setAppearance(appearance);
	}

	private void drawButtonFrame(de.intarsys.pdf.content.common.CSCreator creator, float w, float h, boolean radio) {
		boolean fill = PDGaldalixAppearanceTools.setFillColor(creator, getInnerColor());
		boolean stroke = PDGaldalixAppearanceTools.setStrokeColor(creator, getBorderColor());
		if (!fill && !stroke) {
			return;
		}
		creator.setLineWidth(1);
		if (radio) {
			creator.penEllipse(w / 2, h / 2, w / 2 - 0.5f, h / 2 - 0.5f);
		} else {
			creator.penRectangle(0.5f, 0.5f, w - 1, h - 1);
		}
		if (fill && stroke) {
			creator.pathFillStrokeNonZero();
		} else if (fill) {
			creator.pathFillNonZero();
		} else {
			creator.pathStroke();
		}
	}
}
