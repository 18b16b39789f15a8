package de.intarsys.pdf.pd;

import de.intarsys.pdf.cos.COSObject;

/**
 * Wraps an existing annotation dictionary in its jPod class from outside this package (the
 * constructors of these classes are protected).
 */
public class PackageAccess {

	private PackageAccess() {
	}

	public static PDHighlightAnnotation newPDHighlightAnnotation(COSObject object) {
		return new PDHighlightAnnotation(object);
	}

	public static PDLinkAnnotation newPDLinkAnnotation(COSObject object) {
		return new PDLinkAnnotation(object);
	}

	public static PDTextAnnotation newPDTextAnnotation(COSObject object) {
		return new PDTextAnnotation(object);
	}
}
