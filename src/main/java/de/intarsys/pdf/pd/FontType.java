package de.intarsys.pdf.pd;

/**
 * Maps a PDF font name (from a /DA string or a font resource) to the font family index the editor
 * uses: 0 Helvetica, 1 Times, 2 Courier, 3 custom.
 */
public class FontType {

	public static final int HELVETICA = 0;
	public static final int TIMES = 1;
	public static final int COURIER = 2;
	public static final int CUSTOM = 3;

	/** The /DA resource names written for the three standard families. */
	public static final String[] DA_FONT_NAMES = { "Helv", "TiRo", "Cour" };

	private FontType() {
	}

	public static Integer findMatchingFontFamily(String pdfFontName) {
		if (pdfFontName == null) {
			return CUSTOM;
		}
		String name = pdfFontName.trim();
		if (name.startsWith("/")) {
			name = name.substring(1);
		}
		String lower = name.toLowerCase();
		if (lower.equals("helv") || lower.startsWith("helvetica") || lower.startsWith("arial")) {
			return HELVETICA;
		}
		if (lower.equals("tiro") || lower.startsWith("times")) {
			return TIMES;
		}
		if (lower.equals("cour") || lower.startsWith("courier")) {
			return COURIER;
		}
		return CUSTOM;
	}
}
