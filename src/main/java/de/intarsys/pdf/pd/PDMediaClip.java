/*
 * Wraps a media clip dictionary, reporting MediaClip as its expected /Type and MCD as its expected
 * subtype. META, built from the declaring class of MetaClass, turns COS objects into PDMediaClip
 * instances through doCreateCOSBasedObject.
 */
package de.intarsys.pdf.pd;

import de.intarsys.pdf.cos.COSBasedObject;
import de.intarsys.pdf.cos.COSName;
import de.intarsys.pdf.cos.COSObject;

/**
 * A media clip dictionary (/Type /MediaClip, PDF 1.5 section 9.1.3).
 */
public class PDMediaClip extends PDObject {

	public static class MetaClass extends PDObject.MetaClass {
		protected MetaClass(Class instanceClass) {
			super(instanceClass);
		}

		@Override
		protected COSBasedObject doCreateCOSBasedObject(COSObject object) {
			return new PDMediaClip(object);
		}
	}

	public static final COSName CN_Type_MediaClip = COSName.constant("MediaClip");

	/** Media clip data */
	public static final COSName CN_Subtype_MCD = COSName.constant("MCD");

	public static final MetaClass META = new MetaClass(MetaClass.class.getDeclaringClass());

	public PDMediaClip(COSObject object) {
		super(object);
	}

	@Override
	protected COSName cosGetExpectedType() {
		return CN_Type_MediaClip;
	}

	@Override
	protected COSName cosGetExpectedSubtype() {
		return CN_Subtype_MCD;
	}
}
