// Stand-in for the maker's native PDF engine (JNI library, not served). It never opens a document,
// so isValid() is false and pages render through jPod; it extracts no fonts, and sendMail only logs what it was handed.
package com.galdalix.nativepdf;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

public class NativePDF {

	public NativePDF(File pdfFile, String ownerPassword, String userPassword) {
	}

	/** Always false: no native document is open. */
	public boolean isValid() {
		return false;
	}

	public void dispose() {
	}

	/** No native rendering: null. */
	public BufferedImage getPageImage(int pageNumber, AffineTransform xform, int width, int height, int rotate) {
		return null;
	}

	/** Extracts no fonts; false tells the caller extraction failed. */
	public static boolean extractFonts(File pdfFile, List<ExtractedTTFont> fonts, boolean embeddedOnly) {
		return false;
	}

	/** No native mail client: writes what it was handed to the program's log. */
	public static void sendMail(String path, String subject) {
		java.util.logging.Logger.getLogger(NativePDF.class.getName()).info("sendMail: path=" + path + " subject=" + subject);
	}

	/** No native state to clean up. */
	public static void cleanup() {
	}
}
